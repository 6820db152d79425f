/*
 * Mutable description of one finding, filled field by field. It records which rule, detector and
 * package produced it, its severity and confidence bands, and where it sits: path, container
 * signature and range, primary and related locations, and element indices. It also holds its
 * evidence, message and suggested action. List fields start empty, and evidence is a
 * LinkedHashMap, so its entries keep insertion order.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One finding of a rule on a file. */
public final class Finding {

    public String ruleId;
    public String ruleVersion;
    public String detectorId;
    public String detectorVersion;
    public String title;
    public Severity severity;
    public ConfidenceBand confidenceBand;
    public ConfidenceBand reviewPriority;
    public BusinessVerdict businessVerdict;
    public String path;
    public String containerSignature;
    public Integer primaryElementIndex;
    public List<Integer> relatedElementIndices = new ArrayList<>();
    public Location primaryLocation;
    public List<Location> relatedLocations = new ArrayList<>();
    public SourceRange containerRange;
    public Map<String, Object> evidence = new LinkedHashMap<>();
    public AnalysisQuality analysisQuality;
    public String snapshotContentHash;
    public String fingerprint;
    public String packageId;
    public String packageVersion;
    public FindingMessage message;
    public String suggestedAction;
    public List<EvidenceSource> evidenceSources = new ArrayList<>();
}
