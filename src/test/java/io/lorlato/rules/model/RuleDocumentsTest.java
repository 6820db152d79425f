/*
 * Checks RuleDocuments, which reads rule definitions, test suites and package manifests from files
 * or trees and returns either a value or a list of issues. The tests cover defaults, content
 * digests, format refusals mapped to error codes, localized messages, optional test-case fields,
 * duplicate case ids and manifest team policy. A refused document returns a null value, with the
 * first issue carrying the error code and pointer.
 */
package io.lorlato.rules.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;

import io.lorlato.rules.Fixtures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleDocumentsTest {

  /**
   * RULE_YAML and RULE_JSON describe the same rule with keys in a different order, so equal
   * digests show the digest ignores both source format and key order.
   */
  static final String RULE_YAML = """
      formatVersion: "1.0"
      id: perf.string-concat
      ruleVersion: "1.0.0"
      title: String concatenation in a loop
      language: java
      status: APPROVED
      enabled: true
      severity: WARNING
      confidence: {band: HIGH, interpretation: exact match}
      scope:
        include: ["**/*.java"]
      detector: {id: concat, versionRange: "^1.0"}
      message: {summary: "Concatenation in {memberName}", businessVerdict: UNDETERMINED}
      evidence: {required: []}
      tests: {suite: tests/concat.yaml}
      provenance: {origin: review}
      """;

  static final String RULE_JSON = """
      {"id": "perf.string-concat", "formatVersion": "1.0", "ruleVersion": "1.0.0",
       "title": "String concatenation in a loop", "language": "java", "status": "APPROVED",
       "enabled": true, "severity": "WARNING",
       "confidence": {"interpretation": "exact match", "band": "HIGH"},
       "scope": {"include": ["**/*.java"]},
       "detector": {"id": "concat", "versionRange": "^1.0"},
       "message": {"summary": "Concatenation in {memberName}", "businessVerdict": "UNDETERMINED"},
       "evidence": {"required": []}, "tests": {"suite": "tests/concat.yaml"},
       "provenance": {"origin": "review"}}
      """;

  @TempDir Path dir;

  Path write(String name, String text) throws Exception {
    return Files.writeString(dir.resolve(name), text);
  }

  @Test
  void ruleParsesWithDefaultsAndOneDigestForYamlAndJson() throws Exception {
    var yaml = RuleDocuments.rule(write("r.yaml", RULE_YAML), "r.yaml");
    assertTrue(yaml.ok(), () -> yaml.issues().toString());
    RuleDefinition def = yaml.value();
    assertEquals("perf.string-concat", def.id());
    assertEquals(Severity.WARNING, def.severity());
    // The group and changedCodePolicy fields are absent from the document, so they take the
    // defaults GENERAL and INTERSECT_CONTAINER.
    assertEquals(RuleGroup.GENERAL, def.group());
    assertEquals(ChangedCodePolicy.INTERSECT_CONTAINER, def.scope().changedCodePolicy());
    assertEquals(List.of("**/*.java"), def.scope().include());

    var json = RuleDocuments.rule(write("r.json", RULE_JSON), "r.json");
    assertTrue(json.ok());
    assertEquals(def.contentDigest(), json.value().contentDigest());
    assertTrue(def.contentDigest().startsWith("sha256:"));

    // Without an id, the rule is refused with INVALID_RULE.
    var noId = RuleDocuments.rule(write("bad.yaml", RULE_YAML.replace("id: perf.string-concat\n", "")), "bad.yaml");
    assertNull(noId.value());
    assertEquals(ErrorCode.INVALID_RULE, noId.issues().get(0).code);
  }

  @Test
  void ruleRefusalsAndLocalizedMessages() throws Exception {
    // formatVersion 2.0 plus a missing title yields just one issue, UNSUPPORTED_FORMAT, so the
    // missing title is not reported.
    var v2 = Fixtures.rule("r").put("formatVersion", "2.0");
    v2.remove("title");
    var refused = RuleDocuments.rule(v2, "r.json");
    assertNull(refused.value());
    assertEquals(1, refused.issues().size());
    assertEquals(ErrorCode.UNSUPPORTED_FORMAT, refused.issues().get(0).code);

    // A duplicate YAML key, refused by the loader, surfaces here as UNSUPPORTED_FORMAT.
    var badYaml = RuleDocuments.rule(write("d.yaml", "id: a\nid: b\n"), "d.yaml");
    assertEquals(ErrorCode.UNSUPPORTED_FORMAT, badYaml.issues().get(0).code);

    var rule = Fixtures.rule("r");
    rule.putObject("messages").putObject("de").put("summary", "{count} in {memberName}").put("suggestion", "s");
    var de = RuleDocuments.rule(rule, "r.json").value().messages().get("de");
    // The message field that the "de" block does not set is null rather than copied from the
    // default message.
    assertEquals(new RuleDefinition.LocalizedMessage("{count} in {memberName}", null, "s"), de);
  }

  @Test
  void testSuiteReadsCasesAndRefusesDuplicateIds() throws Exception {
    // Case a fills every optional block, while case b, written in flow style, gives only the
    // required fields.
    String suite = """
        testFormatVersion: "1.0"
        ruleId: r
        ruleVersion: "1.0.0"
        cases:
          - id: a
            kind: POSITIVE
            project: p
            file: A.java
            projectConfig: {sourceLevel: "1.8", sourceRoots: [src]}
            parameters: {limit: 2}
            base: {project: p0, file: A.java}
            expect: {execution: EXECUTED, findingCount: 1, relatedElementIndices: [2, 3]}
          - {id: b, kind: NEGATIVE, project: p, file: B.java, expect: {execution: EXECUTED}}
        """;
    var parsed = RuleDocuments.testSuite(write("s.yaml", suite), "s.yaml");
    assertTrue(parsed.ok(), () -> parsed.issues().toString());
    var a = parsed.value().cases().get(0);
    // Only sourceLevel and sourceRoots were given, so the two middle fields of the override are
    // null.
    assertEquals(new TestSuiteDefinition.ProjectOverride("1.8", null, null, List.of("src")), a.projectConfig());
    assertEquals(2, a.parameters().get("limit").asInt());
    assertEquals(new TestSuiteDefinition.Base("p0", "A.java", null), a.base());
    assertEquals(List.of(2, 3), a.expect().relatedElementIndices());
    assertEquals(1, a.expect().findingCount());
    var b = parsed.value().cases().get(1);
    assertNull(b.projectConfig());
    assertNull(b.base());
    // An absent relatedElementIndices is null, not an empty list.
    assertNull(b.expect().relatedElementIndices());

    // Appending a third case that reuses id "a" refuses the suite, with the pointer naming the
    // later duplicate at index 2.
    var dup = RuleDocuments.testSuite(write("d.yaml", suite + "  - {id: a, kind: BOUNDARY, project: p, file: C.java,"
        + " expect: {execution: EXECUTED}}\n"), "d.yaml");
    assertNull(dup.value());
    assertEquals("/cases/2/id", dup.issues().get(0).pointer);
  }

  @Test
  void manifestTeamPolicyAndRefusals() throws Exception {
    var m = Fixtures.manifest("p", "r");
    m.putObject("teamPolicy").put("maxSuppressionDays", 30).put("allowProjectScopeNarrowing", false)
        .putObject("minimumSeverity").put("r", "ERROR");
    m.withObject("teamPolicy").putArray("protectedRules").add("r");
    var parsed = RuleDocuments.manifest(Fixtures.write(dir.resolve("manifest.json"), m), "manifest.json");
    assertTrue(parsed.ok(), () -> parsed.issues().toString());
    // TeamPolicy holds protected rules, minimum severities, whether narrowing is allowed, and
    // maximum suppression days, in that order.
    assertEquals(new PackageManifest.TeamPolicy(List.of("r"), Map.of("r", Severity.ERROR), false, 30),
        parsed.value().teamPolicy());
    assertEquals(new PackageManifest.RuleEntry("r", "1.0.0", "rules/r.json"), parsed.value().rules().get(0));

    // A manifest without a teamPolicy block gets TeamPolicy.NONE.
    assertEquals(PackageManifest.TeamPolicy.NONE,
        RuleDocuments.manifest(Fixtures.manifest("p"), "m.json").value().teamPolicy());
    // An unknown manifestFormatVersion gives UNSUPPORTED_FORMAT, while a missing packageId or
    // unreadable JSON gives PACKAGE_INVALID.
    var v2 = RuleDocuments.manifest(Fixtures.manifest("p").put("manifestFormatVersion", 2), "m.json");
    assertNull(v2.value());
    assertEquals(ErrorCode.UNSUPPORTED_FORMAT, v2.issues().get(0).code);
    var missing = RuleDocuments.manifest(Fixtures.manifest("p").without("packageId"), "m.json");
    assertEquals(ErrorCode.PACKAGE_INVALID, missing.issues().get(0).code);
    var unreadable = RuleDocuments.manifest(write("manifest.json", "{\"a\": 1,"), "manifest.json");
    assertEquals(ErrorCode.PACKAGE_INVALID, unreadable.issues().get(0).code);
  }
}
