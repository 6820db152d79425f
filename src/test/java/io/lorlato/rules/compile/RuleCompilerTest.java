/*
 * Checks RuleCompiler.compile on the fixture rule "r" with a default TestDetector. The tests cover
 * how override layers combine, how a team policy protects rules and sets a severity floor, and
 * which bad overrides are dropped with a warning versus refusing the whole rule. The helpers build
 * layers with no exclude globs and compile package "p" at 1.0.0. They also collect the pointers of
 * warning issues, and a refused rule comes back as null with a failing report.
 */
package io.lorlato.rules.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.Fixtures;
import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.model.PackageManifest.TeamPolicy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RuleCompilerTest {

    final RuleCompiler compiler =
            new RuleCompiler(new DetectorRegistry(List.of(new TestDetector()), Capabilities.core()));

    static RuleOverride layer(String source, Boolean enabled, Severity severity, List<String> include,
                              Map<String, JsonNode> parameters) {
        return new RuleOverride(enabled, severity, include, List.of(), parameters, source, null);
    }

    /**
     * The layers are applied in argument order, so the last one given is the highest-priority
     * layer.
     */
    RuleCompiler.Result compile(TeamPolicy policy, RuleOverride... layers) {
        return compiler.compile(Fixtures.def(Fixtures.rule("r")), "p", "1.0.0", policy, List.of(layers));
    }

    static List<String> warnings(ValidationReport report) {
        return report.issues.stream().filter(i -> i.severity == Severity.WARNING).map(i -> i.pointer).toList();
    }

    @Test
    void laterLayersWinAndScopeAccumulates() {
        var result = compile(null,
                layer("project", false, Severity.ERROR, List.of("src/**"), Map.of("limit", IntNode.valueOf(5))),
                layer(RuleCompiler.USER_LAYER, true, Severity.INFO, List.of("lib/**"), Map.of()));
        CompiledRule rule = result.rule();
        assertEquals(ValidationReport.Stage.COMPILED, result.report().stage);
        assertTrue(rule.enabled());
        assertEquals(Severity.INFO, rule.severity());
        // The limit comes from the project layer because the user layer set no parameters, and
        // integer parameters are stored as longs.
        assertEquals(5L, rule.parameters().asMap().get("limit"));
        assertTrue(rule.scope().matches("src/A.java"));
        assertTrue(rule.scope().matches("lib/B.java"));
        assertFalse(rule.scope().matches("gen/C.java"));
        // valueSources names the last layer that set each value.
        assertEquals(Map.of("enabled", "user", "severity", "user", "scope", "user", "parameters", "project"),
                rule.valueSources());
    }

    @Test
    void protectedRulesKeepEnabledScopeAndParameters() {
        // The TeamPolicy arguments are protected rule ids, minimum severities, whether project
        // scope narrowing is allowed, and maximum suppression days; here narrowing is not allowed.
        TeamPolicy strict = new TeamPolicy(List.of("r"), Map.of(), false, null);
        RuleOverride change = layer("project", false, null, List.of("src/**"), Map.of("limit", IntNode.valueOf(5)));
        var result = compile(strict, change);
        assertTrue(result.rule().enabled());
        assertTrue(result.rule().protectedRule());
        assertTrue(result.rule().scope().matches("gen/C.java"));
        assertEquals(3L, result.rule().parameters().asMap().get("limit"));
        // Each ignored part gives one warning, and the ignored scope change points at the whole
        // override entry.
        assertEquals(List.of("/ruleOverrides/r/enabled", "/ruleOverrides/r", "/ruleOverrides/r/parameters"),
                warnings(result.report()));

        // With narrowing allowed, the include is applied and its warning disappears, but enabled
        // and parameters are still held.
        var narrowed = compile(new TeamPolicy(List.of("r"), Map.of(), true, null), change);
        assertFalse(narrowed.rule().scope().matches("gen/C.java"));
        assertEquals(List.of("/ruleOverrides/r/enabled", "/ruleOverrides/r/parameters"), warnings(narrowed.report()));
    }

    @Test
    void severityFloorClampsOverridesAndTheDefinition() {
        TeamPolicy floor = new TeamPolicy(List.of(), Map.of("r", Severity.ERROR), true, null);
        // An override below the ERROR floor is raised to ERROR, with a warning at the severity
        // pointer.
        var clamped = compile(floor, layer("project", null, Severity.INFO, List.of(), Map.of()));
        assertEquals(Severity.ERROR, clamped.rule().severity());
        assertEquals(List.of("/ruleOverrides/r/severity"), warnings(clamped.report()));
        // With no overrides, the definition's WARNING is still raised, and the severity source
        // becomes "team-policy".
        var untouched = compile(floor);
        assertEquals(Severity.ERROR, untouched.rule().severity());
        assertEquals("team-policy", untouched.rule().valueSources().get("severity"));
    }

    @Test
    void badUserParametersAreDroppedButOthersRefuseTheRule() {
        // The team layer sets a valid 7, and the user layer sets 99, outside the 1 to 10 range.
        var dropped = compile(null,
                layer("team", null, null, List.of(), Map.of("limit", IntNode.valueOf(7))),
                layer(RuleCompiler.USER_LAYER, null, null, List.of(), Map.of("limit", IntNode.valueOf(99))));
        // The invalid user value is dropped with a warning, so the team's 7 and its source stay.
        assertEquals(7L, dropped.rule().parameters().asMap().get("limit"));
        assertEquals("team", dropped.rule().valueSources().get("parameters"));
        assertEquals(List.of("/ruleOverrides/r/parameters"), warnings(dropped.report()));
        assertTrue(dropped.report().issues.get(0).message.contains("must be between 1 and 10"));

        // The same bad value from a non-user layer refuses the rule, and the issue points at the
        // detector parameter.
        var refused = compile(null, layer("project", null, null, List.of(), Map.of("limit", IntNode.valueOf(99))));
        assertNull(refused.rule());
        assertFalse(refused.report().ok);
        assertEquals("/detector/parameters/limit", refused.report().issues.get(0).pointer);
    }

    @Test
    void badOverrideGlobRefusesTheRule() {
        // An exclude glob containing ".." refuses the rule with INVALID_CONFIGURATION at /scope.
        var result = compile(null, new RuleOverride(null, null, List.of(), List.of("../x"), Map.of(), null, null));
        assertNull(result.rule());
        assertEquals(ErrorCode.INVALID_CONFIGURATION, result.report().issues.get(0).code);
        assertEquals("/scope", result.report().issues.get(0).pointer);
    }
}
