package io.lorlato.rules.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleDocumentsTest {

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
    assertEquals(RuleGroup.GENERAL, def.group());
    assertEquals(ChangedCodePolicy.INTERSECT_CONTAINER, def.scope().changedCodePolicy());
    assertEquals(List.of("**/*.java"), def.scope().include());

    var json = RuleDocuments.rule(write("r.json", RULE_JSON), "r.json");
    assertTrue(json.ok());
    assertEquals(def.contentDigest(), json.value().contentDigest());
    assertTrue(def.contentDigest().startsWith("sha256:"));

    var noId = RuleDocuments.rule(write("bad.yaml", RULE_YAML.replace("id: perf.string-concat\n", "")), "bad.yaml");
    assertNull(noId.value());
    assertEquals(ErrorCode.INVALID_RULE, noId.issues().get(0).code);
  }
}
