/*
 * Bundles a rule definition with its resolved detector, parameters, compiled path scope, message
 * templates and package origin; it is built only through the package-private constructor.
 * appliesTo decides per file from the path scope, the language taken from the file extension and,
 * for Java rules, the source level. templatesFor picks localized messages, and toInfo flattens
 * everything into a RuleInfo for listings. Several accessors read straight through to the
 * definition instead of storing their own copies.
 */
package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.java.JavaProjectContext;
import io.lorlato.api.RuleInfo;
import io.lorlato.api.Severity;
import io.lorlato.rules.model.ChangedCodePolicy;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleStatus;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A rule compiled into an immutable execution artifact.
 * All fields are {@code final} and collections unmodifiable.
 */
public final class CompiledRule {

    /**
     * The three message templates used for one locale.
     */
    public record Templates(MessageTemplate summary, MessageTemplate explanation, MessageTemplate suggestion) {}

    private final RuleDefinition definition;
    private final Detector detector;
    private final DetectorParameters parameters;
    private final PathScope scope;
    private final Templates defaultMessages;
    private final Map<String, Templates> localizedMessages;
    /**
     * Holds the configured flag only; enabled() also forces false for RETIRED rules.
     */
    private final boolean enabled;
    private final Severity severity;
    private final boolean protectedRule;
    private final String packageId;
    private final String packageVersion;

    /**
     * Shared mapper, used only to turn the rule's detector parameter values into plain Objects in
     * toInfo.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Map<String, String> valueSources;
    private final Set<String> sourceLevels;

    CompiledRule(RuleDefinition definition, Detector detector, DetectorParameters parameters,
                 PathScope scope, Templates defaultMessages,
                 Map<String, Templates> localizedMessages,
                 boolean enabled, Severity severity, boolean protectedRule,
                 String packageId, String packageVersion,
                 Map<String, String> valueSources) {
        this.definition = definition;
        this.detector = detector;
        this.parameters = parameters;
        this.scope = scope;
        this.defaultMessages = defaultMessages;
        // Map.copyOf makes an unmodifiable snapshot and throws NullPointerException on null keys
        // or values.
        this.localizedMessages = Map.copyOf(localizedMessages);
        this.enabled = enabled;
        this.severity = severity;
        this.protectedRule = protectedRule;
        this.packageId = packageId;
        this.packageVersion = packageVersion;
        this.valueSources = Map.copyOf(valueSources);
        // The declared source levels are normalized once here with the same normalizeLevel that
        // appliesTo uses, so both sides of the later comparison are in the same form.
        this.sourceLevels = Set.copyOf(definition.scope().javaSourceLevels().stream()
                .map(JavaProjectContext::normalizeLevel).toList());
    }

    public String id() {
        return definition.id();
    }

    public String version() {
        return definition.ruleVersion();
    }

    public RuleDefinition definition() {
        return definition;
    }

    public Detector detector() {
        return detector;
    }

    public DetectorParameters parameters() {
        return parameters;
    }

    public PathScope scope() {
        return scope;
    }

    public boolean enabled() {
        return enabled && definition.status() != RuleStatus.RETIRED;
    }

    public Severity severity() {
        return severity;
    }

    public boolean protectedRule() {
        return protectedRule;
    }

    public String packageId() {
        return packageId;
    }

    public String packageVersion() {
        return packageVersion;
    }

    public ChangedCodePolicy changedCodePolicy() {
        return definition.scope().changedCodePolicy();
    }

    /** Resolved parameter -&gt; source label. */
    public Map<String, String> valueSources() {
        return valueSources;
    }

    public boolean appliesTo(String path, String sourceLevel) {
        // The path must match the scope and its extension-derived language must equal the rule's
        // language. Non-Java rules stop here with true.
        if (!scope.matches(path) || !languageOf(path).equals(definition.language())) {
            return false;
        }
        if (!"java".equals(definition.language())) {
            return true;
        }
        // No declared levels, or an unknown (null) level, means the rule applies. Otherwise the
        // normalized level must be in the set, e.g. a rule limited to one level skips files
        // compiled at another.
        return sourceLevels.isEmpty() || sourceLevel == null
                || sourceLevels.contains(JavaProjectContext.normalizeLevel(sourceLevel));
    }

    /**
     * Classification is by case-sensitive suffix only, so "A.JAVA" is "other".
     */
    public static String languageOf(String path) {
        if (path.endsWith(".java")) {
            return "java";
        }
        if (path.endsWith(".xhtml")) {
            return "xhtml";
        }
        if (path.endsWith(".xml")) {
            return "xml";
        }
        return "other";
    }

    /** Picks templates for a request locale; falls back to the default templates. */
    public Templates templatesFor(String locale) {
        // Example: "pt_BR" becomes "pt-BR" and is looked up exactly. If that is missing, the
        // lowercased prefix "pt" is tried. A null or empty locale, or no match, falls back to the
        // default templates.
        if (locale != null && !locale.isEmpty()) {
            String norm = locale.replace('_', '-');
            Templates t = localizedMessages.get(norm);
            if (t != null) {
                return t;
            }
            String lang = norm.contains("-") ? norm.substring(0, norm.indexOf('-')) : norm;
            t = localizedMessages.get(lang.toLowerCase(Locale.ROOT));
            if (t != null) {
                return t;
            }
        }
        return defaultMessages;
    }

    /** Listing/diagnostics projection. */
    public RuleInfo toInfo() {
        RuleInfo info = new RuleInfo();
        info.id = id();
        info.ruleVersion = version();
        info.title = definition.title();
        info.status = definition.status().name();
        // Both the declared values and the effective ones are reported: effectiveEnabled includes
        // the retirement check, and effectiveSeverity is the severity resolved for this
        // compilation.
        info.enabled = definition.enabled();
        info.effectiveEnabled = enabled();
        info.severity = definition.severity();
        info.effectiveSeverity = severity;
        info.confidenceBand = definition.confidenceBand();
        info.detectorId = detector.descriptor().id();
        info.detectorVersion = detector.descriptor().version().toString();
        info.packageId = packageId;
        info.packageVersion = packageVersion;
        info.sourceFile = definition.sourceFile();
        info.protectedRule = protectedRule;
        info.scopeInclude.addAll(scope.includeGlobs());
        info.scopeExclude.addAll(scope.excludeGlobs());
        info.valueSources.putAll(valueSources);
        info.parameters.putAll(parameters.asMap());
        // package parameters: detector defaults, overridden by the rule's declared detector parameters
        for (ParameterSpec p : detector.descriptor().parameters()) {
            info.parameterSpecs.add(p.toInfo());
            if (p.defaultValue() != null) {
                info.packageParameters.put(p.name(), p.defaultValue());
            }
        }
        definition.detector().parameters()
                .forEach((name, value) -> info.packageParameters.put(name, JSON.convertValue(value, Object.class)));
        return info;
    }

    public List<String> requiredEvidence() {
        return definition.requiredEvidence();
    }
}
