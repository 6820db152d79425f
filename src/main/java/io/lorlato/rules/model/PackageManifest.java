package io.lorlato.rules.model;

import io.lorlato.api.Severity;

import java.util.List;
import java.util.Map;

/** A rule package manifest. */
public record PackageManifest(
    String manifestFormatVersion,
    String packageId,
    String packageVersion,
    String description,
    String engineVersionRange,
    List<String> ruleFormatVersions,
    List<RuleEntry> rules,
    List<DetectorEntry> detectors,
    TeamPolicy teamPolicy,
    boolean approvalRequired,
    String filesDigestIndex,
    String approvalRecord,
    String signature) {

  public record RuleEntry(String id, String version, String path) {}

  public record DetectorEntry(String id, String version, String source, String extensionDigest) {}

  /**
   * Team constraints carried by a package.
   *
   * @param protectedRules ids of protected rules
   * @param minimumSeverity per-rule severity floors
   * @param allowProjectScopeNarrowing whether a project may narrow the rule scope
   * @param maxSuppressionDays maximum suppression lifetime in days, or {@code null}
   */
  public record TeamPolicy(
      List<String> protectedRules,
      Map<String, Severity> minimumSeverity,
      boolean allowProjectScopeNarrowing,
      Integer maxSuppressionDays) {

    /**
     * Used when a manifest has no teamPolicy: no protected rules, no severity floors, scope
     * narrowing allowed and no suppression limit.
     */
    public static final TeamPolicy NONE = new TeamPolicy(List.of(), Map.of(), true, null);

    /**
     * Stored collections are unmodifiable copies; a null list or map, or a null element, throws
     * NullPointerException.
     */
    public TeamPolicy {
      protectedRules = List.copyOf(protectedRules);
      minimumSeverity = Map.copyOf(minimumSeverity);
    }
  }

  /**
   * A null teamPolicy becomes NONE, so callers never see null there. A null list throws.
   */
  public PackageManifest {
    ruleFormatVersions = List.copyOf(ruleFormatVersions);
    rules = List.copyOf(rules);
    detectors = List.copyOf(detectors);
    teamPolicy = teamPolicy == null ? TeamPolicy.NONE : teamPolicy;
  }
}
