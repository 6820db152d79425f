/*
 * Checks, without running any detector, whether the engine can evaluate a rule definition, and
 * records every problem in a ValidationReport instead of stopping at the first one. validate works
 * in a fixed order: language, status, version range, engine capabilities, detector lookup, the
 * capability match in both directions, parameters, message placeholders, required evidence and
 * scope globs. finish then sets the outcome and stage. checkParameters is public and static, so
 * RuleCompiler can call it again on the merged override layers and take its typed result.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleStatus;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Capability and schema validation of a rule against the detector registry.
 *
 * <p>The validator never executes a detector — it checks up front that the engine can
 * decide the rule. Missing engine capabilities and missing detectors become errors and are
 * recorded as {@code developmentRequests}.
 */
public final class RuleValidator {

    /**
     * Answers both the capability queries and the detector lookups by id and version range.
     */
    private final DetectorRegistry registry;

    public RuleValidator(DetectorRegistry registry) {
        this.registry = registry;
    }

    /**
     * Collects errors and warnings in one pass and returns early only when no detector resolves,
     * because every later check reads that detector's descriptor.
     */
    public ValidationReport validate(RuleDefinition def) {
        ValidationReport report = new ValidationReport();
        String file = def.sourceFile();

        // The match is exact and case-sensitive, so only these three lowercase names pass.
        if (!def.language().equals("java") && !def.language().equals("xhtml")
            && !def.language().equals("xml")) {
            report.error(ErrorCode.UNSUPPORTED_CAPABILITY, file, "/language",
                "language " + def.language() + " is not supported");
        }
        // This is only a warning, so a retired rule can still come out with ok set to true.
        if (def.status() == RuleStatus.RETIRED) {
            report.warning(ErrorCode.INVALID_RULE, file, "/status", "retired rules are never executed");
        }

        // range stays null when the range text does not parse; the detector lookup below is then
        // skipped and the parse error is what gets reported.
        VersionRange range;
        try {
            range = VersionRange.parse(def.detector().versionRange());
        } catch (IllegalArgumentException e) {
            report.error(ErrorCode.INVALID_RULE, file, "/detector/versionRange", e.getMessage());
            range = null;
        }

        // Required capabilities must exist in the engine.
        for (String cap : def.detector().requiredCapabilities()) {
            // Each missing capability adds one error and one development request, so a capability
            // listed twice is reported twice.
            if (!registry.hasCapability(cap)) {
                report.error(ErrorCode.UNSUPPORTED_CAPABILITY, file, "/detector/requiredCapabilities",
                    "rule " + def.id() + " requires capability " + cap + ", which this engine does not provide");
                report.developmentRequests.add("Engine capability " + cap + " (needed by "
                    + def.id() + "@" + def.ruleVersion() + ")");
            }
        }

        Optional<Detector> detector = Optional.empty();
        // The lookup runs only when the range parsed; otherwise detector stays empty and the
        // method takes the early return.
        if (range != null) {
            detector = registry.find(def.detector().id(), range);
            if (detector.isEmpty()) {
                // Separates a detector that is entirely absent, which adds a development request,
                // from one whose existing versions all fall outside the range, which only lists
                // those versions in the error.
                List<Detector> versions = registry.versionsOf(def.detector().id());
                if (versions.isEmpty()) {
                    report.error(ErrorCode.UNSUPPORTED_CAPABILITY, file, "/detector/id",
                        "detector " + def.detector().id() + " does not exist in this engine");
                    report.developmentRequests.add("Detector " + def.detector().id() + " "
                        + def.detector().versionRange() + " (needed by " + def.id() + "@" + def.ruleVersion() + ")");
                } else {
                    report.error(ErrorCode.UNSUPPORTED_CAPABILITY, file, "/detector/versionRange",
                        "no version of " + def.detector().id() + " satisfies " + range
                            + "; available: " + versions.stream()
                            .map(v -> v.descriptor().version().toString()).toList());
                }
            }
        }
        if (detector.isEmpty()) {
            // Adds an error only if none was recorded yet, so finish can never mark this early
            // return as ok.
            if (!report.hasErrors()) {
                report.error(ErrorCode.UNSUPPORTED_CAPABILITY, file, "/detector", "detector unavailable");
            }
            return finish(report);
        }
        Detector d = detector.get();

        // Every capability the detector needs must be declared by the rule, and declared
        // capabilities that the detector never uses are suspicious but not fatal.
        Set<String> declared = new HashSet<>(def.detector().requiredCapabilities());
        // Every capability the descriptor lists must also be declared by the rule; a missing
        // declaration is an error.
        for (String needed : d.descriptor().capabilities()) {
            if (!declared.contains(needed)) {
                report.error(ErrorCode.INVALID_RULE, file, "/detector/requiredCapabilities",
                    "detector " + d.descriptor().id() + " needs " + needed + "; the rule must declare it");
            }
        }
        // This is the reverse direction: a declared capability the descriptor does not list is
        // only a warning.
        for (String cap : declared) {
            if (!d.descriptor().capabilities().contains(cap)) {
                report.warning(ErrorCode.INVALID_RULE, file, "/detector/requiredCapabilities",
                    "capability " + cap + " is declared but not used by " + d.descriptor().id());
            }
        }

        // Parameters: unknown names, wrong types, missing required values.
        checkParameters(d, def.detector().parameters(), file, "/detector/parameters", report);

        // Message placeholders may only use evidence fields the detector produces.
        Set<String> allowed = new HashSet<>(d.descriptor().produces());
        // A placeholder is accepted if it is an evidence field the detector produces or one of the
        // standard template fields.
        allowed.addAll(MessageTemplate.STANDARD_FIELDS);
        checkTemplate(def.message().summary(), "/message/summary", allowed, file, report);
        checkTemplate(def.message().explanation(), "/message/explanation", allowed, file, report);
        checkTemplate(def.message().suggestion(), "/message/suggestion", allowed, file, report);
        // Each localized message is checked against the same allowed set; its null explanation or
        // suggestion is skipped by checkTemplate.
        for (var e : def.messages().entrySet()) {
            String base = "/messages/" + e.getKey();
            checkTemplate(e.getValue().summary(), base + "/summary", allowed, file, report);
            checkTemplate(e.getValue().explanation(), base + "/explanation", allowed, file, report);
            checkTemplate(e.getValue().suggestion(), base + "/suggestion", allowed, file, report);
        }

        // Every evidence field the rule requires must be among the fields the detector produces.
        for (String ev : def.requiredEvidence()) {
            if (!d.descriptor().produces().contains(ev)) {
                report.error(ErrorCode.INVALID_RULE, file, "/evidence/required",
                    "detector " + d.descriptor().id() + " does not produce evidence field " + ev);
            }
        }

        // Scope globs must compile.
        checkGlobs(def.scope().include(), "/scope/include", file, report);
        checkGlobs(def.scope().exclude(), "/scope/exclude", file, report);

        return finish(report);
    }

    /**
     * Warnings do not affect ok. Stage CAPABILITY_VALIDATED means no errors were found, and
     * SCHEMA_VALIDATED means at least one error was found.
     */
    private static ValidationReport finish(ValidationReport report) {
        report.ok = !report.hasErrors();
        report.stage = report.ok
            ? ValidationReport.Stage.CAPABILITY_VALIDATED : ValidationReport.Stage.SCHEMA_VALIDATED;
        return report;
    }

    private static void checkTemplate(String template, String pointer, Set<String> allowed,
                                      String file, ValidationReport report) {
        // A null template is an absent optional message part and passes.
        if (template == null) return;
        try {
            for (String placeholder : MessageTemplate.parse(template).placeholders()) {
                if (!allowed.contains(placeholder)) {
                    report.error(ErrorCode.INVALID_RULE, file, pointer,
                        "placeholder {" + placeholder + "} is not an evidence field of the detector");
                }
            }
        } catch (IllegalArgumentException e) {
            // A template that does not parse becomes an error at its own pointer rather than
            // escaping the caller.
            report.error(ErrorCode.INVALID_RULE, file, pointer, e.getMessage());
        }
    }

    private static void checkGlobs(List<String> globs, String pointer, String file, ValidationReport report) {
        // The index is added to the pointer, so a bad third include glob is reported at
        // /scope/include/2.
        for (int i = 0; i < globs.size(); i++) {
            try {
                GlobMatcher.compile(globs.get(i));
            } catch (IllegalArgumentException e) {
                report.error(ErrorCode.INVALID_RULE, file, pointer + "/" + i, e.getMessage());
            }
        }
    }

    /** Type-checks raw parameters against the descriptor and returns defaults filled in. */
    public static DetectorParameters checkParameters(Detector detector, Map<String, JsonNode> raw,
                                                     String file, String pointer, ValidationReport report) {
        // Keeps entries in the descriptor's parameter order.
        Map<String, Object> typed = new LinkedHashMap<>();
        // Unknown names only produce errors and never enter the typed map; checking continues.
        for (String name : raw.keySet()) {
            if (detector.descriptor().parameter(name) == null) {
                report.error(ErrorCode.INVALID_RULE, file, pointer + "/" + name,
                    "unknown parameter '" + name + "' for " + detector.descriptor().id()
                        + "@" + detector.descriptor().version());
            }
        }
        // Walks the descriptor's specs, so a spec absent from raw still gets its default. A JSON
        // null counts as absent.
        for (ParameterSpec spec : detector.descriptor().parameters()) {
            JsonNode value = raw.get(spec.name());
            String path = pointer + "/" + spec.name();
            if (value == null || value.isNull()) {
                if (spec.required()) {
                    report.error(ErrorCode.INVALID_RULE, file, path, "parameter is required");
                } else {
                    // An optional parameter left out receives the spec's default value.
                    typed.put(spec.name(), spec.defaultValue());
                }
                continue;
            }
            switch (spec.type()) {
                case INTEGER -> {
                    // A fractional number such as 3.0 fails the integer check. With min 1 and max
                    // 10, a value of 12 fails with "must be between 1 and 10", and an unset bound
                    // prints as null in that message.
                    if (!value.isIntegralNumber()) {
                        report.error(ErrorCode.INVALID_RULE, file, path, "must be an integer");
                    } else if ((spec.min() != null && value.asLong() < spec.min())
                        || (spec.max() != null && value.asLong() > spec.max())) {
                        report.error(ErrorCode.INVALID_RULE, file, path,
                            "must be between " + spec.min() + " and " + spec.max());
                    } else {
                        typed.put(spec.name(), value.asLong());
                    }
                }
                case BOOLEAN -> {
                    if (!value.isBoolean()) {
                        report.error(ErrorCode.INVALID_RULE, file, path, "must be true or false");
                    } else {
                        typed.put(spec.name(), value.asBoolean());
                    }
                }
                case ENUM -> {
                    // The value must be a text node whose exact text is one of the allowed values.
                    if (!value.isTextual() || !spec.allowedValues().contains(value.asText())) {
                        report.error(ErrorCode.INVALID_RULE, file, path,
                            "must be one of " + spec.allowedValues());
                    } else {
                        typed.put(spec.name(), value.asText());
                    }
                }
                case ENUM_LIST -> {
                    // Each bad item adds its own error. Duplicates are dropped and first-seen
                    // order is kept, so ["a","b","a"] becomes [a, b]. The list is stored even when
                    // some items failed, and the report carries those failures.
                    if (!value.isArray() || value.isEmpty()) {
                        report.error(ErrorCode.INVALID_RULE, file, path,
                            "must be a non-empty list of " + spec.allowedValues());
                    } else {
                        List<String> values = new ArrayList<>();
                        for (JsonNode item : value) {
                            if (!item.isTextual() || !spec.allowedValues().contains(item.asText())) {
                                report.error(ErrorCode.INVALID_RULE, file, path,
                                    "unsupported value " + item + "; allowed " + spec.allowedValues());
                            } else if (!values.contains(item.asText())) {
                                values.add(item.asText());
                            }
                        }
                        typed.put(spec.name(), List.copyOf(values));
                    }
                }
                case STRING -> {
                    if (!value.isTextual()) {
                        report.error(ErrorCode.INVALID_RULE, file, path, "must be a string");
                    } else {
                        typed.put(spec.name(), value.asText());
                    }
                }
                // A parameter type with no branch here fails loudly instead of being skipped.
                default -> throw new IllegalStateException();
            }
        }
        // Returns a result even when errors were recorded, so callers must check the report;
        // RuleCompiler tests paramReport.hasErrors before it uses the typed parameters.
        return new DetectorParameters(typed);
    }
}
