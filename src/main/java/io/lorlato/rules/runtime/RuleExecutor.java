package io.lorlato.rules.runtime;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.BusinessVerdict;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Coverage;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.FindingMessage;
import io.lorlato.api.Location;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.model.ChangedCodePolicy;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFailureException;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.FindingSink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the compiled rules of a snapshot against one file and collects findings,
 * coverage issues and per-rule run outcomes.
 */
public final class RuleExecutor {

    /** Consecutive failures after which a rule is opened for the current review. */
    public static final int CIRCUIT_BREAKER_THRESHOLD = 3;

    /** Per-file review context. */
    public record Context(ReviewMode mode, String locale, String sourceLevel,
                          Set<String> onlyRules, long ruleBudgetMs) {
        public Context {
            onlyRules = onlyRules == null ? Set.of() : Set.copyOf(onlyRules);
        }
    }

    /** Outcome of running (or not running) one rule. */
    public enum RunStatus {
        EXECUTED, PARTIAL, NOT_APPLICABLE, SKIPPED_DISABLED, SKIPPED_MODE,
        SKIPPED_FILTER, FAILED, TIMEOUT, CIRCUIT_OPEN
    }

    public record RuleRun(String ruleId, String ruleVersion, RunStatus status, String detail,
                          long durationNanos) {
        /** {@code PARTIAL} counts as executed. */
        public boolean countsAsExecuted() {
            return status == RunStatus.EXECUTED || status == RunStatus.PARTIAL;
        }

        /** {@code true} for outcomes that reduce the file's coverage. */
        public boolean reducesCoverage() {
            return status == RunStatus.PARTIAL || status == RunStatus.FAILED
                    || status == RunStatus.TIMEOUT || status == RunStatus.CIRCUIT_OPEN;
        }
    }

    public record FileOutcome(String path, List<Finding> findings,
                              List<Coverage.CoverageIssue> issues, List<RuleRun> runs,
                              List<Coverage.CoverageIssue> notes) {}

    /** Per-review rule health (circuit breaker state). */
    public static final class Health {
        private final Map<String, AtomicInteger> consecutiveFailures = new ConcurrentHashMap<>();

        boolean isOpen(String ruleId) {
            AtomicInteger n = consecutiveFailures.get(ruleId);
            return n != null && n.get() >= CIRCUIT_BREAKER_THRESHOLD;
        }

        void failure(String ruleId) {
            consecutiveFailures.computeIfAbsent(ruleId, k -> new AtomicInteger()).incrementAndGet();
        }

        void success(String ruleId) {
            AtomicInteger n = consecutiveFailures.get(ruleId);
            if (n != null) n.set(0);
        }
    }

    /**
     * Executes the rule set against one file. A rule's exception, a budget timeout, or
     * invalid output is contained to that rule for that file.
     *
     * @param baseFacts    the base side of the file, or {@code null} when there is none
     * @param changed      changed lines for incremental mode, or {@code null}
     * @param extras       typed values detectors can look up via {@code extra(...)}
     */
    public FileOutcome execute(RuleSnapshot snapshot, JavaFileFacts facts, JavaFileFacts baseFacts,
                               ChangedLines changed, Context ctx, Health health, CancelToken cancel) {
        return execute(snapshot, facts, baseFacts, changed, ctx, health, cancel, Map.of());
    }

    public FileOutcome execute(RuleSnapshot snapshot, JavaFileFacts facts, JavaFileFacts baseFacts,
                               ChangedLines changed, Context ctx, Health health, CancelToken cancel,
                               Map<Class<?>, Object> extras) {
        List<Finding> findings = new ArrayList<>();
        List<Coverage.CoverageIssue> issues = new ArrayList<>();
        List<RuleRun> runs = new ArrayList<>();
        List<Coverage.CoverageIssue> notes = new ArrayList<>();
        String path = facts.path();
        boolean incremental = changed != null && !changed.isAll();

        for (CompiledRule rule : snapshot.rules()) {
            if (!ctx.onlyRules().isEmpty() && !ctx.onlyRules().contains(rule.id())) {
                continue; // filtered out entirely — not an outcome
            }
            if (!rule.enabled()) {
                runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.SKIPPED_DISABLED, null, 0));
                continue;
            }
            if (!rule.appliesTo(path, ctx.sourceLevel())) {
                runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.NOT_APPLICABLE, null, 0));
                continue;
            }
            DetectorDescriptor desc = rule.detector().descriptor();
            if (desc.inputKind() == DetectorDescriptor.InputKind.SNAPSHOT_PAIR) {
                if (ctx.mode() == ReviewMode.SINGLE) {
                    runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.SKIPPED_MODE,
                            "requires a comparison mode", 0));
                    issues.add(new Coverage.CoverageIssue("RULE_REQUIRES_COMPARISON", rule.id(), path,
                            rule.id() + " compares two snapshots and was not executed in a single-snapshot review", 1));
                    continue;
                }
                if (baseFacts == null) {
                    runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.NOT_APPLICABLE,
                            "file has no base side", 0));
                    continue;
                }
            }
            if (incremental && changed.isEmpty()) {
                runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.NOT_APPLICABLE, "file unchanged", 0));
                continue;
            }
            if (cancel.shouldStop()) {
                runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.TIMEOUT,
                        "review budget or cancellation", 0));
                continue;
            }
            if (health.isOpen(rule.id())) {
                runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.CIRCUIT_OPEN,
                        "rule failed repeatedly in this review", 0));
                issues.add(new Coverage.CoverageIssue("RULE_CIRCUIT_OPEN", rule.id(), path,
                        "skipped after " + CIRCUIT_BREAKER_THRESHOLD + " consecutive failures", 1));
                continue;
            }
            if (facts.quality() == AnalysisQuality.UNAVAILABLE) {
                runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.FAILED, "no analysable facts", 0));
                continue;
            }

            runRule(rule, facts, baseFacts, changed, incremental, ctx, health, cancel, findings, issues,
                    runs, notes, extras);
        }
        return new FileOutcome(path, findings, issues, runs, notes);
    }

    private void runRule(CompiledRule rule, JavaFileFacts facts, JavaFileFacts baseFacts,
                         ChangedLines changed, boolean incremental, Context ctx, Health health,
                         CancelToken cancel, List<Finding> findings,
                         List<Coverage.CoverageIssue> issues, List<RuleRun> runs,
                         List<Coverage.CoverageIssue> notes, Map<Class<?>, Object> extras) {
        String path = facts.path();
        List<DetectorFinding> raw = new ArrayList<>();
        Map<String, Coverage.CoverageIssue> limitations = new LinkedHashMap<>();

        FindingSink sink = new FindingSink() {
            @Override public void finding(DetectorFinding f) { raw.add(f); }
            @Override public void limitation(String code, String detail, SourceRange where) {
                limitations.computeIfAbsent(code + "\u0000" + detail,
                        k -> new Coverage.CoverageIssue(code, rule.id(), path, detail, 0)).count++;
            }
            @Override public void note(String code, String detail, SourceRange where) {
                notes.add(new Coverage.CoverageIssue(code, rule.id(), path, detail, 1));
            }
        };

        DetectorInput input = new DetectorInput() {
            @Override public JavaFileFacts facts() { return facts; }
            @Override public Optional<JavaFileFacts> baseFacts() { return Optional.ofNullable(baseFacts); }
            @Override public ReviewMode mode() { return ctx.mode(); }
            @Override public String sourceLevel() { return ctx.sourceLevel(); }
            @Override public <T> Optional<T> extra(Class<T> type) {
                Object v = extras.get(type);
                return type.isInstance(v) ? Optional.of(type.cast(v)) : Optional.empty();
            }
        };

        CancelToken ruleToken = cancel.withBudget(ctx.ruleBudgetMs());
        long start = System.nanoTime();
        try {
            rule.detector().analyze(input, rule.parameters(), sink, ruleToken);
        } catch (DetectorFailureException e) {
            health.failure(rule.id());
            runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.FAILED,
                    e.code() + ": " + e.getMessage(), System.nanoTime() - start));
            issues.add(new Coverage.CoverageIssue(e.code(), rule.id(), path, e.getMessage(), 1));
            return;
        } catch (RuntimeException | StackOverflowError e) {
            health.failure(rule.id());
            runs.add(new RuleRun(rule.id(), rule.version(), RunStatus.FAILED,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), System.nanoTime() - start));
            issues.add(new Coverage.CoverageIssue("RULE_FAILED", rule.id(), path,
                    e.getClass().getSimpleName(), 1));
            return;
        }
        long elapsed = System.nanoTime() - start;
        boolean timedOut = ruleToken.isExpired() && !cancel.isCancelled();
        if (timedOut) {
            // Results produced before the cutoff are retained, but the limitation is
            // recorded and the rule counts against its circuit breaker.
            health.failure(rule.id());
            issues.add(new Coverage.CoverageIssue("RULE_BUDGET_EXCEEDED", rule.id(), path,
                    "rule exceeded its budget of " + ctx.ruleBudgetMs()
                            + " ms; results for this file are incomplete", 1));
        } else {
            health.success(rule.id());
        }
        issues.addAll(limitations.values());

        // Gate and convert each detector finding.
        Set<String> produced = rule.detector().descriptor().producedFields();
        for (DetectorFinding df : raw) {
            // Incremental policy: skip findings whose container lies outside the changed lines.
            if (incremental && rule.changedCodePolicy() == ChangedCodePolicy.INTERSECT_CONTAINER
                    && df.containerRange() != null && !changed.intersects(df.containerRange())) {
                continue;
            }
            List<String> undeclared = df.evidence().keySet().stream()
                    .filter(k -> !produced.contains(k)).toList();
            List<String> missing = rule.requiredEvidence().stream()
                    .filter(k -> !df.evidence().containsKey(k)).toList();
            if (!undeclared.isEmpty() || !missing.isEmpty()) {
                // A finding never enters the result with incomplete evidence.
                issues.add(new Coverage.CoverageIssue("EVIDENCE_INCOMPLETE", rule.id(), path,
                        "finding dropped: missing " + missing + ", undeclared " + undeclared, 1));
                continue;
            }
            findings.add(toFinding(rule, facts, df, ctx.locale()));
        }

        RunStatus status = timedOut ? RunStatus.TIMEOUT
                : (limitations.isEmpty() ? RunStatus.EXECUTED : RunStatus.PARTIAL);
        runs.add(new RuleRun(rule.id(), rule.version(), status, null, elapsed));
    }

    /** Converts a detector finding; the rule's confidence is capped by the analysis quality. */
    static Finding toFinding(CompiledRule rule, JavaFileFacts facts, DetectorFinding df, String locale) {
        Finding f = new Finding();
        f.ruleId = rule.id();
        f.ruleVersion = rule.version();
        f.detectorId = rule.detector().descriptor().id();
        f.detectorVersion = rule.detector().descriptor().version().toString();
        f.title = rule.definition().title();
        f.severity = rule.severity();
        ConfidenceBand band = rule.definition().confidenceBand();
        if (df.quality() == AnalysisQuality.SYNTAX_ONLY) {
            band = ConfidenceBand.LOW;
        } else if (df.quality() == AnalysisQuality.RECOVERED) {
            band = ConfidenceBand.min(band, ConfidenceBand.MEDIUM);
        }
        f.confidenceBand = band;
        f.reviewPriority = band;
        f.businessVerdict = BusinessVerdict.UNDETERMINED;
        f.path = facts.path();
        f.containerSignature = df.containerSignature();
        f.primaryElementIndex = df.primaryElementIndex();
        f.relatedElementIndices = new ArrayList<>(df.relatedElementIndices());
        f.primaryLocation = new Location(facts.path(), df.primaryRange(),
                df.primaryElementIndex(), "PRIMARY", "CURRENT", null);
        f.relatedLocations = new ArrayList<>(df.relatedLocations());
        f.containerRange = df.containerRange();
        f.evidence = new LinkedHashMap<>(df.evidence());
        f.analysisQuality = df.quality();
        f.snapshotContentHash = facts.source().contentHash();
        f.fingerprint = Fingerprints.of(rule.id(), facts.path(), df.anchor());
        f.packageId = rule.packageId();
        f.packageVersion = rule.packageVersion();
        f.message = message(rule, f, locale);
        f.suggestedAction = f.message.suggestion;
        EvidenceSource src = new EvidenceSource();
        src.ruleId = rule.id();
        src.ruleVersion = rule.version();
        src.detectorId = f.detectorId;
        src.detectorVersion = f.detectorVersion;
        src.kind = df.evidenceKind();
        src.confidenceBand = band;
        src.summary = f.message.summary;
        f.evidenceSources.add(src);
        return f;
    }

    /**
     * Renders the summary, explanation and suggestion of a finding from the rule's
     * templates, with the evidence plus a few finding attributes as values.
     */
    public static FindingMessage message(CompiledRule rule, Finding f, String locale) {
        Map<String, Object> values = new LinkedHashMap<>(f.evidence);
        values.put("ruleId", rule.id());
        values.put("ruleVersion", rule.version());
        values.put("path", f.path);
        values.put("containerSignature", f.containerSignature);
        values.put("memberName", memberName(f.containerSignature));
        CompiledRule.Templates t = rule.templatesFor(locale);
        String effectiveLocale = locale == null || locale.isEmpty() ? "zh" : locale;
        String summary = t.summary().render(values, effectiveLocale);
        String explanation = t.explanation() == null ? null : t.explanation().render(values, effectiveLocale);
        String suggestion = t.suggestion() == null ? null : t.suggestion().render(values, effectiveLocale);
        return new FindingMessage(summary, explanation, suggestion);
    }

    /** Best-effort member name from a member container signature for {@code {memberName}}. */
    static String memberName(String signature) {
        if (signature == null) return null;
        int hash = signature.indexOf('#');
        String s = hash >= 0 ? signature.substring(hash + 1) : signature;
        int paren = s.indexOf('(');
        return paren >= 0 ? s.substring(0, paren) : s;
    }

}
