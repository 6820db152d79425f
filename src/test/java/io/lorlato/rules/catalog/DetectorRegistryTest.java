/*
 * Checks DetectorRegistry against a shared fixture that holds three versions of detector "det",
 * one "other" detector and two capability names. The tests cover range lookup, numeric version
 * ordering, and refusal of duplicate id and version pairs, both in the constructor and in with().
 * They also cover the describe() summary and the registry that loadBuiltin() discovers. JUnit
 * builds a new test instance for each test, so every test sees a fresh registry.
 */
package io.lorlato.rules.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.List;

import org.junit.jupiter.api.Test;

class DetectorRegistryTest {

    /**
     * The versions are listed out of order, and both 1.2.0 and 1.10.0 are present, so a lookup
     * that sorted version strings as text would pick the wrong one.
     */
    final DetectorRegistry registry = new DetectorRegistry(List.of(new TestDetector("det", "1.10.0"),
            new TestDetector("det", "2.0.0"), new TestDetector("det", "1.2.0"), new TestDetector("other", "1.0.0")),
            List.of("a.v1", "b.v1"));

    static String version(Detector d) {
        return d.descriptor().version().toString();
    }

    @Test
    void findsTheHighestVersionInRange() {
        // "^1.0" admits 1.2.0 and 1.10.0 but not 2.0.0, and the highest match, 1.10.0, wins;
        // ">=1.0" has no upper bound, so 2.0.0 wins.
        assertEquals("1.10.0", version(registry.find("det", VersionRange.parse("^1.0")).orElseThrow()));
        assertEquals("2.0.0", version(registry.find("det", VersionRange.parse(">=1.0")).orElseThrow()));
        assertTrue(registry.find("det", VersionRange.parse("^3")).isEmpty());
        assertTrue(registry.find("none", VersionRange.parse("*")).isEmpty());
        // versionsOf lists ascending by numeric version: 1.2.0, 1.10.0, 2.0.0.
        assertEquals(List.of("1.2.0", "1.10.0", "2.0.0"),
                registry.versionsOf("det").stream().map(DetectorRegistryTest::version).toList());
    }

    @Test
    void refusesADuplicateIdAndVersion() {
        // "1.0" parses to 1.0.0, so these two detectors collide even though their version texts
        // differ.
        assertThrows(IllegalStateException.class, () -> new DetectorRegistry(
                List.of(new TestDetector("det", "1.0.0"), new TestDetector("det", "1.0")), List.of()));
        // with() checks the added detectors against those already registered, and det 2.0.0 is
        // already present.
        assertThrows(IllegalStateException.class, () -> registry.with(List.of(new TestDetector("det", "2.0.0"))));
        // Adding nothing returns the same instance rather than a copy.
        assertSame(registry, registry.with(List.of()));
        // The new 1.11.0 outranks 1.10.0 within ^1, and the capability list carries over unchanged
        // into the extended registry.
        DetectorRegistry more = registry.with(List.of(new TestDetector("det", "1.11.0")));
        assertEquals("1.11.0", version(more.find("det", VersionRange.parse("^1")).orElseThrow()));
        assertTrue(more.hasCapability("b.v1"));
    }

    @Test
    void describesDetectorsCapabilitiesAndModes() {
        TestDetector d = new TestDetector("enum", "1.0.0");
        d.parameters = List.of(ParameterSpec.enumOf("mode", "fast", List.of("fast", "slow"), "how"));
        var caps = registry.with(List.of(d)).describe("1.0.0", "1");
        assertEquals(List.of("1.0"), caps.ruleFormatVersions);
        assertEquals(List.of("a.v1", "b.v1"), caps.capabilities);
        assertEquals(List.of("SINGLE", "COMPARISON"), caps.reviewModes);
        // Detectors are listed by id with one entry per version, so the added "enum" detector
        // lands at index 3.
        assertEquals(List.of("det", "det", "det", "enum", "other"), caps.detectors.stream().map(i -> i.id).toList());
        var info = caps.detectors.get(3);
        // The side-effect and produces values come from TestDetector defaults, since this test
        // sets only the parameter list.
        assertEquals("NONE", info.sideEffects);
        assertEquals(List.of("count", "name"), info.produces);
        assertEquals("ENUM", info.parameters.get(0).type);
        assertEquals(List.of("fast", "slow"), info.parameters.get(0).allowedValues);
    }

    @Test
    void loadBuiltinFindsServiceDetectorsWithTheCoreCapabilities() {
        // Only one detector, with id "service", is discovered on the test classpath, and the
        // registry is given every core capability.
        DetectorRegistry builtin = DetectorRegistry.loadBuiltin();
        assertEquals(List.of("service"), builtin.detectors().stream().map(d -> d.descriptor().id()).toList());
        assertEquals(Capabilities.core().size(), builtin.capabilities().size());
        assertTrue(builtin.hasCapability(Capabilities.JAVA_TAINT));
    }
}
