/*
 * Reads one rule package directory: it checks manifest.json, parses each rule file the manifest
 * lists, checks identity, format version and id uniqueness, compiles the surviving definitions
 * with their override layers, then checks detector pins against the compiler's registry. Every
 * problem goes into a single ValidationReport. Its stage moves from STAGED to PARSED,
 * SCHEMA_VALIDATED and COMPILED only while no errors exist. The static snapshot method then merges
 * several loaded packages into a RuleSnapshot. It skips failed packages and any package whose rule
 * ids are already owned.
 */
package io.lorlato.rules.runtime;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.compile.RuleOverride;
import io.lorlato.rules.compile.RuleProfiles;
import io.lorlato.rules.model.PackageManifest;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleDocuments;
import io.lorlato.rules.model.RuleGroup;
import io.lorlato.rules.spi.Detector;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Loads packages from disk: parses every document, validates structure and hands back
 * compiled rules.
 *
 * <p>Executable Java extensions are never activated from a package — they require
 * separate security approval.
 */
public final class RulePackageLoader {

  /** A package after loading. */
  public record LoadedPackage(
      Path root,
      PackageManifest manifest,
      List<CompiledRule> rules,
      List<RuleDefinition> definitions,
      ValidationReport report) {

    /**
     * Mirrors report.ok, which finish sets to true exactly when the report holds no errors.
     */
    public boolean ok() {
      return report.ok;
    }
  }

  private final RuleCompiler compiler;

  public RulePackageLoader(RuleCompiler compiler) {
    this.compiler = compiler;
  }

  /** Load a package; problems land in the report. */
  public LoadedPackage load(Path root, Map<String, List<RuleOverride>> overrides) {
    // Problems are collected here instead of stopping at the first one, so a single load reports
    // every failing rule file.
    ValidationReport report = new ValidationReport();
    var manifestFile = root.resolve("manifest.json");
    // With NOFOLLOW_LINKS, a manifest.json that is a symbolic link counts as missing.
    if (!Files.isRegularFile(manifestFile, LinkOption.NOFOLLOW_LINKS)) {
      report.error(ErrorCode.PACKAGE_INVALID, "manifest.json", null, "package has no manifest.json");
      // The stage is still null here, so finish marks the report STAGED.
      return finish(root, null, List.of(), List.of(), report);
    }
    var parsedManifest = RuleDocuments.manifest(manifestFile, "manifest.json");
    report.issues.addAll(parsedManifest.issues());
    if (!parsedManifest.ok()) {
      return finish(root, null, List.of(), List.of(), report);
    }
    PackageManifest manifest = parsedManifest.value();
    report.stage = ValidationReport.Stage.PARSED;

    // Load every rule file the manifest references.
    List<RuleDefinition> definitions = new ArrayList<>();
    // Maps each accepted rule id to the path it came from, so a duplicate message can name the
    // earlier file.
    Map<String, String> seenIds = new HashMap<>();
    for (var entry : manifest.rules()) {
      // A null result means resolveInside has already recorded why the path was refused.
      Path file = resolveInside(root, entry.path(), report);
      if (file == null) continue;
      var parsed = RuleDocuments.rule(file, entry.path());
      report.issues.addAll(parsed.issues());
      if (!parsed.ok()) continue;
      RuleDefinition def = parsed.value();
      // Identity must match the manifest.
      if (!def.id().equals(entry.id()) || !def.ruleVersion().equals(entry.version())) {
        report.error(
            ErrorCode.PACKAGE_INVALID,
            entry.path(),
            "/id",
            "manifest lists " + entry.id() + "@" + entry.version() + " but file contains "
                + def.id() + "@" + def.ruleVersion());
        continue;
      }
      if (!manifest.ruleFormatVersions().contains(def.formatVersion())) {
        report.error(
            ErrorCode.UNSUPPORTED_FORMAT,
            entry.path(),
            "/formatVersion",
            "rule format " + def.formatVersion()
                + " is not declared by the manifest " + manifest.ruleFormatVersions());
        continue;
      }
      // The first file with an id stays in definitions and later ones are rejected. Because put
      // overwrites the stored path, a third copy names the second file as the earlier one.
      String previous = seenIds.put(def.id(), entry.path());
      if (previous != null) {
        // Duplicate rule ids are a hard error, never resolved by load order.
        report.error(
            ErrorCode.PACKAGE_INVALID,
            entry.path(),
            "/id",
            "duplicate rule id " + def.id() + " (also in " + previous
                + "); load order never decides");
        continue;
      }
      definitions.add(def);
    }

    // Any error so far, manifest issues included, holds the stage at PARSED.
    report.stage =
        report.hasErrors() ? ValidationReport.Stage.PARSED : ValidationReport.Stage.SCHEMA_VALIDATED;

    // Compile every definition against the manifest baseline and the overrides.
    List<CompiledRule> compiled = new ArrayList<>();
    // Compilation runs even after earlier errors, so compiler issues are reported as well; the
    // compiled rules are then dropped when returning.
    for (RuleDefinition def : definitions) {
      RuleCompiler.Result res =
          compiler.compile(
              def,
              manifest.packageId(),
              manifest.packageVersion(),
              manifest.teamPolicy(),
              overridesFor(def, overrides));
      report.issues.addAll(res.report().issues);
      report.developmentRequests.addAll(res.report().developmentRequests);
      // A null rule means the compiler rejected the definition; its issues were already copied
      // above.
      if (res.rule() != null) compiled.add(res.rule());
    }

    // Manifest detector pins should describe a detector the engine actually provides.
    for (var detectorRef : manifest.detectors()) {
      // Built-in detectors only need a registered version whose string form equals the pinned
      // version.
      if ("BUILTIN".equals(detectorRef.source())) {
        boolean provided =
            compiler.registry().versionsOf(detectorRef.id()).stream()
                .anyMatch(d -> d.descriptor().version().toString().equals(detectorRef.version()));
        // A missing built-in version is only a warning, so it does not stop the package from
        // reaching COMPILED.
        if (!provided) {
          report.warning(
              ErrorCode.UNSUPPORTED_CAPABILITY,
              "manifest.json",
              "/detectors",
              "manifest pins " + detectorRef.id() + "@" + detectorRef.version()
                  + " but the engine provides "
                  + compiler.registry().versionsOf(detectorRef.id()).stream()
                      .map(x -> x.descriptor().version().toString())
                      .toList());
        }
      } else {
        // Executable extensions are never activated from a package: refuse if no
        // matching extension is already installed.
        Optional<Detector> installed =
            compiler.registry().versionsOf(detectorRef.id()).stream()
                .filter(
                    d ->
                        d.extensionDigest() != null
                            && d.descriptor().version().toString().equals(detectorRef.version()))
                .findFirst();
        // Only detectors with a non-null extensionDigest count as installed extensions.
        if (installed.isEmpty()) {
          report.error(
              ErrorCode.PACKAGE_UNTRUSTED,
              "manifest.json",
              "/detectors",
              "extension detector " + detectorRef.id() + "@" + detectorRef.version()
                  + " is not installed and activated; rule packages never activate Java extensions,"
                  + " which need a separate security approval");
        } else if (detectorRef.extensionDigest() != null) {
          // When a digest is pinned the active extension must match it.
          String activeDigest = installed.get().extensionDigest();
          // The comparison uses the first installed match for the pinned version.
          if (!detectorRef.extensionDigest().equals(activeDigest)) {
            report.error(
                ErrorCode.PACKAGE_UNTRUSTED,
                "manifest.json",
                "/detectors",
                "extension detector " + detectorRef.id() + " is active with JAR "
                    + activeDigest + " but the package was built for "
                    + detectorRef.extensionDigest());
          }
        }
      }
    }

    if (!report.hasErrors()) report.stage = ValidationReport.Stage.COMPILED;
    // Once any error exists, no compiled rules are returned, but the parsed definitions still are.
    return finish(root, manifest, report.hasErrors() ? List.of() : compiled, definitions,
        report);
  }

  /**
   * Shared exit for every path. It sets ok from the error state, gives a missing stage the STAGED
   * default and copies the lists into immutable ones.
   */
  private static LoadedPackage finish(
      Path root,
      PackageManifest manifest,
      List<CompiledRule> rules,
      List<RuleDefinition> defs,
      ValidationReport report) {
    report.ok = !report.hasErrors();
    if (report.stage == null) report.stage = ValidationReport.Stage.STAGED;
    return new LoadedPackage(root, manifest, List.copyOf(rules), List.copyOf(defs), report);
  }

  /** Resolve a package-relative path, refusing escapes, symlinks and missing files. */
  public static Path resolveInside(Path root, String relative, ValidationReport report) {
    // Making the root absolute and normalized lets startsWith compare path components on equal
    // terms.
    Path normalizedRoot = root.toAbsolutePath().normalize();
    Path p = normalizedRoot.resolve(relative).normalize();
    // Example: "../x" normalizes to a sibling of the root and fails startsWith. A leading slash or
    // a backslash is refused outright, even if the path would resolve inside.
    if (!p.startsWith(normalizedRoot) || relative.startsWith("/") || relative.contains("\\")) {
      report.error(ErrorCode.PACKAGE_INVALID, relative, null, "path escapes the package root");
      return null;
    }
    // Walks from the file up to, but not including, the root, so a link at any directory level is
    // refused.
    for (Path cur = p; cur != null && !cur.equals(normalizedRoot); cur = cur.getParent()) {
      if (Files.isSymbolicLink(cur)) {
        report.error(ErrorCode.PACKAGE_INVALID, relative, null, "symbolic links are not allowed in packages");
        return null;
      }
    }
    if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
      report.error(ErrorCode.PACKAGE_INVALID, relative, null, "file listed in the package does not exist");
      return null;
    }
    return p;
  }

  /**
   * The "group:" prefix keeps group entries apart from plain rule ids in the same overrides map.
   */
  public static String groupKey(RuleGroup group) {
    return "group:" + group.name();
  }

  /** Resolve the override layers that apply to one rule, profiles first. */
  static List<RuleOverride> overridesFor(
      RuleDefinition def, Map<String, List<RuleOverride>> overrides) {
    // A null map gives no layers at all, not even profile ones.
    if (overrides == null) return List.of();
    List<RuleOverride> group = overrides.getOrDefault(groupKey(def.group()), List.of());
    List<RuleOverride> own = overrides.getOrDefault(def.id(), List.of());
    // Layers are added in a fixed order: profile markers, then the rule's group, then the rule's
    // own entries.
    List<RuleOverride> all = new ArrayList<>();
    // Markers under the sentinel key "profile:" name a profile that is applied to
    // every rule before the group and rule overrides.
    for (RuleOverride marker : overrides.getOrDefault(RuleProfiles.KEY, List.of())) {
      // The marker's reason field carries the profile name that RuleProfiles expands for this
      // rule.
      all.add(RuleProfiles.forRule(marker.reason(), def));
    }
    all.addAll(group);
    all.addAll(own);
    return all;
  }

  /**
   * Compose an immutable snapshot from the loaded packages. A package that redefines an
   * already owned rule id is skipped and reported as an error in {@code conflicts}.
   */
  public static RuleSnapshot snapshot(
      List<LoadedPackage> packages,
      Map<String, String> trust,
      String configDigest,
      ValidationReport conflicts) {
    // Maps rule id to the package id that first supplied it; an earlier package in the list wins.
    Map<String, String> owner = new LinkedHashMap<>();
    List<CompiledRule> rules = new ArrayList<>();
    List<ReviewResult.PackageRef> refs = new ArrayList<>();
    PackageManifest.TeamPolicy policy = null;
    for (LoadedPackage p : packages) {
      // Packages that failed to load are left out without adding any conflict issue.
      if (!p.ok()) continue;
      boolean conflict = false;
      // Every rule is checked before any is added, so a conflicting package contributes none of
      // its rules or its package reference.
      for (CompiledRule r : p.rules()) {
        String prev = owner.get(r.id());
        if (prev != null) {
          conflicts.issues.add(
              new ValidationReport.Issue(
                  Severity.ERROR,
                  ErrorCode.PACKAGE_INVALID,
                  p.manifest().packageId(),
                  null,
                  "rule id " + r.id() + " is defined by both " + prev
                      + " and " + p.manifest().packageId() + "; choose one explicitly"));
          conflict = true;
        }
      }
      if (conflict) continue;
      for (CompiledRule r : p.rules()) {
        owner.put(r.id(), p.manifest().packageId());
        rules.add(r);
      }
      // The trust map uses the key packageId#digest for the digest and the plain packageId for the
      // trust level. When those keys are absent, "unverified" and "LOCAL_DRAFT" are used instead.
      String digest = trust.getOrDefault(p.manifest().packageId() + "#digest", "unverified");
      refs.add(
          new ReviewResult.PackageRef(
              p.manifest().packageId(),
              p.manifest().packageVersion(),
              digest,
              trust.getOrDefault(p.manifest().packageId(), "LOCAL_DRAFT")));
      // The last accepted package with protected rules or a minimum severity supplies the policy.
      // If no package has one, the null passes on and becomes TeamPolicy.NONE.
      if (!p.manifest().teamPolicy().protectedRules().isEmpty()
          || !p.manifest().teamPolicy().minimumSeverity().isEmpty()) {
        policy = p.manifest().teamPolicy();
      }
    }
    conflicts.ok = !conflicts.hasErrors();
    return new RuleSnapshot(rules, refs, configDigest, policy);
  }
}
