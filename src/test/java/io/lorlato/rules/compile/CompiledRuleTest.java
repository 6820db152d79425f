/*
 * Checks the CompiledRule that RuleCompiler produces with one mutable TestDetector. toInfo reports
 * declared and effective values and which layer supplied each. A RETIRED status disables the rule,
 * and message templates fall back across locales. compile() builds a new registry on every call,
 * so changes a test makes to detector.parameters beforehand take effect.
 */
package io.lorlato.rules.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.RuleInfo;
import io.lorlato.api.Severity;
import io.lorlato.rules.Fixtures;
import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CompiledRuleTest {

    final TestDetector detector = new TestDetector();

    /**
     * Compiles with package "p" at version "2.0.0", no team policy, and the layers in the given
     * order.
     */
    CompiledRule compile(ObjectNode rule, RuleOverride... layers) {
        return new RuleCompiler(new DetectorRegistry(List.of(detector), Capabilities.core()))
                .compile(Fixtures.def(rule), "p", "2.0.0", null, List.of(layers)).rule();
    }

    @Test
    void infoListsDeclaredAndEffectiveValues() {
        detector.parameters = List.of(ParameterSpec.integer("limit", 3, 1, 10, ""),
                ParameterSpec.bool("strict", false, ""));
        ObjectNode rule = Fixtures.rule("r");
        rule.withObject("detector").putObject("parameters").put("limit", 4);
        rule.withObject("scope").putArray("exclude").add("gen/**");
        // This project layer disables the rule, raises its severity to ERROR and sets limit to 6.
        RuleInfo info = compile(rule, new RuleOverride(false, Severity.ERROR, List.of(), List.of(),
                Map.of("limit", IntNode.valueOf(6)), "project", null)).toInfo();
        assertTrue(info.enabled);
        // enabled keeps the definition's value, while effectiveEnabled reflects the override.
        assertFalse(info.effectiveEnabled);
        assertEquals(Severity.WARNING, info.severity);
        assertEquals(Severity.ERROR, info.effectiveSeverity);
        // The effective limit is 6 stored as a long, and strict takes its spec default false;
        // packageParameters keeps the package's declared 4 together with that default.
        assertEquals(Map.of("limit", 6L, "strict", false), info.parameters);
        assertEquals(Map.of("limit", 4, "strict", false), info.packageParameters);
        // The scope source stays "package" because the override added no globs; the other three
        // values were set by the project layer.
        assertEquals(Map.of("enabled", "project", "severity", "project", "scope", "package", "parameters", "project"),
                info.valueSources);
        assertEquals(List.of("gen/**"), info.scopeExclude);
        assertEquals(List.of("limit", "strict"), info.parameterSpecs.stream().map(p -> p.name).toList());
        // The detector version is the TestDetector default, while packageVersion is the "2.0.0"
        // passed to compile.
        assertEquals("1.0.0", info.detectorVersion);
        assertEquals("2.0.0", info.packageVersion);
    }

    @Test
    void retiredRuleIsNeverEnabled() {
        // RETIRED disables the rule even though the fixture rule has enabled set to true.
        assertFalse(compile(Fixtures.rule("r").put("status", "RETIRED")).enabled());
    }

    @Test
    void templatesFallBackFromRegionToLanguageToDefault() {
        ObjectNode rule = Fixtures.rule("r");
        ObjectNode messages = rule.putObject("messages");
        messages.putObject("pt").put("summary", "pt");
        messages.putObject("zh-CN").put("summary", "zh-CN");
        rule.withObject("message").put("explanation", "default explanation");
        CompiledRule compiled = compile(rule);
        // The locale is matched ignoring case and treating "_" like "-", falling back from region
        // to language: pt_BR and PT reach "pt", and zh_CN matches "zh-CN" exactly.
        assertEquals("pt", compiled.templatesFor("pt_BR").summary().source());
        assertEquals("pt", compiled.templatesFor("PT").summary().source());
        assertEquals("zh-CN", compiled.templatesFor("zh_CN").summary().source());
        // A field missing from the matched locale block falls back to the default message.
        assertEquals("default explanation", compiled.templatesFor("pt").explanation().source());
        // With no matching locale, or a null locale, the fixture's default summary is used.
        assertEquals("{memberName}: {count}", compiled.templatesFor("fr").summary().source());
        assertEquals("{memberName}: {count}", compiled.templatesFor(null).summary().source());
    }
}
