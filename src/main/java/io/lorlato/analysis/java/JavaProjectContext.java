package io.lorlato.analysis.java;

/** Project-level Java settings. */
public final class JavaProjectContext {

    private JavaProjectContext() {}

    /** One form for a source level: trimmed, and "1.8" becomes "8". */
    public static String normalizeLevel(String level) {
        String t = level.trim();
        return t.startsWith("1.") ? t.substring(2) : t;
    }
}
