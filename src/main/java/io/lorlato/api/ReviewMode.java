package io.lorlato.api;

/** How a review sees the code: one snapshot, or a base/head pair. */
public enum ReviewMode {
    /** One snapshot. */
    SINGLE,
    /** A base and a head snapshot; snapshot-pair detectors run only here. */
    COMPARISON
}
