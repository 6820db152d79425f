package io.lorlato.rules.spi;

import io.lorlato.api.CancelToken;

/**
 * The detector SPI. A detector describes itself through {@link #descriptor()} and emits {@link DetectorFinding}s into a
 * {@link FindingSink}; it does not know the final id, identity basis or classification of its findings.
 */
public interface Detector {

    /** Static description: id, version, consumed capabilities, parameter schema, produced fact fields, input kind. */
    DetectorDescriptor descriptor();

    /** Emits findings for one unit, with the resolved parameters; {@code cancel} signals that the work should stop. */
    void analyze(DetectorInput input, DetectorParameters parameters, FindingSink sink, CancelToken cancel);

    /** Content digest of the extension providing this detector, or {@code null} (the default). */
    default String extensionDigest() {
        // Null means this detector reports no extension digest.
        return null;
    }
}
