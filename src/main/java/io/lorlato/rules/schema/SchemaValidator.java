package io.lorlato.rules.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SpecificationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Structural validation against the bundled JSON Schemas (draft 2020-12). Each schema is loaded once from the
 * classpath under {@code /schemas/}; violations are reported with a JSON Pointer to the offending location.
 */
public final class SchemaValidator {

    /** The schema of each bundled document family (resources under {@code /schemas/}). */
    public enum Kind {
        RULE("rule-v1.schema.json"),
        TEST_SUITE("test-suite-v1.schema.json"),
        PACKAGE_MANIFEST("package-v1.schema.json"),
        PROJECT("project-v1.schema.json"),
        CASE("case-v1.schema.json"),
        EXTENSION("extension-v1.schema.json");

        private final String resource;

        Kind(String resource) {
            this.resource = resource;
        }

        public String resource() {
            return resource;
        }
    }

    /** A structural violation: where in the document, which JSON Schema keyword, and a human-readable message. */
    public record Violation(String pointer, String keyword, String message) {}

    /**
     * Built eagerly at class initialization, so a missing or unreadable schema fails the first use
     * of the class rather than a later validate call.
     */
    private static final SchemaValidator INSTANCE = new SchemaValidator();

    private final Map<Kind, Schema> schemas = new EnumMap<>(Kind.class);

    private SchemaValidator() {
        SchemaRegistry registry = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12);
        ObjectMapper mapper = new ObjectMapper();
        for (Kind k : Kind.values()) {
            try (InputStream in = SchemaValidator.class.getResourceAsStream("/schemas/" + k.resource())) {
                // getResourceAsStream returns null for an absent resource instead of throwing,
                // hence the explicit check.
                if (in == null) {
                    throw new IllegalStateException("missing bundled schema " + k.resource());
                }
                JsonNode node = mapper.readTree(in);
                schemas.put(k, registry.getSchema(node));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static SchemaValidator instance() {
        return INSTANCE;
    }

    /** Every structural violation the schema reports for the document. */
    public List<Violation> validate(Kind kind, JsonNode document) {
        List<Violation> out = new ArrayList<>();
        // Every Kind is loaded by the constructor, so the lookup only misses for a null kind.
        for (com.networknt.schema.Error e : schemas.get(kind).validate(document)) {
            // A null location becomes the text "null", which has no '.' or '[' and so maps to the
            // root pointer "".
            out.add(new Violation(toPointer(String.valueOf(e.getInstanceLocation())), e.getKeyword(), e.getMessage()));
        }
        return out;
    }

    /**
     * Converts an instance location — either already a JSON Pointer, or a {@code $}-rooted path using dot form
     * ({@code $.a.b}) and subscript form ({@code $['*']}, {@code $[0]}) — into a token-escaped JSON Pointer (RFC 6901).
     */
    static String toPointer(String path) {
        // The root and empty paths both mean the whole document, whose JSON Pointer is "".
        if (path == null || path.equals("$") || path.isEmpty()) {
            return "";
        }
        if (path.startsWith("/")) {
            return path; // already a pointer
        }
        String p = path.startsWith("$") ? path.substring(1) : path;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < p.length()) {
            char c = p.charAt(i);
            // A dot segment runs to the next '.' or '[', so "$.a.b[0]" gives "/a/b/0".
            if (c == '.') {
                int j = i + 1;
                while (j < p.length() && p.charAt(j) != '.' && p.charAt(j) != '[') {
                    j++;
                }
                sb.append('/').append(escape(p.substring(i + 1, j)));
                i = j;
            } else if (c == '[') {
                int j = p.indexOf(']', i);
                // An unclosed bracket ends the conversion, keeping the segments already built.
                if (j < 0) {
                    break;
                }
                String inner = p.substring(i + 1, j);
                if (inner.startsWith("'") && inner.endsWith("'") && inner.length() >= 2) {
                    inner = inner.substring(1, inner.length() - 1);
                }
                sb.append('/').append(escape(inner));
                i = j + 1;
            } else {
                // Characters outside a segment start are skipped.
                i++;
            }
        }
        return sb.toString();
    }

    private static String escape(String token) {
        // "~" must be escaped before "/", otherwise the "~1" just produced would become "~01";
        // "a/b~c" gives "a~1b~0c".
        return token.replace("~", "~0").replace("/", "~1");
    }
}
