package io.lorlato.rules.spi;

import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.Location;
import io.lorlato.api.SourceRange;

import java.util.List;
import java.util.Map;

/**
 * One finding emitted by a {@link Detector} into a {@link FindingSink}: the container, the primary range, related
 * element indices and locations, evidence, analysis quality, evidence kind and an anchor. Null related lists become empty.
 */
public record DetectorFinding(
        String containerId,
        String containerSignature,
        SourceRange containerRange,
        SourceRange primaryRange,
        Integer primaryElementIndex,
        List<Integer> relatedElementIndices,
        List<Location> relatedLocations,
        Map<String, Object> evidence,
        AnalysisQuality quality,
        String evidenceKind,
        String anchor) {

    /**
     * Only the related lists are normalized; copying rejects null elements. The evidence map and
     * the other fields are stored as given and may be null.
     */
    public DetectorFinding {
        relatedElementIndices = relatedElementIndices == null ? List.of() : List.copyOf(relatedElementIndices);
        relatedLocations = relatedLocations == null ? List.of() : List.copyOf(relatedLocations);
    }
}
