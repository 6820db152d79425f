package io.lorlato.rules.spi;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.ReviewMode;

import java.util.Optional;

/**
 * Input for a {@link Detector}: the head facts plus the optional base facts, the review mode and the source level.
 */
public interface DetectorInput {

    /** The head (target) facts. */
    JavaFileFacts facts();

    /** The base facts, or empty. */
    Optional<JavaFileFacts> baseFacts();

    /** The review mode. */
    ReviewMode mode();

    /** The source level. */
    String sourceLevel();

    /** An optional additional input of the given type, or empty (the default). */
    default <T> Optional<T> extra(Class<T> type) {
        // No extras by default, so callers must handle an empty result for every type.
        return Optional.empty();
    }
}
