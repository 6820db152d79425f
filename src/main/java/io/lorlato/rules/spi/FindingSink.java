package io.lorlato.rules.spi;

import io.lorlato.api.SourceRange;

/**
 * Receives the output of a {@link Detector}: findings, limitations and optional notes.
 */
public interface FindingSink {

    /**
     * Unlike note, finding and limitation have no default, so every sink must implement both.
     */
    void finding(DetectorFinding finding);

    void limitation(String code, String reason, SourceRange range);

    /** A detector-level diagnostic note. The default is a no-op. */
    default void note(String code, String detail, SourceRange where) {}
}
