/*
 * Tests SchemaValidator: a valid document of every Kind passes with no violations, a violation
 * reports a JSON Pointer and the failing keyword, and toPointer turns dollar paths into pointers.
 * Documents are built from fixtures or inline JSON text and parsed with the fixtures' shared
 * mapper.
 */
package io.lorlato.rules.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.rules.Fixtures;
import io.lorlato.rules.schema.SchemaValidator.Kind;
import io.lorlato.rules.schema.SchemaValidator.Violation;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchemaValidatorTest {

    /**
     * A minimal test case, validated on its own as a CASE and embedded in the test-suite document.
     */
    static final String CASE = """
            {"id": "c1", "kind": "POSITIVE", "project": "p", "file": "A.java", "expect": {"execution": "EXECUTED"}}""";

    @Test
    void validDocumentOfEachKindPasses() throws Exception {
        Map<Kind, String> docs = Map.of(
                Kind.RULE, Fixtures.rule("r").toString(),
                Kind.TEST_SUITE, "{\"testFormatVersion\": \"1.0\", \"ruleId\": \"r\", \"ruleVersion\": \"1.0.0\","
                        + " \"cases\": [" + CASE + "]}",
                Kind.PACKAGE_MANIFEST, Fixtures.manifest("p", "r").toString(),
                Kind.PROJECT, "{\"profile\": \"daily\", \"ruleOverrides\": {\"r\": {\"enabled\": false,"
                        + " \"severity\": \"ERROR\", \"include\": [\"src/**\"], \"parameters\": {\"limit\": 2}}},"
                        + " \"sourceLevel\": \"17\"}",
                Kind.CASE, CASE,
                Kind.EXTENSION, "{\"id\": \"x\", \"version\": \"1.0.0\", \"extensionDigest\": \"sha256:0\","
                        + " \"detectors\": [{\"id\": \"det\", \"version\": \"1.0.0\"}]}");
        // Every Kind must have an entry in docs, since the loop covers all of Kind.values().
        for (Kind k : Kind.values()) {
            assertEquals(List.of(), SchemaValidator.instance().validate(k, Fixtures.JSON.readTree(docs.get(k))), k.name());
        }
    }

    @Test
    void violationCarriesPointerAndKeyword() throws Exception {
        var rule = Fixtures.rule("r");
        // "CERTAIN" is not an allowed band, so exactly one violation is expected, at
        // /confidence/band with keyword "enum".
        rule.withObject("confidence").put("band", "CERTAIN");
        List<Violation> v = SchemaValidator.instance().validate(Kind.RULE, rule);
        assertEquals(1, v.size());
        assertEquals("/confidence/band", v.get(0).pointer());
        assertEquals("enum", v.get(0).keyword());

        var suite = Fixtures.JSON.readTree("{\"testFormatVersion\": \"1.0\", \"ruleId\": \"r\", \"ruleVersion\": \"1\","
                + " \"cases\": [" + CASE.replace("POSITIVE", "MAYBE") + "]}");
        // The case kind "MAYBE" is reported with its array index, /cases/0/kind.
        assertEquals("/cases/0/kind", SchemaValidator.instance().validate(Kind.TEST_SUITE, suite).get(0).pointer());
    }

    @Test
    void dollarPathsBecomePointers() {
        // "$" is the root and becomes the empty pointer. Names and [n] indices become segments.
        // Inside a bracket-quoted name, "/" is escaped as "~1" and "~" as "~0". Text that is
        // already a pointer is returned as it is. An unclosed "[0" is dropped, leaving "/a".
        assertEquals("", SchemaValidator.toPointer("$"));
        assertEquals("/a/b/0", SchemaValidator.toPointer("$.a.b[0]"));
        assertEquals("/x~1y~0z/c", SchemaValidator.toPointer("$['x/y~z'].c"));
        assertEquals("/a/1", SchemaValidator.toPointer("/a/1"));
        assertEquals("/a", SchemaValidator.toPointer("$.a[0"));
    }
}
