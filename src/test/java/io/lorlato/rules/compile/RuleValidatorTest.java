/*
 * Checks RuleValidator against a registry of one mutable TestDetector and the core capabilities. A
 * clean rule reaches the CAPABILITY_VALIDATED stage. An unknown detector or capability stops the
 * report at SCHEMA_VALIDATED, records UNSUPPORTED_CAPABILITY errors and adds human-readable
 * development requests. Other tests check message placeholders, evidence names, globs, language
 * and status, and call checkParameters directly for typing, defaults and per-parameter errors.
 * Issue lists are compared in order, so the order in which the validator runs its checks is part
 * of what is asserted.
 */
package io.lorlato.rules.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.Fixtures;
import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RuleValidatorTest {

    final TestDetector detector = new TestDetector();

    /**
     * A new registry is built on each call, so changes a test makes to the detector's fields
     * apply.
     */
    ValidationReport validate(ObjectNode rule) {
        return new RuleValidator(new DetectorRegistry(List.of(detector), Capabilities.core()))
                .validate(Fixtures.def(rule));
    }

    /** "CODE pointer" of each issue of the given severity. */
    static List<String> issues(ValidationReport report, Severity severity) {
        return report.issues.stream().filter(i -> i.severity == severity).map(i -> i.code + " " + i.pointer).toList();
    }

    @Test
    void validRuleReachesCapabilityValidated() {
        ValidationReport report = validate(Fixtures.rule("r"));
        assertTrue(report.ok);
        assertEquals(ValidationReport.Stage.CAPABILITY_VALIDATED, report.stage);
        assertEquals(List.of(), report.issues);
    }

    @Test
    void missingDetectorAndCapabilityBecomeDevelopmentRequests() {
        ObjectNode rule = Fixtures.rule("r");
        // The unknown capability is reported before the unknown detector, and each request names
        // the rule as id@version.
        rule.withObject("detector").put("id", "nope").putArray("requiredCapabilities").add("x.unknown.v1");
        ValidationReport report = validate(rule);
        assertFalse(report.ok);
        assertEquals(ValidationReport.Stage.SCHEMA_VALIDATED, report.stage);
        assertEquals(List.of("UNSUPPORTED_CAPABILITY /detector/requiredCapabilities",
                "UNSUPPORTED_CAPABILITY /detector/id"), issues(report, Severity.ERROR));
        // The detector request carries the fixture's range "^1.0".
        assertEquals(List.of("Engine capability x.unknown.v1 (needed by r@1.0.0)",
                "Detector nope ^1.0 (needed by r@1.0.0)"), report.developmentRequests);

        rule = Fixtures.rule("r");
        // Detector "det" exists, but no version of it fits ^2.0, and the message lists the
        // versions available, here [1.0.0].
        rule.withObject("detector").put("versionRange", "^2.0");
        report = validate(rule);
        assertEquals(List.of("UNSUPPORTED_CAPABILITY /detector/versionRange"), issues(report, Severity.ERROR));
        assertTrue(report.issues.get(0).message.contains("[1.0.0]"), report.issues.get(0).message);

        // A range that cannot be parsed is an INVALID_RULE error, not an unsupported capability.
        rule.withObject("detector").put("versionRange", "^x");
        assertEquals(List.of("INVALID_RULE /detector/versionRange"), issues(validate(rule), Severity.ERROR));
    }

    @Test
    void capabilitiesMustMatchTheDetector() {
        // The detector now declares only JAVA_CALLS, so requiring JAVA_TAINT, a core capability,
        // gives an error plus a warning at the same pointer, and the error message names what the
        // detector offers.
        detector.capabilities = List.of(Capabilities.JAVA_CALLS);
        ObjectNode rule = Fixtures.rule("r");
        rule.withObject("detector").putArray("requiredCapabilities").add(Capabilities.JAVA_TAINT);
        ValidationReport report = validate(rule);
        assertEquals(List.of("INVALID_RULE /detector/requiredCapabilities"), issues(report, Severity.ERROR));
        assertEquals(List.of("INVALID_RULE /detector/requiredCapabilities"), issues(report, Severity.WARNING));
        assertTrue(report.issues.get(0).message.contains(Capabilities.JAVA_CALLS));
    }

    @Test
    void placeholdersEvidenceGlobsLanguageAndStatus() {
        // Kotlin is an unsupported language, and RETIRED yields only a warning.
        ObjectNode rule = Fixtures.rule("r").put("language", "kotlin").put("status", "RETIRED");
        // {nope} is not a known placeholder, and the explanation fails on its stray "{" even
        // though {ruleId} is accepted.
        rule.withObject("message").put("summary", "{nope}").put("explanation", "{ruleId} {");
        // In the "en" block, {path} is accepted but {other} is not.
        rule.putObject("messages").putObject("en").put("summary", "{path}").put("suggestion", "{other}");
        // "count" is accepted as required evidence, while "missing" is refused.
        rule.withObject("evidence").putArray("required").add("count").add("missing");
        // The include glob at index 1 is absolute, and the exclude glob at index 0 contains "..".
        rule.withObject("scope").putArray("include").add("**/*.java").add("/abs/**");
        rule.withObject("scope").putArray("exclude").add("a/../b");
        ValidationReport report = validate(rule);
        // Errors come in document order: language, message, messages, evidence, then scope.
        assertEquals(List.of("UNSUPPORTED_CAPABILITY /language", "INVALID_RULE /message/summary",
                "INVALID_RULE /message/explanation", "INVALID_RULE /messages/en/suggestion",
                "INVALID_RULE /evidence/required", "INVALID_RULE /scope/include/1", "INVALID_RULE /scope/exclude/0"),
                issues(report, Severity.ERROR));
        assertEquals(List.of("INVALID_RULE /status"), issues(report, Severity.WARNING));
    }

    @Test
    void parametersAreTypedCheckedAndDefaulted() throws Exception {
        detector.parameters = List.of(
                ParameterSpec.integer("limit", 3, 1, 10, ""),
                ParameterSpec.bool("strict", false, ""),
                ParameterSpec.enumOf("mode", "fast", List.of("fast", "slow"), ""),
                ParameterSpec.enumList("kinds", List.of("a"), List.of("a", "b"), ""),
                new ParameterSpec("label", ParameterSpec.Type.STRING, null, null, null, null, false, ""),
                new ParameterSpec("needed", ParameterSpec.Type.STRING, null, null, null, null, true, ""));
        ValidationReport good = new ValidationReport();
        // The enum list [b, a, b] keeps first occurrences as [b, a], the absent mode takes its
        // default "fast", and an explicit null label stays null.
        var typed = RuleValidator.checkParameters(detector, params(
                "{\"limit\": 10, \"strict\": true, \"kinds\": [\"b\", \"a\", \"b\"], \"label\": null, \"needed\": \"x\"}"),
                "f", "/p", good);
        assertEquals(List.of(), good.issues);
        // The typed parameters print in spec order, not input order.
        assertEquals("{limit=10, strict=true, mode=fast, kinds=[b, a], label=null, needed=x}", typed.toString());
        // 10 is accepted at the inclusive maximum and stored as a long.
        assertEquals(10L, typed.asMap().get("limit"));

        ValidationReport bad = new ValidationReport();
        // Each entry breaks one rule: limit above its maximum, a string for a boolean, a value not
        // in the allowed set, an empty enum list, a number for a string, an unknown name, and the
        // required "needed" left out.
        RuleValidator.checkParameters(detector, params("{\"limit\": 11, \"strict\": \"yes\", \"mode\": \"medium\","
                + " \"kinds\": [], \"label\": 5, \"extra\": 1}"), "f", "/p", bad);
        // Unknown names are reported first, then problems in spec order, which puts the missing
        // required parameter last.
        assertEquals(List.of("INVALID_RULE /p/extra", "INVALID_RULE /p/limit", "INVALID_RULE /p/strict",
                "INVALID_RULE /p/mode", "INVALID_RULE /p/kinds", "INVALID_RULE /p/label", "INVALID_RULE /p/needed"),
                issues(bad, Severity.ERROR));

        ValidationReport wrong = new ValidationReport();
        // 1.5 is not an integer, and "c" is not one of the allowed values.
        RuleValidator.checkParameters(detector, params("{\"limit\": 1.5, \"kinds\": [\"c\"], \"needed\": \"x\"}"),
                "f", "/p", wrong);
        assertEquals(List.of("INVALID_RULE /p/limit", "INVALID_RULE /p/kinds"), issues(wrong, Severity.ERROR));
    }

    static Map<String, JsonNode> params(String json) throws Exception {
        // A LinkedHashMap keeps the JSON field order, which the order of the reported issues
        // depends on.
        Map<String, JsonNode> out = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = Fixtures.JSON.readTree(json).fields(); it.hasNext(); ) {
            var e = it.next();
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
