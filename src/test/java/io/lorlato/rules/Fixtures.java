/*
 * Test helpers that build rule documents, manifests, package directories on disk, detector
 * findings and file facts, plus a detector whose descriptor and analysis are public fields a test
 * sets. The rule document names detector "det" with range "^1.0", which TestDetector's default id
 * and version "1.0.0" satisfy. The manifest lists each rule at the same "rules/<id>.json" path
 * that writePackage writes to.
 */
package io.lorlato.rules;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.SourceRange;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Shared test documents and a configurable test detector, the caller's part. */
public final class Fixtures {

    /**
     * One mapper parses the rule text and writes every package file.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    private Fixtures() {}

    /** What a test detector does in {@code analyze}. */
    public interface Analysis {
        void run(DetectorInput input, DetectorParameters parameters, FindingSink sink, CancelToken cancel);
    }

    /** A detector whose descriptor parts are fields the test sets. */
    public static class TestDetector implements Detector {
        /**
         * The descriptor is rebuilt from these fields on each call, so a change after construction
         * shows in the next descriptor.
         */
        public String id = "det";
        public String version = "1.0.0";
        public List<String> capabilities = List.of();
        public List<ParameterSpec> parameters = List.of(ParameterSpec.integer("limit", 3, 1, 10, "limit"));
        /**
         * Includes "count", the evidence key the rule document requires.
         */
        public List<String> produces = List.of("count", "name");
        public DetectorDescriptor.InputKind kind = DetectorDescriptor.InputKind.SINGLE_SNAPSHOT;
        /**
         * Null unless a test sets it; extensionDigest returns it as is.
         */
        public String digest;
        /**
         * The default does nothing, so the detector yields no findings.
         */
        public Analysis analysis = (input, parameters, sink, cancel) -> {};

        public TestDetector() {}

        public TestDetector(String id, String version) {
            this.id = id;
            this.version = version;
        }

        @Override
        public DetectorDescriptor descriptor() {
            // SemVer.parse throws IllegalArgumentException if version is not a version string such
            // as "1.2.3".
            return new DetectorDescriptor(id, SemVer.parse(version), "test", capabilities, parameters, produces,
                    "facts.v1", kind, "test");
        }

        @Override
        public void analyze(DetectorInput input, DetectorParameters p, FindingSink sink, CancelToken cancel) {
            analysis.run(input, p, sink, cancel);
        }

        @Override
        public String extensionDigest() {
            return digest;
        }
    }

    /** Registered as a service for {@code DetectorRegistry.loadBuiltin()}. */
    public static final class ServiceDetector extends TestDetector {
        public ServiceDetector() {
            super("service", "2.0.0");
        }
    }

    /** A finding on lines {@code from..to} in {@code A#run()} with the given evidence. */
    public static DetectorFinding finding(int from, int to, Map<String, Object> evidence, AnalysisQuality quality) {
        // One range serves as both line positions, and the last argument depends only on the start
        // line, e.g. finding(4, 6, ...) has range 4..6 and "anchor-4".
        SourceRange range = new SourceRange(from, to);
        return new DetectorFinding("A#run()", "A#run()", range, range, 0, null, null, evidence, quality, "FACT",
                "anchor-" + from);
    }

    /** A valid rule document for detector {@code det ^1.0}. */
    public static ObjectNode rule(String id) {
        try {
            // The id is inserted without escaping; an id that makes the text invalid JSON makes
            // readTree throw, which the catch turns into IllegalStateException.
            return (ObjectNode) JSON.readTree("""
                    {"formatVersion": "1.0", "id": "%s", "ruleVersion": "1.0.0", "title": "T", "language": "java",
                     "status": "APPROVED", "enabled": true, "severity": "WARNING",
                     "confidence": {"band": "HIGH", "interpretation": "exact"},
                     "scope": {"include": ["**/*.java"]},
                     "detector": {"id": "det", "versionRange": "^1.0"},
                     "message": {"summary": "{memberName}: {count}", "businessVerdict": "UNDETERMINED"},
                     "evidence": {"required": ["count"]}, "tests": {"suite": "s.yaml"},
                     "provenance": {"origin": "test"}}
                    """.formatted(id));
        } catch (Exception e) {
            // Wrapped so rule() needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The rule document parsed by the library. */
    public static RuleDefinition def(JsonNode rule) {
        // The file name given is the id plus ".json".
        var parsed = RuleDocuments.rule(rule, rule.path("id").asText() + ".json");
        if (!parsed.ok()) {
            // The test fails with the first issue's message.
            throw new AssertionError(parsed.issues().get(0).message);
        }
        return parsed.value();
    }

    /** A manifest listing each rule at {@code rules/<id>.json}. */
    public static ObjectNode manifest(String packageId, String... ruleIds) {
        // Fixed values: package version 1.0.0, approvalRequired false, and, below, an empty
        // detectors array.
        ObjectNode m = JSON.createObjectNode()
                .put("manifestFormatVersion", "1.0").put("packageId", packageId).put("packageVersion", "1.0.0")
                .put("engineVersionRange", ">=1.0").put("approvalRequired", false).put("filesDigestIndex", "none");
        m.putArray("ruleFormatVersions").add("1.0");
        m.putArray("detectors");
        m.putArray("rules");
        for (String id : ruleIds) {
            // withArray returns the "rules" array created above, so each id appends one entry.
            m.withArray("rules").addObject().put("id", id).put("version", "1.0.0").put("path", "rules/" + id + ".json");
        }
        return m;
    }

    /** Writes a package: the manifest and each rule under {@code rules/<id>.json}. */
    public static Path writePackage(Path dir, ObjectNode manifest, JsonNode... rules) throws Exception {
        // Creates dir too if needed, and does not fail when the directories already exist.
        Files.createDirectories(dir.resolve("rules"));
        write(dir.resolve("manifest.json"), manifest);
        for (JsonNode r : rules) {
            // Each file is named from the rule's "id" field, matching the manifest's path for the
            // same id.
            write(dir.resolve("rules/" + r.get("id").asText() + ".json"), r);
        }
        return dir;
    }

    public static Path write(Path file, JsonNode node) throws Exception {
        return Files.writeString(file, JSON.writeValueAsString(node));
    }

    public static JavaFileFacts facts(String path, AnalysisQuality quality) {
        // The source is always "class A {}", whatever the path.
        return new JavaFileFacts(path, new JavaFileFacts.Source("class A {}"), quality);
    }
}
