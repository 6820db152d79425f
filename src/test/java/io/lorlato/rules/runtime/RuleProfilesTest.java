/*
 * Tests RuleProfiles as applied through RulePackageLoader: a profile marker is given as the
 * override under the "profile:" key and sets each rule's enabled flag and severity, while explicit
 * overrides for "perf" are applied after it. Each test reloads the same four-rule package written
 * before it runs. The results are read back as compact "id:enabled:severity" strings.
 */
package io.lorlato.rules.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lorlato.api.Severity;
import io.lorlato.rules.Fixtures;
import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.compile.RuleProfiles;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleProfilesTest {

    @TempDir Path dir;

    final RulePackageLoader loader = new RulePackageLoader(new RuleCompiler(
            new DetectorRegistry(List.of(new TestDetector()), Capabilities.core())));

    @BeforeEach
    void writePackage() throws Exception {
        // Four rules to tell profiles apart: "high" has INFO severity, "low-security" is a
        // SECURITY rule with LOW confidence, "perf" is a PERFORMANCE rule with the default WARNING
        // severity, and "off" is disabled.
        Fixtures.writePackage(dir, Fixtures.manifest("p", "high", "low-security", "perf", "off"),
                Fixtures.rule("high").put("severity", "INFO"),
                Fixtures.rule("low-security").put("group", "SECURITY").put("severity", "INFO")
                        .set("confidence", Fixtures.JSON.createObjectNode().put("band", "LOW").put("interpretation", "x")),
                Fixtures.rule("perf").put("group", "PERFORMANCE"),
                Fixtures.rule("off").put("enabled", false));
    }

    /** "id:enabled:severity" of each rule compiled under the profile. */
    String under(String profile, RuleOverride... later) {
        var loaded = loader.load(dir, Map.of("profile:", List.of(RuleProfiles.marker(profile)), "perf", List.of(later)));
        return loaded.rules().stream().map(r -> r.id() + ":" + r.enabled() + ":" + r.severity())
                .collect(Collectors.joining(" "));
    }

    @Test
    void eachProfileSelectsItsRules() {
        assertEquals("high:true:INFO low-security:false:INFO perf:true:WARNING off:false:WARNING", under("daily"));
        assertEquals("high:false:INFO low-security:true:INFO perf:false:WARNING off:false:WARNING", under("security"));
        assertEquals("high:true:INFO low-security:true:INFO perf:false:WARNING off:false:WARNING", under("legacy-web"));
        assertEquals("high:true:WARNING low-security:true:INFO perf:true:WARNING off:false:WARNING", under("strict-ci"));
    }

    @Test
    void explicitSettingsComeAfterTheProfile() {
        // The explicit override re-enables "perf" at ERROR although legacy-web disables it, so it
        // wins over the profile. valueSources shows that the enabled flag of "low-security" came
        // from "profile:daily".
        RuleOverride on = new RuleOverride(true, Severity.ERROR, List.of(), List.of(), Map.of(), "project", null);
        assertEquals("perf:true:ERROR", under("legacy-web", on).split(" ")[2]);
        CompiledRule low = loader.load(dir, Map.of("profile:", List.of(RuleProfiles.marker("daily")))).rules().get(1);
        assertEquals("profile:daily", low.valueSources().get("enabled"));
    }

    @Test
    void unknownProfileIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> RuleProfiles.marker("weekly"));
        // An override that claims an unknown profile is refused at load time, just as marker()
        // refuses the name itself.
        RuleOverride forged = new RuleOverride(null, null, List.of(), List.of(), Map.of(), "profile:weekly", "weekly");
        assertThrows(IllegalArgumentException.class, () -> loader.load(dir, Map.of("profile:", List.of(forged))));
    }
}
