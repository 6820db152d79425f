package io.lorlato.api;

/** How far a finding can be trusted, in ascending order. */
public enum ConfidenceBand {
    LOW,
    MEDIUM,
    HIGH;

    /** The lower of two bands. */
    public static ConfidenceBand min(ConfidenceBand a, ConfidenceBand b) {
        return a.compareTo(b) <= 0 ? a : b;
    }
}
