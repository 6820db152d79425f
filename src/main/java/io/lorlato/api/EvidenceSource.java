package io.lorlato.api;

/** The rule and detector behind a finding's evidence. */
public final class EvidenceSource {

    public String ruleId;
    public String ruleVersion;
    public String detectorId;
    public String detectorVersion;
    public String kind;
    public ConfidenceBand confidenceBand;
    public String summary;
}
