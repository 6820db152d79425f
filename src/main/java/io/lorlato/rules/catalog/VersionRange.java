/*
 * Parses a space-separated range expression into one predicate over SemVer per token; includes()
 * accepts a version only if every predicate passes. The trimmed expression is kept as-is for
 * toString. parse throws IllegalArgumentException on blank input, and isValid turns that exception
 * into false.
 */
package io.lorlato.rules.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Semver range matching for compatibility declarations:
 * {@code ">=1.0 <2.0"}, {@code "^1.2"}, {@code "~1.2.3"}, {@code ">1.0"}, {@code "=1.0.3"},
 * or an exact version. Space-separated terms are ANDed.
 */
public final class VersionRange {

    private final String expression;
    private final List<Predicate<SemVer>> clauses;

    private VersionRange(String expression, List<Predicate<SemVer>> clauses) {
        this.expression = expression;
        this.clauses = clauses;
    }

    public static VersionRange parse(String expression) {
        // null counts as empty, so null, "" and all-whitespace input all throw.
        String expr = expression == null ? "" : expression.trim();
        if (expr.isEmpty()) {
            throw new IllegalArgumentException("empty version range");
        }
        List<Predicate<SemVer>> clauses = new ArrayList<>();
        for (String token : expr.split("\\s+")) {
            clauses.add(clause(token));
        }
        return new VersionRange(expr, clauses);
    }

    private static Predicate<SemVer> clause(String t) {
        if (t.equals("*")) {
            return v -> true;
        }
        // The two-character operators are tested before ">" and "<". Otherwise ">=1.0" would be
        // taken as ">" with the bound "=1.0".
        if (t.startsWith(">=")) {
            SemVer b = SemVer.parse(t.substring(2));
            return v -> v.compareTo(b) >= 0;
        }
        if (t.startsWith("<=")) {
            SemVer b = SemVer.parse(t.substring(2));
            return v -> v.compareTo(b) <= 0;
        }
        if (t.startsWith(">")) {
            SemVer b = SemVer.parse(t.substring(1));
            return v -> v.compareTo(b) > 0;
        }
        if (t.startsWith("<")) {
            SemVer b = SemVer.parse(t.substring(1));
            return v -> v.compareTo(b) < 0;
        }
        if (t.startsWith("^")) { // compatible: same leftmost non-zero component
            SemVer b = SemVer.parse(t.substring(1));
            // The upper bound bumps the leftmost non-zero part: ^1.2.3 gives [1.2.3, 2.0.0),
            // ^0.2.3 gives [0.2.3, 0.3.0), and ^0.0.3 gives [0.0.3, 0.0.4).
            SemVer upper = b.major() > 0
                    ? new SemVer(b.major() + 1, 0, 0, null)
                    : b.minor() > 0
                            ? new SemVer(0, b.minor() + 1, 0, null)
                            : new SemVer(0, 0, b.patch() + 1, null);
            return v -> v.compareTo(b) >= 0 && v.compareTo(upper) < 0;
        }
        if (t.startsWith("~")) { // patch-level: same major.minor
            SemVer b = SemVer.parse(t.substring(1));
            // Example: ~1.2.3 gives [1.2.3, 1.3.0).
            SemVer upper = new SemVer(b.major(), b.minor() + 1, 0, null);
            return v -> v.compareTo(b) >= 0 && v.compareTo(upper) < 0;
        }
        if (t.startsWith("=")) {
            SemVer b = SemVer.parse(t.substring(1));
            return v -> v.compareTo(b) == 0;
        }
        // A token with no operator matches only an equal version, just like "=".
        SemVer exact = SemVer.parse(t);
        return v -> v.compareTo(exact) == 0;
    }

    /** Validates range syntax without raising. */
    public static boolean isValid(String expression) {
        // Only IllegalArgumentException is turned into false; any other exception from
        // SemVer.parse still reaches the caller.
        try {
            parse(expression);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean includes(SemVer v) {
        // Returns false at the first failing clause. A parsed range always has at least one
        // clause, because blank input is rejected.
        for (Predicate<SemVer> c : clauses) {
            if (!c.test(v)) {
                return false;
            }
        }
        return true;
    }

    public boolean includes(String version) {
        return includes(SemVer.parse(version));
    }

    @Override
    public String toString() {
        return expression;
    }
}
