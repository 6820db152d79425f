/*
 * Immutable value model of one parsed rule document. The compact constructors turn every list and
 * map component into an unmodifiable copy, and List.copyOf and Map.copyOf reject null collections
 * and null elements. The copies are shallow: the JsonNode parameter values stay the caller's
 * nodes.
 */
package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;

import java.util.List;
import java.util.Map;

/** A parsed rule definition document. */
public record RuleDefinition(
    String formatVersion,
    String id,
    String ruleVersion,
    String title,
    String description,
    String language,
    RuleGroup group,
    RuleStatus status,
    boolean enabled,
    Severity severity,
    ConfidenceBand confidenceBand,
    String confidenceInterpretation,
    Scope scope,
    DetectorRef detector,
    Message message,
    Map<String, LocalizedMessage> messages,
    List<String> requiredEvidence,
    Tests tests,
    Ownership ownership,
    Provenance provenance,
    /** Display name of the source this rule was parsed from (diagnostics). */
    String sourceFile,
    /** Digest of the canonicalized rule document. */
    String contentDigest) {

  public record Scope(
      List<String> include,
      List<String> exclude,
      List<String> javaSourceLevels,
      ChangedCodePolicy changedCodePolicy) {

    /**
     * Each list must be non-null; the parser passes empty lists for absent arrays, so only a
     * direct caller passing null would hit a NullPointerException here.
     */
    public Scope {
      include = List.copyOf(include);
      exclude = List.copyOf(exclude);
      javaSourceLevels = List.copyOf(javaSourceLevels);
    }
  }

  /** Detector reference. {@code parameters} are the rule-level parameter values. */
  public record DetectorRef(
      String id,
      String versionRange,
      List<String> requiredCapabilities,
      Map<String, JsonNode> parameters) {

    /**
     * Map.copyOf makes the map unmodifiable but does not keep the insertion order of the
     * LinkedHashMap the parser builds, and the JsonNode values inside remain mutable Jackson
     * nodes.
     */
    public DetectorRef {
      requiredCapabilities = List.copyOf(requiredCapabilities);
      parameters = Map.copyOf(parameters);
    }
  }

  /** Structured finding message fields. */
  public record Message(
      String summary, String explanation, String suggestion, String businessVerdict) {}

  /**
   * Per-locale override of the message text; explanation and suggestion are null when the document
   * omits them.
   */
  public record LocalizedMessage(String summary, String explanation, String suggestion) {}

  public record Tests(
      String suite, boolean requirePositive, boolean requireNegative, boolean requireBoundary) {}

  public record Ownership(String team, String maintainerRole) {}

  public record Provenance(String origin, String incidentId, String notes) {}

  /**
   * Only group gets a default; a null messages map or requiredEvidence list throws
   * NullPointerException instead of becoming empty.
   */
  public RuleDefinition {
    group = group == null ? RuleGroup.GENERAL : group;
    messages = Map.copyOf(messages);
    requiredEvidence = List.copyOf(requiredEvidence);
  }
}
