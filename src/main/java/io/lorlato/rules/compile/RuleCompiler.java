package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.rules.catalog.DetectorRegistry;
import io.lorlato.rules.catalog.VersionRange;
import io.lorlato.rules.model.PackageManifest;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles a {@link RuleDefinition} plus its settings into a {@link CompiledRule}.
 *
 * <p>{@link RuleOverride}s are applied in order, each later layer replacing the earlier ones.
 * Team policy keeps protected rules from being disabled, from having their scope changed
 * (unless the team allows narrowing) and from having their parameters overridden, and it
 * enforces a minimum severity.
 * Invalid parameters from the IDE settings ({@link #USER_LAYER}) downgrade to a warning and
 * are dropped; any other invalid parameter refuses to compile the rule.
 */
public final class RuleCompiler {

    /** Override source marking a layer that comes from the IDE settings. */
    public static final String USER_LAYER = "user";

    private final DetectorRegistry registry;
    private final RuleValidator validator;

    public RuleCompiler(DetectorRegistry registry) {
        this.registry = registry;
        this.validator = new RuleValidator(registry);
    }

    public record Result(CompiledRule rule, ValidationReport report) {}

    /**
     * @param def definition to compile; validated again before compiling
     * @param overrides ordered weakest-to-strongest layers of project settings
     */
    public Result compile(RuleDefinition def, String packageId, String packageVersion,
                          PackageManifest.TeamPolicy policy, List<RuleOverride> overrides) {
        ValidationReport report = validator.validate(def);
        // A definition that fails validation is never compiled; the caller gets a null rule and
        // the validation report.
        if (!report.ok) return new Result(null, report);

        // Validation only passes after registry.find returned a detector for this same id and
        // range, so this lookup is expected to succeed here.
        Detector detector = registry.find(def.detector().id(), VersionRange.parse(def.detector().versionRange()))
            .orElseThrow();
        // A null policy behaves like NONE: nothing is protected and no severity floor applies.
        PackageManifest.TeamPolicy team = policy == null ? PackageManifest.TeamPolicy.NONE : policy;
        boolean protectedRule = team.protectedRules().contains(def.id());

        // Records which layer last set each property. The keys are always these four, and
        // insertion order keeps them in a fixed order.
        Map<String, String> sources = new LinkedHashMap<>();
        sources.put("enabled", "package");
        sources.put("severity", "package");
        sources.put("scope", "package");
        sources.put("parameters", "package");

        boolean enabled = def.enabled();
        Severity severity = def.severity();
        // The definition's parameter map is copied, so the putAll calls below never write into the
        // definition.
        Map<String, JsonNode> parameters = new HashMap<>(def.detector().parameters());
        // Parameters without the IDE layer: the rollback target when user values prove invalid.
        Map<String, JsonNode> parametersWithoutUser = new HashMap<>(def.detector().parameters());
        // The last non-IDE layer that set parameters. It becomes the parameters source again if
        // the IDE values are dropped.
        String rollbackSource = "package";
        boolean userSuppliedParameters = false;

        List<String> includeAdditions = new ArrayList<>();
        // Unlike includes, excludes start from the definition. The definition's own includes are
        // passed to PathScope separately.
        List<String> excludeAdditions = new ArrayList<>(def.scope().exclude());

        for (RuleOverride override : overrides == null ? List.<RuleOverride>of() : overrides) {
            // An override without a source is attributed to "project".
            String src = override.source() == null ? "project" : override.source();
            // Enabled / disabled: protected rules cannot be switched off.
            if (override.enabled() != null && override.enabled() != enabled) {
                if (protectedRule && !override.enabled()) {
                    report.warning(ErrorCode.INVALID_CONFIGURATION, src, "/ruleOverrides/" + def.id() + "/enabled",
                        "rule " + def.id() + " is protected by team policy and cannot be disabled");
                } else {
                    enabled = override.enabled();
                    sources.put("enabled", src);
                }
            }
            // Severity: the team minimum is a floor; going below it is clamped to the floor.
            if (override.severity() != null) {
                Severity floor = team.minimumSeverity().get(def.id());
                // A clamped value still records the override as the severity source.
                if (floor != null && !override.severity().isAtLeast(floor)) {
                    report.warning(ErrorCode.INVALID_CONFIGURATION, src, "/ruleOverrides/" + def.id() + "/severity",
                        "severity " + override.severity() + " is below the team minimum " + floor + "; using " + floor);
                    severity = floor;
                } else {
                    severity = override.severity();
                }
                sources.put("severity", src);
            }
            // Scope: protected rules may only be changed when the team allows narrowing.
            if (!override.include().isEmpty() || !override.exclude().isEmpty()) {
                // Scope changes accumulate across layers rather than replacing each other.
                if (!team.allowProjectScopeNarrowing() && protectedRule) {
                    report.warning(ErrorCode.INVALID_CONFIGURATION, src, "/ruleOverrides/" + def.id(),
                        "scope of protected rule " + def.id() + " cannot be changed");
                } else {
                    includeAdditions.addAll(override.include());
                    excludeAdditions.addAll(override.exclude());
                    sources.put("scope", src);
                }
            }
            // Parameters: never overridable for protected rules.
            if (!override.parameters().isEmpty()) {
                if (protectedRule) {
                    report.warning(ErrorCode.INVALID_CONFIGURATION, src, "/ruleOverrides/" + def.id() + "/parameters",
                        "parameters of protected rule " + def.id() + " cannot be overridden");
                    // Parameter handling is the last step of the loop body, so this skips nothing
                    // else today. Any step added below it would also be skipped for protected
                    // rules.
                    continue;
                }
                // Merges key by key. A later layer replaces only the parameters it names, and the
                // others keep their earlier values.
                parameters.putAll(override.parameters());
                sources.put("parameters", src);
                // IDE values go only into the full map. A project layer that comes after the IDE
                // layer still reaches both maps.
                if (USER_LAYER.equals(src)) {
                    userSuppliedParameters = true;
                } else {
                    parametersWithoutUser.putAll(override.parameters());
                    rollbackSource = src;
                }
            }
        }
        // Apply the floor also when no override set a severity.
        Severity floor = team.minimumSeverity().get(def.id());
        // Also covers a definition whose own severity is below the floor when no override touched
        // severity.
        if (floor != null && !severity.isAtLeast(floor)) {
            severity = floor;
            sources.put("severity", "team-policy");
        }

        // Validate parameters over all layers; if the IDE layer contributed parameters,
        // drop it and downgrade to a warning instead of refusing the whole rule.
        ValidationReport paramReport = new ValidationReport();
        DetectorParameters typed =
            RuleValidator.checkParameters(detector, parameters, def.sourceFile(), "/detector/parameters", paramReport);
        // The fallback only happens when the IDE layer supplied parameters. Errors from other
        // layers alone refuse the rule directly.
        if (paramReport.hasErrors() && userSuppliedParameters) {
            List<String> problems = paramReport.issues.stream().map(i -> i.message).toList();
            report.warning(ErrorCode.INVALID_CONFIGURATION, USER_LAYER,
                "/ruleOverrides/" + def.id() + "/parameters",
                "parameters of " + def.id() + " from the IDE settings ignored: "
                    + String.join("; ", problems));
            // Starts a fresh report so errors caused by the IDE values do not survive the retry.
            paramReport = new ValidationReport();
            typed = RuleValidator.checkParameters(detector, parametersWithoutUser, def.sourceFile(),
                "/detector/parameters", paramReport);
            sources.put("parameters", rollbackSource);
        }
        if (paramReport.hasErrors()) {
            report.issues.addAll(paramReport.issues);
            report.ok = false;
            return new Result(null, report);
        }

        PathScope scope;
        try {
            // Override globs reach this point unchecked, because the validator only compiled the
            // definition's globs. A bad override glob therefore fails here.
            scope = new PathScope(def.scope().include(), excludeAdditions, includeAdditions);
        } catch (IllegalArgumentException e) {
            report.error(ErrorCode.INVALID_CONFIGURATION, def.sourceFile(), "/scope", e.getMessage());
            report.ok = false;
            return new Result(null, report);
        }

        CompiledRule.Templates defaultTemplates = templates(def.message().summary(),
            def.message().explanation(), def.message().suggestion());
        Map<String, CompiledRule.Templates> localized = new LinkedHashMap<>();
        for (var e : def.messages().entrySet()) {
            RuleDefinition.LocalizedMessage m = e.getValue();
            // The summary is taken as given, while a missing explanation or suggestion falls back
            // to the default message.
            localized.put(e.getKey(), templates(m.summary(),
                m.explanation() != null ? m.explanation() : def.message().explanation(),
                m.suggestion() != null ? m.suggestion() : def.message().suggestion()));
        }
        CompiledRule rule = new CompiledRule(def, detector, typed, scope, defaultTemplates, localized,
            enabled, severity, protectedRule, packageId, packageVersion, sources);
        // The COMPILED stage is set only on this success path.
        report.stage = ValidationReport.Stage.COMPILED;
        return new Result(rule, report);
    }

    private static CompiledRule.Templates templates(String summary, String explanation, String suggestion) {
        return new CompiledRule.Templates(
            MessageTemplate.parse(summary),
            explanation == null ? null : MessageTemplate.parse(explanation),
            suggestion == null ? null : MessageTemplate.parse(suggestion));
    }

    public RuleValidator validator() {
        return validator;
    }

    public DetectorRegistry registry() {
        return registry;
    }
}
