/*
 * Turns untrusted YAML or JSON bytes into a Jackson tree, enforcing the limits held in one
 * DocumentLimits. Control runs from load (file checks, size check, read) to parse (byte limit,
 * strict UTF-8 decode, BOM strip), which picks parseJson or parseYaml. JSON goes through a Jackson
 * mapper with parser constraints, then checkTree walks the tree for depth, number and node-count
 * rules. YAML is read as SnakeYAML events that YamlTreeBuilder consumes recursively, rejecting
 * disallowed constructs as they appear and resolving plain scalars itself. Every rejection
 * surfaces as a DocumentException.
 */
package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Parse;
import org.snakeyaml.engine.v2.events.AliasEvent;
import org.snakeyaml.engine.v2.events.CollectionStartEvent;
import org.snakeyaml.engine.v2.events.Event;
import org.snakeyaml.engine.v2.events.Event.ID;
import org.snakeyaml.engine.v2.events.NodeEvent;
import org.snakeyaml.engine.v2.events.ScalarEvent;
import org.snakeyaml.engine.v2.exceptions.Mark;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;

/**
 * Loads YAML or JSON into a Jackson {@link JsonNode} under a uniform security policy:
 *
 * <ul>
 *   <li>UTF-8 (BOM tolerated), bounded by byte/depth/node limits;
 *   <li>no aliases, anchors, tags, merge keys, or duplicate keys (YAML and JSON);
 *   <li>no arbitrary-type construction — plain scalars resolve to data types only;
 *   <li>a single document per file; no symbolic links;
 *   <li>non-finite floats and integers outside the lossless range are rejected.
 * </ul>
 */
public final class SafeDocumentLoader {

    public enum Format {
        YAML,
        JSON
    }

    /**
     * Shared by both parsers: byte, depth and node bounds.
     */
    private final DocumentLimits limits;
    private final ObjectMapper json;

    public SafeDocumentLoader() {
        this(DocumentLimits.defaults());
    }

    public SafeDocumentLoader(DocumentLimits limits) {
        this.limits = limits;
        // Duplicate-key detection makes {"a":1,"a":2} fail, and trailing-token checking makes "{}
        // {}" fail instead of silently reading only the first value.
        this.json =
                JsonMapper.builder()
                        .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
                        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                        .disable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
                        .build();
        // Set on the factory after building so parsers it creates later inherit it; a numeric
        // literal longer than 32 characters is refused by the parser itself, before checkTree sees
        // it.
        this.json
                .getFactory()
                .setStreamReadConstraints(
                        StreamReadConstraints.builder()
                                .maxNestingDepth(limits.maxDepth())
                                .maxNumberLength(32)
                                .maxStringLength(limits.maxBytes())
                                .build());
    }

    /** Format is inferred from the extension. */
    public static Format formatOf(String fileName) {
        // Locale.ROOT keeps case folding independent of the default locale, so "RULES.YML" maps to
        // YAML on any machine.
        var lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return Format.JSON;
        if (lower.endsWith(".yaml") || lower.endsWith(".yml")) return Format.YAML;
        throw new DocumentException(
                "unsupported document type (expected .yaml, .yml or .json): " + fileName, null, 0, 0);
    }

    public JsonNode load(Path file) {
        try {
            // Checking both the link itself and the target without following links rejects
            // symbolic links, directories and other non-regular files.
            if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                throw new DocumentException(
                        "not a regular file (symbolic links are rejected): " + file.getFileName(),
                        null, 0, 0);
            }
            // The size is checked before reading so an oversized file is never pulled into memory;
            // parse checks the byte count again on what was actually read.
            long size = Files.size(file);
            if (size > limits.maxBytes()) {
                throw new DocumentException(
                        "document is " + size + " bytes; limit is " + limits.maxBytes(), null, 0, 0);
            }
            // formatOf runs after the read; its DocumentException is unchecked and passes through
            // the IOException handler unchanged.
            return parse(Files.readAllBytes(file), formatOf(file.getFileName().toString()),
                    file.getFileName().toString());
        } catch (IOException e) {
            // Only the file name appears in the message, not the full path.
            throw new DocumentException(
                    "cannot read " + file.getFileName() + ": " + e.getMessage(), null, 0, 0);
        }
    }

    public JsonNode parse(byte[] bytes, Format format, String label) {
        if (bytes.length > limits.maxBytes()) {
            throw new DocumentException(
                    "document is " + bytes.length + " bytes; limit is " + limits.maxBytes(), null, 0, 0);
        }
        String text;
        try {
            // REPORT makes the decoder throw on invalid bytes instead of substituting U+FFFD, so a
            // non-UTF-8 file fails rather than loading altered text.
            text =
                    StandardCharsets.UTF_8
                            .newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes))
                            .toString();
        } catch (CharacterCodingException e) {
            throw new DocumentException(label + ": documents must be UTF-8", null, 0, 0);
        }
        // At most one leading BOM is removed, after decoding.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        // Any format other than JSON, including null, is parsed as YAML.
        return format == Format.JSON ? parseJson(text, label) : parseYaml(text, label);
    }

    /** JSON is parsed strictly: duplicate keys and trailing tokens are rejected. */
    public JsonNode parseJson(String text, String label) {
        try {
            // Empty or whitespace-only input yields no value, seen as null or a missing node; both
            // are reported as an empty document.
            JsonNode node = json.readTree(text);
            if (node == null || node.isMissingNode()) {
                throw new DocumentException(label + ": empty document", null, 0, 0);
            }
            checkTree(node, 0, label);
            return node;
        } catch (DocumentException e) {
            throw e;
        } catch (IOException e) {
            // Jackson messages can span several lines; only the first is kept.
            var msg = e.getMessage() == null ? e.toString() : e.getMessage().split("\n")[0];
            throw new DocumentException(label + ": invalid JSON: " + msg, null, 0, 0);
        }
    }

    /**
     * The root is depth 0. A value like 1e400 reads as an infinite double, and integers beyond the
     * long range become BigInteger nodes; both are rejected here. Values are counted as in YAML,
     * keys aside, and the count of the subtree is returned.
     */
    private int checkTree(JsonNode node, int depth, String label) {
        // With maxDepth 32, a root at depth 0 allows values down to depth 32, i.e. 33 levels.
        if (depth > limits.maxDepth()) {
            throw new DocumentException(label + ": nesting deeper than " + limits.maxDepth(), null, 0, 0);
        }
        if (node.isFloatingPointNumber() && !Double.isFinite(node.doubleValue())) {
            throw new DocumentException(label + ": non-finite number", null, 0, 0);
        }
        // For example 9223372036854775808, one past the long maximum, is a BigInteger node and
        // fails.
        if (node.isBigInteger()) {
            throw new DocumentException(label + ": integer out of range", null, 0, 0);
        }
        // Iterating a node yields object values or array elements, and nothing for scalars;
        // {"a":[1,2]} counts 1 + 1 + 2 = 4. The limit is checked at each level, so the root's
        // check covers the total.
        int nodes = 1;
        for (JsonNode child : node) {
            nodes += checkTree(child, depth + 1, label);
        }
        if (nodes > limits.maxNodes()) {
            throw new DocumentException(
                    label + ": document has more than " + limits.maxNodes() + " nodes", null, 0, 0);
        }
        return nodes;
    }

    /** YAML is parsed to low-level events (SnakeYAML engine), then converted to a tree. */
    public JsonNode parseYaml(String text, String label) {
        // Marks are kept so fail can report line and column; the code-point limit reuses maxBytes,
        // and duplicate keys are also refused by the parser.
        var settings =
                LoadSettings.builder()
                        .setLabel(label)
                        .setAllowDuplicateKeys(false)
                        .setAllowRecursiveKeys(false)
                        .setMaxAliasesForCollections(1)
                        .setParseComments(false)
                        .setUseMarks(true)
                        .setCodePointLimit(limits.maxBytes())
                        .build();
        try {
            // Parser errors raised while the builder iterates are YamlEngineExceptions and are
            // caught below.
            var events = new Parse(settings).parseString(text).iterator();
            return new YamlTreeBuilder(events, label).build();
        } catch (YamlEngineException e) {
            // Whitespace runs, including newlines, collapse to single spaces so the message stays
            // on one line.
            var msg = e.getMessage() == null ? e.toString() : e.getMessage().replaceAll("\\s+", " ");
            throw new DocumentException(label + ": invalid YAML: " + msg, null, 0, 0);
        }
    }

    /** Converts document events into a JsonNode, enforcing the security policy. */
    private final class YamlTreeBuilder {
        private final Iterator<Event> events;
        private final String label;
        /**
         * Running count of values built so far, shared across the whole recursive walk.
         */
        private int nodes;

        YamlTreeBuilder(Iterator<Event> events, String label) {
            this.events = events;
            this.label = label;
        }

        /**
         * Accepts exactly StreamStart, DocumentStart, one value, DocumentEnd, StreamEnd; a stream
         * with no document or with a second document fails.
         */
        JsonNode build() {
            expect(ID.StreamStart);
            var e = next();
            if (e.getEventId() == ID.StreamEnd) {
                throw fail("empty document", e);
            }
            if (e.getEventId() != ID.DocumentStart) {
                throw fail("expected a document", e);
            }
            // The root pointer is the empty string; children append "/index" or "/key".
            JsonNode root = value(next(), 0, "");
            expect(ID.DocumentEnd);
            var after = next();
            if (after.getEventId() != ID.StreamEnd) {
                throw fail("only one YAML document per file is allowed", after);
            }
            return root;
        }

        /**
         * A truncated event stream becomes a DocumentException rather than a
         * NoSuchElementException.
         */
        private Event next() {
            if (!events.hasNext()) {
                throw new DocumentException(label + ": unexpected end of YAML stream", null, 0, 0);
            }
            return events.next();
        }

        private void expect(ID id) {
            var e = next();
            if (e.getEventId() != id) {
                throw fail("expected " + id + " but found " + e.getEventId(), e);
            }
        }

        /**
         * Counted before any other check, so a value fails once the total passes maxNodes; mapping
         * keys never come through here and are not counted, matching checkTree.
         */
        private JsonNode value(Event e, int depth, String pointer) {
            if (++nodes > limits.maxNodes()) {
                throw fail("document has more than " + limits.maxNodes() + " nodes", e);
            }
            if (depth > limits.maxDepth()) {
                throw fail("nesting deeper than " + limits.maxDepth(), e);
            }
            if (e instanceof AliasEvent) {
                throw fail("YAML aliases are not allowed", e);
            }
            // NodeEvent covers scalars, collections and aliases, so an anchor on any of them is
            // refused.
            if (e instanceof NodeEvent ne && ne.getAnchor().isPresent()) {
                throw fail("YAML anchors are not allowed", e);
            }
            // Tags on collections are refused here; scalar tags are refused in scalar.
            if (e instanceof CollectionStartEvent cs && cs.getTag().isPresent()) {
                throw fail("YAML tags are not allowed: " + cs.getTag().get(), e);
            }
            return switch (e.getEventId()) {
                case Scalar -> scalar((ScalarEvent) e);
                case SequenceStart -> {
                    ArrayNode arr = JsonNodeFactory.instance.arrayNode();
                    int i = 0;
                    // Each element's recursive call consumes all of its own events, so the next
                    // event read is either the following element or SequenceEnd; indices run /0,
                    // /1, ...
                    for (var c = next(); c.getEventId() != ID.SequenceEnd; c = next()) {
                        arr.add(value(c, depth + 1, pointer + "/" + i++));
                    }
                    yield arr;
                }
                case MappingStart -> {
                    ObjectNode obj = JsonNodeFactory.instance.objectNode();
                    for (var k = next(); k.getEventId() != ID.MappingEnd; k = next()) {
                        // A collection used as a key, such as "? [a]", is refused.
                        if (!(k instanceof ScalarEvent ks)) {
                            throw fail("mapping keys must be plain strings", k);
                        }
                        if (ks.getAnchor().isPresent() || ks.getTag().isPresent()) {
                            throw fail("anchors and tags are not allowed on keys", k);
                        }
                        // Keys bypass scalar resolution, so a key written 123 or true stays that
                        // exact string.
                        String key = ks.getValue();
                        if (key.equals("<<")) {
                            throw fail("YAML merge keys are not allowed", k);
                        }
                        // Duplicates are also caught here as keys are added.
                        if (obj.has(key)) {
                            throw fail("duplicate key '" + key + "'", k);
                        }
                        // The value's events are fully consumed by the recursion, so the next loop
                        // read is the next key or MappingEnd.
                        obj.set(key, value(next(), depth + 1, pointer + "/" + key));
                    }
                    yield obj;
                }
                // Any other event where a value is expected, such as a stray end event, is
                // refused.
                default -> throw fail("unexpected YAML event " + e.getEventId(), e);
            };
        }

        /**
         * Plain scalars resolve in a fixed order: null, boolean, integer, float, non-finite check,
         * else string. So "yes" and "True" stay strings, "0x1F" stays a string, and "012" misses
         * INT (leading zero) but matches FLOAT, becoming 12.0.
         */
        private JsonNode scalar(ScalarEvent s) {
            if (s.getTag().isPresent()) {
                throw fail("YAML tags are not allowed: " + s.getTag().get(), s);
            }
            String v = s.getValue();
            // Quoted scalars are always strings, never re-resolved as other types.
            if (!s.isPlain()) {
                return JsonNodeFactory.instance.textNode(v);
            }
            // An empty plain scalar, as in "key:" with nothing after it, becomes null.
            if (v.isEmpty() || v.equals("null") || v.equals("~")) {
                return JsonNodeFactory.instance.nullNode();
            }
            if (v.equals("true") || v.equals("false")) {
                return JsonNodeFactory.instance.booleanNode(Boolean.parseBoolean(v));
            }
            // A leading "+" is dropped before parsing; "9223372036854775808" matches INT but
            // overflows parseLong and is refused.
            if (INT.matcher(v).matches()) {
                try {
                    return JsonNodeFactory.instance.numberNode(
                            Long.parseLong(v.startsWith("+") ? v.substring(1) : v));
                } catch (NumberFormatException ex) {
                    throw fail("integer out of range: " + v, s);
                }
            }
            // Matches forms such as "1.", ".5" and "1e3" (which becomes 1000.0); "1e400" parses to
            // Infinity and is refused.
            if (FLOAT.matcher(v).matches()) {
                double d = Double.parseDouble(v);
                if (!Double.isFinite(d)) {
                    throw fail("non-finite number: " + v, s);
                }
                return JsonNodeFactory.instance.numberNode(d);
            }
            // Matched case-insensitively, so ".INF" and ".NaN" are refused too.
            if (v.equalsIgnoreCase(".inf")
                    || v.equalsIgnoreCase("-.inf")
                    || v.equalsIgnoreCase(".nan")) {
                throw fail("non-finite number: " + v, s);
            }
            return JsonNodeFactory.instance.textNode(v);
        }

        /**
         * SnakeYAML marks are 0-based and are shifted to 1-based, giving messages like
         * "rules.yaml:3:5: duplicate key 'x'"; with no mark, line and column stay 0 and the
         * position is omitted.
         */
        private DocumentException fail(String message, Event at) {
            int line = 0;
            int column = 0;
            if (at != null && at.getStartMark().isPresent()) {
                Mark m = at.getStartMark().get();
                line = m.getLine() + 1;
                column = m.getColumn() + 1;
            }
            return new DocumentException(
                    label + (line > 0 ? ":" + line + ":" + column : "") + ": " + message,
                    null,
                    line,
                    column);
        }
    }

    /**
     * Integers have no leading zeros except a lone "0", with an optional sign.
     */
    private static final Pattern INT = Pattern.compile("[-+]?(0|[1-9][0-9]*)");
    /**
     * Needs at least one digit before or after the point, with an optional signed exponent; a bare
     * "." does not match.
     */
    private static final Pattern FLOAT =
            Pattern.compile("[-+]?(\\.[0-9]+|[0-9]+(\\.[0-9]*)?)([eE][-+]?[0-9]+)?");
}
