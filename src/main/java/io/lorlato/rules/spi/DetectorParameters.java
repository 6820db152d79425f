package io.lorlato.rules.spi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resolved, typed parameters handed to a {@link Detector}, in declaration order; a parameter without a value
 * keeps a null default.
 */
public final class DetectorParameters {

    private final Map<String, Object> values;

    public DetectorParameters(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The parameters by name, unmodifiable. */
    public Map<String, Object> asMap() {
        return values;
    }

    /** The map's text, which enters the snapshot digest. */
    @Override
    public String toString() {
        return values.toString();
    }
}
