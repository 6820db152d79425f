/*
 * Holds the compiled rules, package references, config digest and team policy, copied into
 * immutable lists. It computes a SHA-256 content digest once, in the constructor. The digest
 * covers the packages, each rule's effective settings and the config digest, but not createdAt.
 * Two snapshots built from the same inputs in the same order therefore share a digest. info()
 * exports the same data as a RuleSetInfo, flagging fields changed by non-package layers.
 */
package io.lorlato.rules.runtime;

import io.lorlato.api.ReviewResult;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.io.CanonicalJson;
import io.lorlato.rules.model.PackageManifest;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** One immutable runtime configuration. */
public final class RuleSnapshot {

  private final List<CompiledRule> rules;
  private final List<ReviewResult.PackageRef> packages;
  private final String configDigest;
  private final String digest;
  /** When this snapshot was assembled. */
  private final Instant createdAt;
  private final PackageManifest.TeamPolicy teamPolicy;

  public RuleSnapshot(
      List<CompiledRule> rules,
      List<ReviewResult.PackageRef> packages,
      String configDigest,
      PackageManifest.TeamPolicy teamPolicy) {
    this.rules = List.copyOf(rules);
    this.packages = List.copyOf(packages);
    // The "none" default also feeds the digest, so a missing config digest still hashes
    // deterministically.
    this.configDigest = configDigest == null ? "none" : configDigest;
    this.teamPolicy =
        teamPolicy == null ? PackageManifest.TeamPolicy.NONE : teamPolicy;
    this.createdAt = Instant.now();
    // List order is part of the hashed text, so the same rules in a different order give a
    // different digest.
    StringBuilder sb = new StringBuilder();
    for (ReviewResult.PackageRef p : this.packages) {
      sb.append(p.packageId).append('@').append(p.packageVersion).append('=').append(p.manifestDigest).append('\n');
    }
    for (CompiledRule r : this.rules) {
      // Each rule line joins id@version, enabled, severity, parameters and both glob lists with
      // colons, so changing any of these changes the digest.
      sb.append(r.id()).append('@').append(r.version()).append(':').append(r.enabled())
          .append(':').append(r.severity()).append(':').append(r.parameters())
          .append(':').append(r.scope().includeGlobs()).append(r.scope().excludeGlobs()).append('\n');
    }
    sb.append(this.configDigest);
    this.digest = "sha256:" + CanonicalJson.sha256Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  public static RuleSnapshot empty() {
    return new RuleSnapshot(List.of(), List.of(), null, null);
  }

  public List<CompiledRule> rules() {
    return rules;
  }

  /**
   * Linear scan that returns the first rule with the id.
   */
  public Optional<CompiledRule> rule(String id) {
    return rules.stream().filter(r -> r.id().equals(id)).findFirst();
  }

  public List<ReviewResult.PackageRef> packages() {
    return packages;
  }

  public String digest() {
    return digest;
  }

  public String configDigest() {
    return configDigest;
  }

  /** When this snapshot was assembled. */
  public Instant createdAt() {
    return createdAt;
  }

  public PackageManifest.TeamPolicy teamPolicy() {
    return teamPolicy;
  }

  public ReviewResult.RuleSetInfo info() {
    ReviewResult.RuleSetInfo info = new ReviewResult.RuleSetInfo();
    info.packages = new ArrayList<>(packages);
    info.snapshotDigest = digest;
    info.configDigest = configDigest;
    for (CompiledRule r : rules) {
      ReviewResult.RuleRef ref =
          new ReviewResult.RuleRef(r.id(), r.version(), r.packageId(), r.severity(), r.enabled());
      // The TreeMap keeps the changed fields sorted by name, which gives a stable output order.
      Map<String, String> changed = new TreeMap<>();
      r.valueSources()
          .forEach(
              (field, layer) -> {
                // Only fields whose value came from a layer other than "package" are reported.
                if (!"package".equals(layer)) changed.put(field, layer);
              });
      // Null rather than an empty map when no layer changed anything.
      ref.changedBy = changed.isEmpty() ? null : changed;
      info.rules.add(ref);
    }
    return info;
  }
}
