/*
 * Parses a template once into an immutable list of parts, each either literal text or a
 * placeholder name, and renders by joining literals with formatted values. parse checks braces and
 * names up front, so render never fails on syntax. placeholders() reports the names used, so they
 * can be checked against the fields available.
 */
package io.lorlato.rules.compile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MessageFormat-style templates ({@code {placeholder}}) restricted to plain field names: no
 * custom formatters, no expression evaluation. A doubled brace renders a literal brace.
 */
public final class MessageTemplate {

    /** The standard fields. */
    public static final Set<String> STANDARD_FIELDS =
            Set.of("ruleId", "ruleVersion", "path", "containerSignature", "memberName");

    private final String source;
    private final List<Part> parts;

    /**
     * In every part exactly one of literal and placeholder is non-null.
     */
    private record Part(String literal, String placeholder) {}

    private MessageTemplate(String source, List<Part> parts) {
        this.source = source;
        this.parts = parts;
    }

    /** @throws IllegalArgumentException on malformed braces or invalid placeholder names. */
    public static MessageTemplate parse(String template) {
        List<Part> parts = new ArrayList<>();
        StringBuilder lit = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c == '{') {
                // "{{" becomes a literal "{" and is checked before any placeholder scan.
                if (i + 1 < template.length() && template.charAt(i + 1) == '{') {
                    lit.append('{');
                    i += 2;
                    continue;
                }
                // A placeholder ends at the first '}' after it: "a{b}c" parses to literal "a",
                // placeholder b, literal "c". "{}" and "{a.b}" fail the name check.
                int end = template.indexOf('}', i);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed '{' at " + i);
                }
                String name = template.substring(i + 1, end);
                if (!name.matches("[a-zA-Z][a-zA-Z0-9]*")) {
                    throw new IllegalArgumentException("invalid placeholder '{" + name + "}': "
                            + "only plain field names are allowed");
                }
                // Pending literal text is flushed before the placeholder so the parts keep their
                // order, and empty literals are never stored.
                if (lit.length() > 0) {
                    parts.add(new Part(lit.toString(), null));
                    lit.setLength(0);
                }
                parts.add(new Part(null, name));
                i = end + 1;
                continue;
            }
            if (c == '}') {
                // "}}" becomes a literal "}"; a lone '}' is an error.
                if (i + 1 < template.length() && template.charAt(i + 1) == '}') {
                    lit.append('}');
                    i += 2;
                    continue;
                }
                throw new IllegalArgumentException("unmatched '}' at " + i);
            }
            lit.append(c);
            i++;
        }
        if (lit.length() > 0) {
            parts.add(new Part(lit.toString(), null));
        }
        return new MessageTemplate(template, List.copyOf(parts));
    }

    /** Placeholder names in appearance order. */
    public Set<String> placeholders() {
        Set<String> out = new LinkedHashSet<>();
        for (Part p : parts) {
            if (p.placeholder != null) {
                out.add(p.placeholder);
            }
        }
        return out;
    }

    /**
     * Renders with the given values; missing values render as {@code ?}. Collection values render
     * joined with {@code , }.
     */
    public String render(Map<String, ?> values) {
        return render(values, null);
    }

    /** Locale-aware separator: {@code 、} for Chinese/Japanese, {@code , } otherwise. */
    public String render(Map<String, ?> values, String locale) {
        // The separator only affects collection values. The check is a case-sensitive prefix test,
        // so "zh-CN" and "ja" get the ideographic comma while null and other locales get ", ".
        String separator = locale != null && (locale.startsWith("zh") || locale.startsWith("ja"))
                ? "\u3001" : ", ";
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) {
            if (p.literal != null) {
                sb.append(p.literal);
                continue;
            }
            // A missing key and a null value both render as "?".
            sb.append(format(values.get(p.placeholder), separator));
        }
        return sb.toString();
    }

    static String format(Object v, String separator) {
        if (v == null) {
            return "?";
        }
        // Collections are formatted recursively, so nested ones flatten: [[a, b], null] renders
        // "a, b, ?".
        if (v instanceof Collection<?> c) {
            List<String> items = new ArrayList<>();
            for (Object o : c) {
                items.add(format(o, separator)); // recursive
            }
            return String.join(separator, items);
        }
        return String.valueOf(v);
    }

    public String source() {
        return source;
    }
}
