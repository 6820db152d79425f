/*
 * Tests RulePackageLoader on packages written into temporary directories: how the manifest and
 * rule files are checked, which report stage is reached, how detector pins and extension digests
 * are handled, and how the static snapshot merges several loaded packages. Load results are
 * inspected through their report issues, compiled rules and parsed definitions. The snapshot tests
 * also check trust entries, team policy, override provenance and how the snapshot digest depends
 * on its inputs.
 */
package io.lorlato.rules.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.Fixtures;
import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.compile.RuleOverride;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulePackageLoaderTest {

    @TempDir Path dir;

    /**
     * An extension detector with id "ext" version "1.0.0"; tests change its digest to make the
     * manifest's pinned digest match or differ.
     */
    final TestDetector extension = new TestDetector("ext", "1.0.0");
    final RulePackageLoader loader = new RulePackageLoader(new RuleCompiler(new DetectorRegistry(
            List.of(new TestDetector(), extension), Capabilities.core())));

    RulePackageLoader.LoadedPackage load(ObjectNode manifest, ObjectNode... rules) throws Exception {
        // Each load writes into its own new subdirectory, so several packages in one test do not
        // overwrite each other.
        Path root = Files.createTempDirectory(dir, "pkg");
        return loader.load(Fixtures.writePackage(root, manifest, rules), Map.of());
    }

    /**
     * Keeps only ERROR issues, as "code file", in the order the report lists them.
     */
    static List<String> errors(RulePackageLoader.LoadedPackage p) {
        return p.report().issues.stream().filter(i -> i.severity == Severity.ERROR)
                .map(i -> i.code + " " + i.file).toList();
    }

    @Test
    void goodPackageCompiles() throws Exception {
        var p = load(Fixtures.manifest("p", "r1", "r2"), Fixtures.rule("r1"), Fixtures.rule("r2"));
        assertTrue(p.ok(), () -> errors(p).toString());
        assertEquals(ValidationReport.Stage.COMPILED, p.report().stage);
        assertEquals(List.of("r1", "r2"), p.rules().stream().map(CompiledRule::id).toList());
        assertEquals("p", p.rules().get(0).packageId());
    }

    @Test
    void refusesBadFilesAndIdentities() throws Exception {
        ObjectNode m = Fixtures.manifest("p", "ok", "mismatch", "dup", "old");
        // Inserting at index 3 places a second "dup" entry, pointing at copy.json, right after the
        // first "dup" and before "old". Errors then follow manifest order. mismatch.json declares
        // version 2.0.0 against the manifest's 1.0.0. copy.json repeats an id. old.json has format
        // 1.1. The path "../esc.json" leaves the package. gone.json does not exist. link.json is a
        // symbolic link, refused even though it points at a valid file inside the package.
        m.withArray("rules").insertObject(3).put("id", "dup").put("version", "1.0.0").put("path", "rules/copy.json");
        m.withArray("rules").addObject().put("id", "esc").put("version", "1.0.0").put("path", "../esc.json");
        m.withArray("rules").addObject().put("id", "gone").put("version", "1.0.0").put("path", "rules/gone.json");
        m.withArray("rules").addObject().put("id", "link").put("version", "1.0.0").put("path", "rules/link.json");
        var p = load(m, Fixtures.rule("ok"), Fixtures.rule("mismatch").put("ruleVersion", "2.0.0"),
                Fixtures.rule("dup"), Fixtures.rule("old").put("formatVersion", "1.1"));
        Fixtures.write(p.root().resolve("rules/copy.json"), Fixtures.rule("dup"));
        Files.createSymbolicLink(p.root().resolve("rules/link.json"), p.root().resolve("rules/ok.json"));
        // Loads again, because copy.json and the link are created only after the first load has
        // written the package.
        p = loader.load(p.root(), Map.of());
        assertEquals(List.of("PACKAGE_INVALID rules/mismatch.json", "PACKAGE_INVALID rules/copy.json",
                "UNSUPPORTED_FORMAT rules/old.json", "PACKAGE_INVALID ../esc.json", "PACKAGE_INVALID rules/gone.json",
                "PACKAGE_INVALID rules/link.json"), errors(p));
        assertFalse(p.ok());
        // Any file error stops the load at PARSED: no rule is compiled, yet the definitions that
        // did parse ("ok" and the first "dup") are kept.
        assertEquals(ValidationReport.Stage.PARSED, p.report().stage);
        assertEquals(List.of(), p.rules());
        assertEquals(List.of("ok", "dup"), p.definitions().stream().map(d -> d.id()).toList());

        // A directory with no manifest only reaches STAGED.
        var none = loader.load(Files.createDirectories(dir.resolve("empty")), Map.of());
        assertEquals(ValidationReport.Stage.STAGED, none.report().stage);
        assertNull(none.manifest());
    }

    @Test
    void detectorPinsAndExtensions() throws Exception {
        ObjectNode m = Fixtures.manifest("p", "r");
        // A builtin pin with an unknown version gives only an UNSUPPORTED_CAPABILITY warning, so
        // the package still loads.
        m.withArray("detectors").addObject().put("id", "det").put("version", "9.9.9").put("source", "BUILTIN");
        var builtin = load(m, Fixtures.rule("r"));
        assertTrue(builtin.ok());
        assertEquals(ErrorCode.UNSUPPORTED_CAPABILITY, builtin.report().issues.get(0).code);
        assertEquals(Severity.WARNING, builtin.report().issues.get(0).severity);

        ObjectNode ext = Fixtures.manifest("p", "r");
        // An extension pin must match both the version and the digest of the registered extension.
        // While they differ, the manifest is PACKAGE_UNTRUSTED, and the message names the digest
        // actually found.
        ext.withArray("detectors").addObject().put("id", "ext").put("version", "1.0.0").put("source", "EXTENSION")
                .put("extensionDigest", "sha256:aa");
        assertEquals(List.of("PACKAGE_UNTRUSTED manifest.json"), errors(load(ext, Fixtures.rule("r"))));
        extension.digest = "sha256:bb";
        var other = load(ext, Fixtures.rule("r"));
        assertTrue(other.report().issues.get(0).message.contains("sha256:bb"));
        assertEquals(List.of("PACKAGE_UNTRUSTED manifest.json"), errors(other));
        extension.digest = "sha256:aa";
        assertTrue(load(ext, Fixtures.rule("r")).ok());
        ((ObjectNode) ext.withArray("detectors").get(0)).put("version", "2.0.0");
        assertEquals(List.of("PACKAGE_UNTRUSTED manifest.json"), errors(load(ext, Fixtures.rule("r"))));
    }

    @Test
    void snapshotTakesWholePackagesTrustAndPolicy() throws Exception {
        ObjectNode a = Fixtures.manifest("a", "r1");
        // Package "a" protects "r1". Package "b" also defines "r1", so all of "b", including "r2",
        // is left out and the clash is reported against "b". Package "c" gets a severity override
        // set at "project" level.
        a.putObject("teamPolicy").putArray("protectedRules").add("r1");
        var first = load(a, Fixtures.rule("r1"));
        var clash = load(Fixtures.manifest("b", "r1", "r2"), Fixtures.rule("r1"), Fixtures.rule("r2"));
        var third = loader.load(Fixtures.writePackage(dir.resolve("c"), Fixtures.manifest("c", "r3"),
                Fixtures.rule("r3")), Map.of("r3", List.of(new RuleOverride(null, Severity.ERROR, List.of(), List.of(),
                Map.of(), "project", null))));
        ValidationReport conflicts = new ValidationReport();
        RuleSnapshot s = RulePackageLoader.snapshot(List.of(first, clash, third),
                Map.of("a#digest", "sha256:1", "a", "TRUSTED"), "cfg", conflicts);
        assertEquals(List.of("r1", "r3"), s.rules().stream().map(CompiledRule::id).toList());
        assertFalse(conflicts.ok);
        assertEquals("b", conflicts.issues.get(0).file);
        var refs = s.info().packages;
        assertEquals(List.of("a", "sha256:1", "TRUSTED", "c", "unverified", "LOCAL_DRAFT"), List.of(refs.get(0).packageId,
                refs.get(0).manifestDigest, refs.get(0).trustLevel, refs.get(1).packageId, refs.get(1).manifestDigest,
                refs.get(1).trustLevel));
        assertEquals(List.of("r1"), s.teamPolicy().protectedRules());
        assertNull(s.info().rules.get(0).changedBy);
        assertEquals(Map.of("severity", "project"), s.info().rules.get(1).changedBy);

        // The map here lacks the "a" trust entry, yet the digest is the same, so the trust level
        // does not feed the digest. Changing the config string or the set of packages does change
        // it.
        RuleSnapshot again = RulePackageLoader.snapshot(List.of(first, clash, third), Map.of("a#digest", "sha256:1"),
                "cfg", new ValidationReport());
        assertEquals(s.digest(), again.digest());
        assertNotEquals(s.digest(), RulePackageLoader.snapshot(List.of(first, clash, third), Map.of("a#digest", "sha256:1"), "other",
                new ValidationReport()).digest());
        assertNotEquals(s.digest(), RulePackageLoader.snapshot(List.of(first), Map.of(), "cfg",
                new ValidationReport()).digest());
    }
}
