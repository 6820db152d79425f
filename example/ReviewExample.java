/*
 * Reviews Java files from the command line. It registers the built-in detectors plus a
 * console-output detector and loads the rule package named by the first argument. It prints the
 * package's validation issues and development requests, and exits with status 1 if the package did
 * not load. It then builds one rule snapshot and runs the executor once per remaining argument,
 * printing each file's findings, coverage issues and per-rule run statuses. The nested detector
 * scans source text line by line and attributes each print call to the last declaration-like line
 * it saw.
 */
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.SourceRange;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.compile.RuleCompiler;
import io.lorlato.rules.runtime.RuleExecutor;
import io.lorlato.rules.runtime.RulePackageLoader;
import io.lorlato.rules.runtime.RuleSnapshot;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a rule package and reviews Java files with it, doing the caller's part: the detector, the registry, the
 * package load, the snapshot and one execution per file.
 * Usage: {@code java -cp ... example/ReviewExample.java <package dir> <file.java>...}
 */
public class ReviewExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReviewExample <package dir> <file.java>...");
            System.exit(2);
        }
        DetectorRegistry registry = DetectorRegistry.loadBuiltin().with(List.of(new ConsoleOutputDetector()));
        RulePackageLoader loader = new RulePackageLoader(new RuleCompiler(registry));
        RulePackageLoader.LoadedPackage pkg = loader.load(Path.of(args[0]), Map.of());
        // Issues are printed before the ok check so a failed load still shows its reasons; the
        // pointer part is left out when null.
        for (ValidationReport.Issue i : pkg.report().issues) {
            System.out.println(i.severity + " " + i.code + " " + i.file + (i.pointer == null ? "" : " " + i.pointer)
                    + ": " + i.message);
        }
        for (String request : pkg.report().developmentRequests) {
            System.out.println("development request: " + request);
        }
        if (!pkg.ok()) {
            System.out.println("package " + args[0] + " did not load (stage " + pkg.report().stage + ")");
            System.exit(1);
        }
        RuleSnapshot snapshot = RulePackageLoader.snapshot(List.of(pkg), Map.of(), null, new ValidationReport());
        RuleExecutor executor = new RuleExecutor();
        RuleExecutor.Health health = new RuleExecutor.Health();
        // SINGLE means each file is reviewed as one snapshot, not as a base/head pair; this one
        // context and the one Health above are reused for every file.
        RuleExecutor.Context ctx = new RuleExecutor.Context(ReviewMode.SINGLE, "en", "17", Set.of(), 5_000);
        for (int a = 1; a < args.length; a++) {
            // The command-line argument is both the facts path and the file read, and quality is
            // set to FULL.
            JavaFileFacts facts = new JavaFileFacts(args[a],
                    new JavaFileFacts.Source(Files.readString(Path.of(args[a]))), AnalysisQuality.FULL);
            // Each file gets a new token with no deadline, so nothing here cancels the run.
            RuleExecutor.FileOutcome outcome =
                    executor.execute(snapshot, facts, null, null, ctx, health, new CancelToken());
            for (Finding f : outcome.findings()) {
                System.out.println(f.ruleId + " " + f.severity + " " + f.path + ":"
                        + f.primaryLocation.range().startLine() + " " + f.message.summary + " [" + f.fingerprint + "]");
            }
            for (Coverage.CoverageIssue c : outcome.issues()) {
                System.out.println("coverage " + c.code + " " + c.ruleId + " " + c.path + ": " + c.detail
                        + " (x" + c.count + ")");
            }
            for (RuleExecutor.RuleRun run : outcome.runs()) {
                System.out.println("run " + run.ruleId() + "@" + run.ruleVersion() + " on " + outcome.path() + ": "
                        + run.status() + (run.detail() == null ? "" : " (" + run.detail() + ")"));
            }
        }
    }

    /** Finds {@code System.out/err.print...} calls in the source text, for the streams the parameter names. */
    static final class ConsoleOutputDetector implements Detector {

        /**
         * Group 1 is the stream and group 2 the method name, e.g. "System.err.println(" gives
         * "err" and "println".
         */
        private static final Pattern CALL = Pattern.compile("System\\.(out|err)\\.(print\\w*)\\s*\\(");
        /**
         * Matches an indented line of type or modifier words, then a name and "(" with no ";"
         * later on the line; the lookahead rejects control keywords. E.g. "    static void run(int
         * count) {" gives "run", while a call statement ending in ";" does not match.
         */
        private static final Pattern METHOD = Pattern.compile(
                "^\\s+(?:[\\w<>\\[\\],]+\\s+)+(?!(?:if|for|while|switch|catch|synchronized)\\b)(\\w+)\\s*\\([^;]*$");

        @Override
        public DetectorDescriptor descriptor() {
            // Produces names the evidence keys "stream" and "call" that analyze puts in each
            // finding's map; the streams parameter defaults to both out and err.
            return new DetectorDescriptor("example.console-output", SemVer.parse("1.0.0"),
                    "System.out / System.err calls", List.of(),
                    List.of(ParameterSpec.enumList("streams", List.of("out", "err"), List.of("out", "err"),
                            "the console streams to report")),
                    List.of("stream", "call"), "source-text", DetectorDescriptor.InputKind.SINGLE_SNAPSHOT,
                    "example");
        }

        @Override
        public void analyze(DetectorInput input, DetectorParameters parameters, FindingSink sink, CancelToken cancel) {
            List<?> streams = (List<?>) parameters.asMap().get("streams");
            String type = Path.of(input.facts().path()).getFileName().toString().replace(".java", "");
            // Limit -1 keeps trailing empty strings; index n is source line n + 1.
            String[] lines = input.facts().source().text().split("\n", -1);
            String member = null;
            Map<String, Integer> seen = new HashMap<>();
            // The token is checked before each line, so a cancelled or expired run stops at the
            // next line.
            for (int n = 0; n < lines.length && !cancel.shouldStop(); n++) {
                Matcher decl = METHOD.matcher(lines[n]);
                if (decl.find()) {
                    // The member carries over to later lines until the next declaration line
                    // replaces it; before the first one, calls are attributed to "<init>".
                    member = decl.group(1);
                }
                Matcher call = CALL.matcher(lines[n]);
                // A loop, not an if, so two calls on one line give two findings.
                while (call.find()) {
                    if (!streams.contains(call.group(1))) {
                        continue;
                    }
                    String signature = type + "#" + (member == null ? "<init>" : member) + "()";
                    int occurrence = seen.merge(signature, 1, Integer::sum);
                    SourceRange line = new SourceRange(n + 1, n + 1);
                    sink.finding(new DetectorFinding(signature, signature, null, line, null, null, null,
                            Map.of("stream", call.group(1), "call", call.group(2)), AnalysisQuality.FULL,
                            "TEXT_MATCH", signature + ":" + call.group(1) + ":" + occurrence));
                }
            }
        }
    }
}
