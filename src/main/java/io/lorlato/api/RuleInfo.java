/*
 * Mutable listing of one compiled rule that keeps declared values beside effective ones, such as
 * enabled with effectiveEnabled and severity with effectiveSeverity. It also holds the rule's
 * detector, package, source file, scope patterns and parameters. Its maps are LinkedHashMaps, so
 * they keep insertion order, and parameterSpecs reuses the engine's ParameterInfo shape.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Listing view of a compiled rule: declared and effective values, with where each came from. */
public final class RuleInfo {

    public String id;
    public String ruleVersion;
    public String title;
    public String status;
    public boolean enabled;
    public boolean effectiveEnabled;
    public Severity severity;
    public Severity effectiveSeverity;
    public ConfidenceBand confidenceBand;
    public String detectorId;
    public String detectorVersion;
    public String packageId;
    public String packageVersion;
    public String sourceFile;
    public boolean protectedRule;
    public List<String> scopeInclude = new ArrayList<>();
    public List<String> scopeExclude = new ArrayList<>();
    public Map<String, String> valueSources = new LinkedHashMap<>();
    public Map<String, Object> parameters = new LinkedHashMap<>();
    public List<EngineCapabilities.ParameterInfo> parameterSpecs = new ArrayList<>();
    public Map<String, Object> packageParameters = new LinkedHashMap<>();
}
