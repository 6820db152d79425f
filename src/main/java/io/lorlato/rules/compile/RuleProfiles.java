package io.lorlato.rules.compile;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Severity;
import io.lorlato.rules.model.RuleDefinition;
import io.lorlato.rules.model.RuleGroup;

import java.util.List;
import java.util.Map;

/**
 * Review profiles — prepared rule subsets.
 *
 * <p>A profile is an ordinary {@link RuleOverride} generated per rule, which keeps it inside
 * the existing settings merge.
 */
public final class RuleProfiles {

    /** Override-source prefix of the generated markers, e.g. {@code profile:daily}. */
    public static final String KEY = "profile:";

    /**
     * The only accepted profile names; marker and forRule reject anything else.
     */
    public static final List<String> NAMES = List.of("daily", "strict-ci", "legacy-web", "security");

    private RuleProfiles() {}

    /** The bare marker layer installed for a profile (overridden per rule by {@link #forRule}). */
    public static RuleOverride marker(String name) {
        if (!NAMES.contains(name)) {
            throw new IllegalArgumentException("Unknown review profile: " + name);
        }
        // Sets no enabled flag, severity, scope or parameters, so the merge sees only the source
        // label.
        return new RuleOverride(null, null, List.of(), List.of(), Map.of(), KEY + name,
            name);
    }

    /** The rule-specific compiler override of a profile. */
    public static RuleOverride forRule(String name, RuleDefinition rule) {
        // Called only for its check: it throws on an unknown profile name.
        marker(name);
        boolean high = rule.confidenceBand() == ConfidenceBand.HIGH;
        boolean enabled = switch (name) {
            case "daily" -> high;
            case "security" -> rule.group() == RuleGroup.SECURITY;
            case "legacy-web" -> rule.group() != RuleGroup.PERFORMANCE;
            default -> true;                                             // strict-ci keeps every rule
        };
        // strict-ci raises high-confidence INFO rules to WARNING.
        Severity severity = name.equals("strict-ci") && high && rule.severity() == Severity.INFO
            ? Severity.WARNING : null;
        // A profile can only disable a rule. Passing null instead of TRUE means it never switches
        // on a rule that an earlier layer disabled.
        return new RuleOverride(enabled ? null : Boolean.FALSE, severity, List.of(), List.of(),
            Map.of(), KEY + name,
            "Built-in scenario; explicit settings take precedence");
    }
}
