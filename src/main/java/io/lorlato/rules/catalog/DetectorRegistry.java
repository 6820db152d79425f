/*
 * Keeps an immutable list of detectors, sorted by id and then version, together with a set of
 * capability identifiers, and answers lookups against them. loadBuiltin gathers detectors through
 * ServiceLoader and pairs them with Capabilities.core(). with() builds a new registry instead of
 * changing this one, so every instance passes through the constructor's duplicate check. find
 * picks the highest version inside a VersionRange, versionsOf filters by id, and describe turns
 * everything into an EngineCapabilities payload.
 */
package io.lorlato.rules.catalog;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.ReviewMode;
import io.lorlato.rules.spi.Detector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * The registered detector versions, populated via {@link ServiceLoader}. Multiple versions of one
 * {@code id} coexist; {@link #find} selects within a version range. Also carries the capability set.
 */
public final class DetectorRegistry {

    private final List<Detector> detectors;
    private final Set<String> capabilities;

    public DetectorRegistry(List<Detector> detectors, List<String> coreCapabilities) {
        // Sorting by id and then by version puts any two detectors with the same id@version next
        // to each other, so the single pass over adjacent pairs below is enough to find every
        // duplicate.
        List<Detector> sorted = new ArrayList<>(detectors);
        sorted.sort(Comparator.comparing((Detector d) -> d.descriptor().id())
                .thenComparing(d -> d.descriptor().version()));
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i).descriptor().id().equals(sorted.get(i - 1).descriptor().id())
                    && sorted.get(i).descriptor().version().equals(sorted.get(i - 1).descriptor().version())) {
                throw new IllegalStateException("duplicate detector "
                        + sorted.get(i).descriptor().id() + "@" + sorted.get(i).descriptor().version());
            }
        }
        this.detectors = List.copyOf(sorted);
        // A LinkedHashSet keeps the capabilities in the order given and silently drops repeated
        // names.
        this.capabilities = new LinkedHashSet<>(coreCapabilities);
    }

    /** Loads all detectors from the classpath service registration. */
    public static DetectorRegistry loadBuiltin() {
        List<Detector> found = new ArrayList<>();
        for (Detector d : ServiceLoader.load(Detector.class, DetectorRegistry.class.getClassLoader())) {
            found.add(d);
        }
        return new DetectorRegistry(found, Capabilities.core());
    }

    /**
     * This registry plus additional detectors; a duplicate id@version is rejected.
     */
    public DetectorRegistry with(List<Detector> additional) {
        // An empty list returns this same instance. Otherwise the combined list goes back through
        // the constructor, which re-sorts it, re-checks for duplicates and carries over this
        // registry's capabilities.
        if (additional.isEmpty()) {
            return this;
        }
        List<Detector> all = new ArrayList<>(detectors);
        all.addAll(additional);
        return new DetectorRegistry(all, List.copyOf(capabilities));
    }

    public List<Detector> detectors() {
        return detectors;
    }

    public Set<String> capabilities() {
        // Returns an unmodifiable copy so callers cannot change the registry's set; Set.copyOf
        // does not keep the insertion order.
        return Set.copyOf(capabilities);
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    /** Resolves the highest detector version with the given id within a version range. */
    public Optional<Detector> find(String id, VersionRange range) {
        Detector best = null;
        for (Detector d : detectors) {
            if (d.descriptor().id().equals(id) && range.includes(d.descriptor().version())
                    && (best == null || d.descriptor().version().compareTo(best.descriptor().version()) > 0)) {
                best = d;
            }
        }
        return Optional.ofNullable(best);
    }

    /** All installed versions of one detector id. */
    public List<Detector> versionsOf(String id) {
        return detectors.stream().filter(d -> d.descriptor().id().equals(id)).toList();
    }

    /** The engine capabilities payload. */
    public EngineCapabilities describe(String engineVersion, String protocolVersion) {
        EngineCapabilities caps = new EngineCapabilities();
        caps.engineVersion = engineVersion;
        caps.protocolVersion = protocolVersion;
        // The rule format version is fixed at "1.0", and the review modes list every ReviewMode
        // constant by name.
        caps.ruleFormatVersions.add("1.0");
        caps.capabilities.addAll(capabilities);
        for (Detector d : detectors) {
            caps.detectors.add(d.descriptor().toInfo());
        }
        for (ReviewMode m : ReviewMode.values()) {
            caps.reviewModes.add(m.name());
        }
        return caps;
    }
}
