/*
 * Turns JSON rule, test-suite and package-manifest documents into the immutable model records,
 * reporting load, format and schema problems as ERROR-severity ValidationReport issues. The
 * path-based entry points load through a SafeDocumentLoader (manifests under their own
 * DocumentLimits) and turn a load failure into a single issue. Rule and manifest parsing then run
 * a format-version gate, schema validation and field extraction, in that order, while test suites
 * skip the version gate. Extraction runs only after the gates pass, because it reads required
 * fields with get() and enum valueOf without further checks.
 */
package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.DocumentLimits;
import io.lorlato.rules.io.SafeDocumentLoader;
import io.lorlato.rules.schema.SchemaValidator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses rule, test-suite and manifest documents: format version check, schema validation, then
 * value extraction.
 */
public final class RuleDocuments {

  /**
   * Default-limit loader used for both rule and test-suite files; both loaders are static and
   * shared by every call.
   */
  private static final SafeDocumentLoader LOADER = new SafeDocumentLoader();
  private static final SafeDocumentLoader MANIFEST_LOADER =
      new SafeDocumentLoader(DocumentLimits.manifests());

  private RuleDocuments() {}

  /** Parse result: a value iff no errors; issues are preserved either way. */
  public record Parsed<T>(T value, List<ValidationReport.Issue> issues) {
    /**
     * Every issue built in this class is ERROR severity, and a value is only set when no issue was
     * recorded, so for results produced here ok() is true exactly when value is non-null.
     */
    public boolean ok() {
      return value != null && issues.stream().noneMatch(i -> i.severity == Severity.ERROR);
    }
  }

  /**
   * Load failures become one UNSUPPORTED_FORMAT issue carrying the loader's JSON pointer; on
   * success parsing continues in the node overload.
   */
  public static Parsed<RuleDefinition> rule(Path file, String displayName) {
    JsonNode node;
    try {
      node = LOADER.load(file);
    } catch (DocumentException e) {
      return failed(ErrorCode.UNSUPPORTED_FORMAT, displayName, e);
    }
    return rule(node, displayName);
  }

  public static Parsed<RuleDefinition> rule(JsonNode node, String displayName) {
    List<ValidationReport.Issue> issues = new ArrayList<>();
    // Refuse any textual non-1.x format version before schema validation.
    String fv = node.path("formatVersion").asText("");
    // Only a present, textual value is gated: "2.0" is refused here, "1.4" passes on, and a
    // missing or numeric formatVersion is left for the schema to judge.
    if (node.has("formatVersion")
        && node.get("formatVersion").isTextual()
        && !fv.startsWith("1.")) {
      issues.add(
          issue(
              ErrorCode.UNSUPPORTED_FORMAT,
              displayName,
              "/formatVersion",
              "rule format "
                  + fv
                  + " is not supported by this engine (supports 1.x); refusing to interpret it as"
                  + " 1.x"));
      // Returning before schema validation makes a newer-format document yield this one issue
      // instead of a cascade of schema violations.
      return new Parsed<>(null, issues);
    }
    // All violations are reported together under INVALID_RULE; extraction below runs only when
    // there were none.
    if (!schema(SchemaValidator.Kind.RULE, node, displayName, ErrorCode.INVALID_RULE, issues)) {
      return new Parsed<>(null, issues);
    }

    // These get() calls and the ones below assume the schema required each object; a missing one
    // would surface as a NullPointerException, not as an issue.
    JsonNode scope = node.get("scope");
    JsonNode det = node.get("detector");
    JsonNode msg = node.get("message");
    JsonNode tests = node.get("tests");
    JsonNode own = node.get("ownership");
    JsonNode prov = node.get("provenance");

    // Parameters keep their raw JsonNode values and document order here, though DetectorRef's
    // Map.copyOf drops that order.
    Map<String, JsonNode> params = new LinkedHashMap<>();
    if (det.has("parameters")) {
      Iterator<Map.Entry<String, JsonNode>> it = det.get("parameters").fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> e = it.next();
        params.put(e.getKey(), e.getValue());
      }
    }

    // Each locale entry must have a summary, read with get(), while explanation and suggestion
    // become null when absent.
    Map<String, RuleDefinition.LocalizedMessage> localized = new LinkedHashMap<>();
    if (node.has("messages")) {
      Iterator<Map.Entry<String, JsonNode>> it = node.get("messages").fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> e = it.next();
        JsonNode m = e.getValue();
        localized.put(
            e.getKey(),
            new RuleDefinition.LocalizedMessage(
                m.get("summary").asText(), text(m, "explanation"), text(m, "suggestion")));
      }
    }

    // Defaults applied here: group GENERAL, changedCodePolicy INTERSECT_CONTAINER, requirePositive
    // and requireNegative true, requireBoundary false. The digest is taken over the whole input
    // node, not only the extracted fields.
    RuleDefinition def =
        new RuleDefinition(
            fv,
            node.get("id").asText(),
            node.get("ruleVersion").asText(),
            node.get("title").asText(),
            text(node, "description"),
            node.get("language").asText(),
            // group: optional, defaults to GENERAL.
            node.has("group")
                ? RuleGroup.valueOf(node.get("group").asText())
                : RuleGroup.GENERAL,
            RuleStatus.valueOf(node.get("status").asText()),
            node.get("enabled").asBoolean(),
            Severity.valueOf(node.get("severity").asText()),
            ConfidenceBand.valueOf(node.get("confidence").get("band").asText()),
            node.get("confidence").get("interpretation").asText(),
            new RuleDefinition.Scope(
                strings(scope.get("include")),
                strings(scope.get("exclude")),
                strings(scope.get("javaSourceLevels")),
                // defaults to INTERSECT_CONTAINER when unspecified.
                scope.has("changedCodePolicy")
                    ? ChangedCodePolicy.valueOf(scope.get("changedCodePolicy").asText())
                    : ChangedCodePolicy.INTERSECT_CONTAINER),
            new RuleDefinition.DetectorRef(
                det.get("id").asText(),
                det.get("versionRange").asText(),
                strings(det.get("requiredCapabilities")),
                params),
            new RuleDefinition.Message(
                msg.get("summary").asText(),
                text(msg, "explanation"),
                text(msg, "suggestion"),
                msg.get("businessVerdict").asText()),
            localized,
            strings(node.get("evidence").get("required")),
            new RuleDefinition.Tests(
                tests.get("suite").asText(),
                tests.path("requirePositive").asBoolean(true),
                tests.path("requireNegative").asBoolean(true),
                tests.path("requireBoundary").asBoolean(false)),
            new RuleDefinition.Ownership(text(own, "team"), text(own, "maintainerRole")),
            new RuleDefinition.Provenance(
                prov.get("origin").asText(), text(prov, "incidentId"), text(prov, "notes")),
            displayName,
            CanonicalJson.digest(node));
    // The issue list is necessarily empty here, so a successful rule parse carries no issues.
    return new Parsed<>(def, issues);
  }

  /**
   * No format-version gate runs before schema validation, and schema failures reuse INVALID_RULE.
   */
  public static Parsed<TestSuiteDefinition> testSuite(Path file, String displayName) {
    JsonNode node;
    try {
      node = LOADER.load(file);
    } catch (DocumentException e) {
      return failed(ErrorCode.UNSUPPORTED_FORMAT, displayName, e);
    }
    List<ValidationReport.Issue> issues = new ArrayList<>();
    if (!schema(
        SchemaValidator.Kind.TEST_SUITE, node, displayName, ErrorCode.INVALID_RULE, issues)) {
      return new Parsed<>(null, issues);
    }

    // Cases are collected in document order, which gives the duplicate-id pass below its indices.
    List<TestSuiteDefinition.TestCase> cases = new ArrayList<>();
    for (JsonNode c : node.get("cases")) {
      // po stays null without projectConfig; inside it resolveBindings is tri-state, null when
      // unset, and sourceRoots becomes an empty list when absent.
      TestSuiteDefinition.ProjectOverride po = null;
      if (c.has("projectConfig")) {
        JsonNode p = c.get("projectConfig");
        po =
            new TestSuiteDefinition.ProjectOverride(
                text(p, "sourceLevel"),
                p.has("resolveBindings") ? p.get("resolveBindings").asBoolean() : null,
                text(p, "encoding"),
                strings(p.get("sourceRoots")));
      }
      Map<String, JsonNode> params = new LinkedHashMap<>();
      if (c.has("parameters")) {
        c.get("parameters").fields().forEachRemaining(e -> params.put(e.getKey(), e.getValue()));
      }
      JsonNode ex = c.get("expect");
      // Absent stays distinct from empty: relatedElementIndices, coverageIssues and notes are null
      // when missing but a list, possibly empty, when present.
      List<Integer> related = null;
      if (ex.has("relatedElementIndices")) {
        related = new ArrayList<>();
        for (JsonNode i : ex.get("relatedElementIndices")) {
          related.add(i.asInt());
        }
      }
      TestSuiteDefinition.Expectation expectation =
          new TestSuiteDefinition.Expectation(
              ex.get("execution").asText(),
              integer(ex, "findingCount"),
              integer(ex, "rawFindingCount"),
              integer(ex, "suppressedCount"),
              integer(ex, "primaryElementIndex"),
              related,
              text(ex, "businessVerdict"),
              ex.get("evidence"),
              ex.has("coverageIssues") ? strings(ex.get("coverageIssues")) : null,
              text(ex, "analysisQuality"),
              ex.has("notes") ? strings(ex.get("notes")) : null);
      // A base must have project and file; revision may be null.
      TestSuiteDefinition.Base base = null;
      if (c.has("base")) {
        JsonNode b = c.get("base");
        base = new TestSuiteDefinition.Base(b.get("project").asText(), b.get("file").asText(),
            text(b, "revision"));
      }
      cases.add(
          new TestSuiteDefinition.TestCase(
              c.get("id").asText(),
              TestSuiteDefinition.Kind.valueOf(c.get("kind").asText()),
              text(c, "description"),
              c.get("project").asText(),
              c.get("file").asText(),
              text(c, "selectMethod"),
              text(c, "selectMember"),
              po,
              params,
              expectation,
              base));
    }
    // Case-id uniqueness (authoring diagnostic).
    Map<String, Integer> seen = new LinkedHashMap<>();
    // Map.put returns the earlier index for a repeated id, so each repeat is flagged at its own
    // position: ids a, b, a give one issue at /cases/2/id.
    for (int i = 0; i < cases.size(); i++) {
      Integer prev = seen.put(cases.get(i).id(), i);
      if (prev != null) {
        issues.add(
            issue(
                ErrorCode.INVALID_RULE,
                displayName,
                "/cases/" + i + "/id",
                "duplicate case id " + cases.get(i).id()));
      }
    }
    TestSuiteDefinition suite =
        new TestSuiteDefinition(
            node.get("testFormatVersion").asText(),
            node.get("ruleId").asText(),
            node.get("ruleVersion").asText(),
            cases,
            displayName);
    // A duplicate-id issue withholds the whole suite even though every case parsed.
    return new Parsed<>(issues.isEmpty() ? suite : null, issues);
  }

  /**
   * Manifests use their own loader limits, and load failures are reported as PACKAGE_INVALID
   * rather than UNSUPPORTED_FORMAT.
   */
  public static Parsed<PackageManifest> manifest(Path file, String displayName) {
    JsonNode node;
    try {
      node = MANIFEST_LOADER.load(file);
    } catch (DocumentException e) {
      return failed(ErrorCode.PACKAGE_INVALID, displayName, e);
    }
    return manifest(node, displayName);
  }

  public static Parsed<PackageManifest> manifest(JsonNode node, String displayName) {
    List<ValidationReport.Issue> issues = new ArrayList<>();
    String fv = node.path("manifestFormatVersion").asText("");
    // Stricter than the rule gate: any non-empty text is checked, so a numeric 2 reads as "2" and
    // is refused, while a missing field reads as "" and is left to the schema.
    if (!fv.isEmpty() && !fv.startsWith("1.")) {
      issues.add(
          issue(
              ErrorCode.UNSUPPORTED_FORMAT,
              displayName,
              "/manifestFormatVersion",
              "manifest format " + fv + " is not supported"));
      return new Parsed<>(null, issues);
    }
    if (!schema(
        SchemaValidator.Kind.PACKAGE_MANIFEST, node, displayName, ErrorCode.PACKAGE_INVALID, issues)) {
      return new Parsed<>(null, issues);
    }
    List<PackageManifest.RuleEntry> rules = new ArrayList<>();
    for (JsonNode r : node.get("rules")) {
      rules.add(
          new PackageManifest.RuleEntry(
              r.get("id").asText(), r.get("version").asText(), r.get("path").asText()));
    }
    List<PackageManifest.DetectorEntry> detectors = new ArrayList<>();
    for (JsonNode d : node.get("detectors")) {
      detectors.add(
          new PackageManifest.DetectorEntry(
              d.get("id").asText(),
              d.get("version").asText(),
              d.get("source").asText(),
              text(d, "extensionDigest")));
    }
    // Without teamPolicy the shared NONE policy applies; when it is present,
    // allowProjectScopeNarrowing defaults to true, a missing protectedRules becomes empty and
    // maxSuppressionDays stays null.
    PackageManifest.TeamPolicy policy = PackageManifest.TeamPolicy.NONE;
    if (node.has("teamPolicy")) {
      JsonNode p = node.get("teamPolicy");
      Map<String, Severity> minSeverity = new LinkedHashMap<>();
      // Each floor is mapped with Severity.valueOf, so its text must match a Severity constant
      // exactly.
      if (p.has("minimumSeverity")) {
        p.get("minimumSeverity").fields().forEachRemaining(e -> minSeverity.put(e.getKey(),
            Severity.valueOf(e.getValue().asText())));
      }
      policy =
          new PackageManifest.TeamPolicy(
              strings(p.get("protectedRules")),
              minSeverity,
              p.path("allowProjectScopeNarrowing").asBoolean(true),
              integer(p, "maxSuppressionDays"));
    }
    PackageManifest m =
        new PackageManifest(
            fv,
            node.get("packageId").asText(),
            node.get("packageVersion").asText(),
            text(node, "description"),
            node.get("engineVersionRange").asText(),
            strings(node.get("ruleFormatVersions")),
            rules,
            detectors,
            policy,
            node.get("approvalRequired").asBoolean(),
            node.get("filesDigestIndex").asText(),
            text(node, "approvalRecord"),
            text(node, "signature"));
    return new Parsed<>(m, issues);
  }

  /**
   * Appends one issue per violation, carrying the violation's pointer and message, and returns
   * true only when there were none; callers use that to stop before extraction.
   */
  private static boolean schema(
      SchemaValidator.Kind kind,
      JsonNode node,
      String file,
      ErrorCode code,
      List<ValidationReport.Issue> issues) {
    List<SchemaValidator.Violation> violations =
        SchemaValidator.instance().validate(kind, node);
    for (SchemaValidator.Violation v : violations) {
      issues.add(issue(code, file, v.pointer(), v.message()));
    }
    return violations.isEmpty();
  }

  /**
   * Wraps a load failure as a valueless result holding one issue at the exception's pointer.
   */
  private static <T> Parsed<T> failed(ErrorCode code, String file, DocumentException e) {
    return new Parsed<>(
        null, List.of(issue(code, file, e.pointer(), e.getMessage())));
  }

  /**
   * Severity is fixed to ERROR, which is what Parsed.ok() tests for.
   */
  static ValidationReport.Issue issue(ErrorCode code, String file, String pointer, String message) {
    return new ValidationReport.Issue(Severity.ERROR, code, file, pointer, message);
  }

  /**
   * Null when the node is null or the field is missing or JSON null; other values go through
   * asText, so a number 5 becomes "5".
   */
  private static String text(JsonNode node, String field) {
    return node != null && node.hasNonNull(field) ? node.get(field).asText() : null;
  }

  /**
   * Same null rules as text(); present values go through Jackson's asInt coercion, so a fractional
   * number is truncated.
   */
  private static Integer integer(JsonNode node, String field) {
    return node != null && node.hasNonNull(field) ? node.get(field).asInt() : null;
  }

  /**
   * Returns a new mutable list, empty when the node is null or not an array; elements are
   * converted with asText.
   */
  private static List<String> strings(JsonNode arr) {
    List<String> out = new ArrayList<>();
    if (arr != null && arr.isArray()) {
      for (JsonNode n : arr) {
        out.add(n.asText());
      }
    }
    return out;
  }
}
