package io.lorlato.api;

/** Finding severity, in ascending order. */
public enum Severity {
    INFO,
    WARNING,
    ERROR;

    /** Whether this severity is the same as or above {@code other}. */
    public boolean isAtLeast(Severity other) {
        return compareTo(other) >= 0;
    }
}
