package io.lorlato.rules.spi;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.rules.catalog.SemVer;

import java.util.List;
import java.util.Set;

/**
 * Static description of a detector: identity, version, consumed capabilities, parameter schema, produced fact fields
 * and whether it consumes a single snapshot or a snapshot pair.
 *
 * @param id             stable detector id
 * @param version        detector version
 * @param description    short description
 * @param capabilities   what the detector consumes
 * @param parameters     declared parameters
 * @param produces       the fields this detector populates
 * @param factModel      the version of the facts the detector was written against
 * @param inputKind      whether this detector consumes a single snapshot or a base/head pair
 * @param source         provenance of the detector; {@link #toInfo()} carries it along
 */
public record DetectorDescriptor(
        String id,
        SemVer version,
        String description,
        List<String> capabilities,
        List<ParameterSpec> parameters,
        List<String> produces,
        String factModel,
        InputKind inputKind,
        String source) {

    /** The shape of input a detector consumes. */
    public enum InputKind {
        /** one snapshot's facts */
        SINGLE_SNAPSHOT,
        /** base / head facts */
        SNAPSHOT_PAIR
    }

    /**
     * List.copyOf makes immutable copies and throws on a null list or a null element, so all three
     * lists are required. Later changes to the caller's lists are not seen.
     */
    public DetectorDescriptor {
        capabilities = List.copyOf(capabilities);
        parameters = List.copyOf(parameters);
        produces = List.copyOf(produces);
    }

    /** The parameter with this name, or {@code null}. */
    public ParameterSpec parameter(String name) {
        // Linear scan; if names repeat, the first spec wins. A null name matches nothing and
        // yields null.
        for (ParameterSpec p : parameters) {
            if (p.name().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The field names this detector produces. */
    public Set<String> producedFields() {
        // Set.copyOf collapses duplicate names and drops the declared order.
        return Set.copyOf(produces);
    }

    /** Projection onto the engine capabilities description. */
    public EngineCapabilities.DetectorInfo toInfo() {
        EngineCapabilities.DetectorInfo info = new EngineCapabilities.DetectorInfo();
        info.id = id;
        // Requires a non-null version.
        info.version = version.toString();
        info.description = description;
        info.capabilities.addAll(capabilities);
        info.produces.addAll(produces);
        // Always reported as "NONE"; the descriptor has no field for side effects.
        info.sideEffects = "NONE";
        info.factModel = factModel;
        info.source = source;
        for (ParameterSpec p : parameters) {
            info.parameters.add(p.toInfo());
        }
        return info;
    }
}
