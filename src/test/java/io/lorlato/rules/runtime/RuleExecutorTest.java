/*
 * Tests RuleExecutor by compiling rule definitions against a scriptable TestDetector, running them
 * over fixture facts for "A.java", and checking the per-rule run statuses, findings, issues and
 * notes it returns. Each test sets detector.analysis to control what the detector reports to its
 * sink. The context, health, cancel token, base facts and changed lines are fields passed into
 * every run call, so a test reassigns them between runs to change mode, scope or budget. Health is
 * one object kept across runs within a test, which lets repeated failures and timeouts of a rule
 * build up toward its circuit breaker.
 */
package io.lorlato.rules.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.Fixtures;
import io.lorlato.rules.Fixtures.TestDetector;
import io.lorlato.rules.catalog.Capabilities;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.compile.CompiledRule;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFailureException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleExecutorTest {

    /**
     * Shared by every compiled rule; tests set its analysis lambda, and sometimes its input kind,
     * before running.
     */
    final TestDetector detector = new TestDetector();
    final JavaFileFacts facts = Fixtures.facts("A.java", AnalysisQuality.FULL);
    /**
     * Arguments are review mode, message locale, Java source level, a set of rule ids and a
     * per-rule budget. With an empty id set every rule in the snapshot runs. With a non-empty set,
     * rules not named get no run entry at all. With a budget of 0, no test here expects a per-rule
     * timeout.
     */
    RuleExecutor.Context ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", "17", Set.of(), 0);
    /**
     * Kept for the whole test, so failure and timeout counts carry over from one run call to the
     * next.
     */
    RuleExecutor.Health health = new RuleExecutor.Health();
    CancelToken cancel = new CancelToken();
    /**
     * Stays null unless a test assigns it; only pair detectors in comparison mode need it.
     */
    JavaFileFacts base;
    /**
     * Stays null unless a test assigns it; with null, every finding in these tests is kept.
     */
    ChangedLines changed;

    /**
     * Compiles each definition under package "p" version "1.0.0", using a registry that holds only
     * the test detector and core capabilities, and wraps the results in a snapshot.
     */
    RuleSnapshot snapshot(ObjectNode... rules) {
        RuleCompiler compiler = new RuleCompiler(new DetectorRegistry(List.of(detector), Capabilities.core()));
        List<CompiledRule> compiled = new ArrayList<>();
        for (ObjectNode r : rules) {
            compiled.add(compiler.compile(Fixtures.def(r), "p", "1.0.0", null, List.of()).rule());
        }
        return new RuleSnapshot(compiled, List.of(), null, null);
    }

    RuleExecutor.FileOutcome run(RuleSnapshot snapshot, JavaFileFacts file) {
        // A new executor is built for each call, but the health object passed in is the same one
        // every time; the circuit breaker tests rely on that.
        return new RuleExecutor().execute(snapshot, file, base, changed, ctx, health, cancel);
    }

    /** "ruleId:STATUS" of each run. */
    static List<String> runs(RuleExecutor.FileOutcome outcome) {
        return outcome.runs().stream().map(r -> r.ruleId() + ":" + r.status()).toList();
    }

    /**
     * Renders each issue as code, "x" and count, for example "NO_BINDINGSx2" when two limitations
     * share a code.
     */
    static List<String> issues(RuleExecutor.FileOutcome outcome) {
        return outcome.issues().stream().map(i -> i.code + "x" + i.count).toList();
    }

    @Test
    void reviewsAFileWithALoadedPackage(@TempDir Path dir) throws Exception {
        // The detector copies the rule's "limit" parameter into the finding's count, so the
        // summary "run: 3" shows that the limit of 3 loaded from disk reached the detector and was
        // put into the message.
        detector.analysis = (input, parameters, sink, token) -> sink.finding(Fixtures.finding(4, 4,
                Map.of("count", parameters.asMap().get("limit")), AnalysisQuality.FULL));
        // Adds the test detector to the builtin registry so that the packaged rule can find its
        // detector.
        RulePackageLoader loader = new RulePackageLoader(new RuleCompiler(
                DetectorRegistry.loadBuiltin().with(List.of(detector))));
        var loaded = loader.load(Fixtures.writePackage(dir, Fixtures.manifest("p", "r"), Fixtures.rule("r")), Map.of());
        RuleSnapshot s = RulePackageLoader.snapshot(List.of(loaded), Map.of(), null, new ValidationReport());
        RuleExecutor.FileOutcome outcome = run(s, facts);
        assertEquals(List.of("r:EXECUTED"), runs(outcome));
        assertEquals("run: 3", outcome.findings().get(0).message.summary);
        assertEquals("p", outcome.findings().get(0).packageId);
    }

    @Test
    void findingCarriesLocalizedMessageFingerprintAndCappedConfidence() {
        ObjectNode rule = Fixtures.rule("r");
        rule.withObject("message").put("explanation", "{ruleId} in {path}");
        rule.putObject("messages").putObject("en").put("summary", "{memberName} has {count}");
        // The three findings differ only in analysis quality: FULL, RECOVERED and SYNTAX_ONLY are
        // capped to HIGH, MEDIUM and LOW confidence, as checked at the end. The "en" template
        // replaces the summary, "{memberName}" becomes "run", and the list count [1, 2] is
        // rendered as "1, 2".
        detector.analysis = (input, parameters, sink, token) -> {
            sink.finding(Fixtures.finding(1, 3, Map.of("count", 2), AnalysisQuality.FULL));
            sink.finding(Fixtures.finding(5, 5, Map.of("count", List.of(1, 2)), AnalysisQuality.RECOVERED));
            sink.finding(Fixtures.finding(7, 7, Map.of("count", 0), AnalysisQuality.SYNTAX_ONLY));
        };
        RuleExecutor.FileOutcome outcome = run(snapshot(rule), facts);
        assertEquals(List.of("r:EXECUTED"), runs(outcome));
        Finding f = outcome.findings().get(0);
        assertEquals("run has 2", f.message.summary);
        assertEquals("r in A.java", f.message.explanation);
        assertEquals(Fixtures.finding(0, 0, Map.of(), null).containerSignature(), f.containerSignature);
        // The fingerprint is derived from the rule id, the file path and the finding's anchor, not
        // from its line range.
        assertEquals(Fingerprints.of("r", "A.java", "anchor-1"), f.fingerprint);
        assertEquals("107310d1668e0941284e7595573d77788d10959a91d6eb1a53c03b4faba0bc97", f.snapshotContentHash);
        assertEquals(new SourceRange(1, 3), f.primaryLocation.range());
        assertEquals("1.0.0", f.detectorVersion);
        assertEquals("run has 2", f.evidenceSources.get(0).summary);
        assertEquals("run has 1, 2", outcome.findings().get(1).message.summary);
        assertEquals(List.of(ConfidenceBand.HIGH, ConfidenceBand.MEDIUM, ConfidenceBand.LOW),
                outcome.findings().stream().map(x -> x.confidenceBand).toList());
    }

    @Test
    void findingsWithIncompleteEvidenceAreDropped() {
        // The first finding carries an extra key ("secret") that the rule does not declare; the
        // second lacks the declared key "count". Each is dropped and reported as its own
        // EVIDENCE_INCOMPLETE issue, with a detail that names the offending keys.
        detector.analysis = (input, parameters, sink, token) -> {
            sink.finding(Fixtures.finding(1, 1, Map.of("count", 1, "secret", 2), AnalysisQuality.FULL));
            sink.finding(Fixtures.finding(2, 2, Map.of("name", "x"), AnalysisQuality.FULL));
        };
        RuleExecutor.FileOutcome outcome = run(snapshot(Fixtures.rule("r")), facts);
        assertEquals(List.of(), outcome.findings());
        assertEquals(List.of("EVIDENCE_INCOMPLETEx1", "EVIDENCE_INCOMPLETEx1"), issues(outcome));
        assertTrue(outcome.issues().get(0).detail.contains("undeclared [secret]"));
        assertTrue(outcome.issues().get(1).detail.contains("missing [count]"));
    }

    @Test
    void rulesThatDoNotApplyAreSkipped() {
        ObjectNode scoped = Fixtures.rule("scoped");
        scoped.withObject("scope").putArray("include").add("src/**");
        ObjectNode java8 = Fixtures.rule("java8");
        java8.withObject("scope").putArray("javaSourceLevels").add("1.8");
        // "filtered" is left out of the context's id set below, so it gets no run entry at all,
        // while every rule that is named is reported.
        RuleSnapshot s = snapshot(Fixtures.rule("on"), Fixtures.rule("off").put("enabled", false),
                Fixtures.rule("retired").put("status", "RETIRED"), scoped, Fixtures.rule("xml").put("language", "xml"),
                java8, Fixtures.rule("filtered"));
        ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", "17", Set.of("on", "off", "retired", "scoped", "xml",
                "java8"), 0);
        assertEquals(List.of("on:EXECUTED", "off:SKIPPED_DISABLED", "retired:SKIPPED_DISABLED",
                "scoped:NOT_APPLICABLE", "xml:NOT_APPLICABLE", "java8:NOT_APPLICABLE"), runs(run(s, facts)));
        // Source level " 8" matches the declared "1.8", so leading blanks and the "1." prefix do
        // not prevent the match.
        ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", " 8", Set.of("java8"), 0);
        assertEquals(List.of("java8:EXECUTED"), runs(run(s, facts)));
        // With no source level and facts of UNAVAILABLE quality, the rule is reported as FAILED
        // instead of being skipped.
        ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", null, Set.of(), 0);
        assertEquals(List.of("on:FAILED"), runs(run(snapshot(Fixtures.rule("on")),
                Fixtures.facts("A.java", AnalysisQuality.UNAVAILABLE))));
    }

    @Test
    void pairDetectorsRunOnlyInComparisonWithABase() {
        // A SNAPSHOT_PAIR detector needs base facts. In SINGLE mode it is SKIPPED_MODE and raises
        // RULE_REQUIRES_COMPARISON. In COMPARISON mode with no base it is NOT_APPLICABLE. Once a
        // base is set it runs and receives exactly that base.
        detector.kind = DetectorDescriptor.InputKind.SNAPSHOT_PAIR;
        List<JavaFileFacts> seenBase = new ArrayList<>();
        detector.analysis = (input, parameters, sink, token) -> seenBase.add(input.baseFacts().orElseThrow());
        RuleSnapshot s = snapshot(Fixtures.rule("r"));
        RuleExecutor.FileOutcome single = run(s, facts);
        assertEquals(List.of("r:SKIPPED_MODE"), runs(single));
        assertEquals(List.of("RULE_REQUIRES_COMPARISONx1"), issues(single));
        ctx = new RuleExecutor.Context(ReviewMode.COMPARISON, "en", "17", Set.of(), 0);
        assertEquals(List.of("r:NOT_APPLICABLE"), runs(run(s, facts)));
        base = Fixtures.facts("A.java", AnalysisQuality.FULL);
        assertEquals(List.of("r:EXECUTED"), runs(run(s, facts)));
        assertEquals(List.of(base), seenBase);
    }

    @Test
    void incrementalReviewKeepsFindingsByPolicy() {
        detector.analysis = (input, parameters, sink, token) ->
                sink.finding(Fixtures.finding(1, 3, Map.of("count", 1), AnalysisQuality.FULL));
        ObjectNode whole = Fixtures.rule("whole");
        whole.withObject("scope").put("changedCodePolicy", "WHOLE_FILE");
        RuleSnapshot s = snapshot(Fixtures.rule("container"), whole);
        changed = ChangedLines.of(List.of(new SourceRange(5, 6)));
        assertEquals(List.of("whole"), run(s, facts).findings().stream().map(f -> f.ruleId).toList());
        changed = ChangedLines.of(List.of(new SourceRange(3, 4)));
        assertEquals(2, run(s, facts).findings().size());
        changed = ChangedLines.all();
        assertEquals(2, run(s, facts).findings().size());
        // An empty list of changed ranges means the file is unchanged, so no rule runs, whatever
        // its policy; ChangedLines.all() instead keeps every finding.
        changed = ChangedLines.of(List.of());
        RuleExecutor.FileOutcome unchanged = run(s, facts);
        assertEquals(List.of("container:NOT_APPLICABLE", "whole:NOT_APPLICABLE"), runs(unchanged));
        assertEquals("file unchanged", unchanged.runs().get(0).detail());
    }

    @Test
    void limitationsMakeTheRunPartial() {
        // Two NO_BINDINGS limitations, one with a range and one without, are merged into a single
        // issue with count 2. The note goes to notes, not issues. Any limitation makes the run
        // PARTIAL, which still counts as executed but reduces coverage.
        detector.analysis = (input, parameters, sink, token) -> {
            sink.limitation("NO_BINDINGS", "unresolved", null);
            sink.limitation("NO_BINDINGS", "unresolved", new SourceRange(2, 2));
            sink.limitation("TOO_DEEP", "depth", null);
            sink.note("INFO", "detail", null);
        };
        RuleExecutor.FileOutcome outcome = run(snapshot(Fixtures.rule("r")), facts);
        assertEquals(List.of("r:PARTIAL"), runs(outcome));
        assertTrue(outcome.runs().get(0).reducesCoverage() && outcome.runs().get(0).countsAsExecuted());
        assertEquals(List.of("NO_BINDINGSx2", "TOO_DEEPx1"), issues(outcome));
        assertEquals("INFO", outcome.notes().get(0).code);
    }

    @Test
    void failuresAreContainedAndOpenTheCircuitAfterThree() {
        // Held in an array so that the lambda can read a failure the test swaps between runs.
        RuntimeException[] failure = {new DetectorFailureException("PARSE_ERROR", "bad input")};
        detector.analysis = (input, parameters, sink, token) -> {
            if (failure[0] != null) {
                throw failure[0];
            }
        };
        RuleSnapshot s = snapshot(Fixtures.rule("r"));
        RuleExecutor.FileOutcome first = run(s, facts);
        assertEquals(List.of("r:FAILED"), runs(first));
        // A DetectorFailureException is reported as "code: message"; any other runtime exception
        // becomes a RULE_FAILED issue.
        assertEquals("PARSE_ERROR: bad input", first.runs().get(0).detail());
        failure[0] = new IllegalStateException("boom");
        assertEquals(List.of("RULE_FAILEDx1"), issues(run(s, facts)));
        // The successful run here resets the failure streak. The loop then needs the full
        // threshold of consecutive failures, each still reported as FAILED, before the next run is
        // CIRCUIT_OPEN.
        failure[0] = null;
        assertEquals(List.of("r:EXECUTED"), runs(run(s, facts)));
        failure[0] = new IllegalStateException("boom");
        for (int i = 0; i < RuleExecutor.CIRCUIT_BREAKER_THRESHOLD; i++) {
            assertEquals(List.of("r:FAILED"), runs(run(s, facts)));
        }
        RuleExecutor.FileOutcome open = run(s, facts);
        assertEquals(List.of("r:CIRCUIT_OPEN"), runs(open));
        assertEquals(List.of("RULE_CIRCUIT_OPENx1"), issues(open));
    }

    @Test
    void budgetOverrunTimesOutAndCancellationStops() {
        // The finding is sent before the 30 ms sleep, so it survives the timeout. With a 5 ms
        // budget the run is TIMEOUT with RULE_BUDGET_EXCEEDED, and the finding is still kept.
        detector.analysis = (input, parameters, sink, token) -> {
            sink.finding(Fixtures.finding(1, 1, Map.of("count", 1), AnalysisQuality.FULL));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", "17", Set.of(), 5);
        RuleExecutor.FileOutcome late = run(snapshot(Fixtures.rule("r")), facts);
        assertEquals(List.of("r:TIMEOUT"), runs(late));
        assertEquals(List.of("RULE_BUDGET_EXCEEDEDx1"), issues(late));
        assertEquals(1, late.findings().size());
        // Two more timeouts of rule "r", each from a freshly compiled snapshot, open its circuit,
        // so timeouts count toward the breaker and the count carries across snapshots.
        run(snapshot(Fixtures.rule("r")), facts);
        run(snapshot(Fixtures.rule("r")), facts);
        assertEquals(List.of("r:CIRCUIT_OPEN"), runs(run(snapshot(Fixtures.rule("r")), facts)));
        ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", "17", Set.of(), 0);
        // This time the budget sits on the cancel token rather than on the context, and a new rule
        // id "s" is used because the circuit for "r" is open.
        cancel = new CancelToken().withBudget(5);
        assertEquals(List.of("s:TIMEOUT"), runs(run(snapshot(Fixtures.rule("s")), facts)));
        cancel = new CancelToken();

        List<Boolean> stopped = new ArrayList<>();
        // Rule "a" cancels the review while it runs and sees shouldStop() become true at once. It
        // still ends EXECUTED. Rule "b" is never invoked, since stopped has one entry, and is
        // reported as TIMEOUT.
        detector.analysis = (input, parameters, sink, token) -> {
            cancel.cancel();
            stopped.add(token.shouldStop());
        };
        RuleExecutor.FileOutcome cancelled = run(snapshot(Fixtures.rule("a"), Fixtures.rule("b")), facts);
        assertEquals(List.of("a:EXECUTED", "b:TIMEOUT"), runs(cancelled));
        assertEquals("review budget or cancellation", cancelled.runs().get(1).detail());
        assertEquals(List.of(true), stopped);
    }
}
