/*
 * Plain data describing an engine: its engine and protocol versions, accepted rule format
 * versions, capability names, installed detectors and review modes. Each DetectorInfo carries its
 * own ParameterInfo list. Every list field starts as an empty ArrayList, so a builder can append
 * without null checks, while min, max and defaultValue are object types and may stay null.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What an engine offers: versions, capabilities, detectors and review modes. */
public final class EngineCapabilities {

    /** One installed detector version. */
    public static final class DetectorInfo {

        public String id;
        public String version;
        public String description;
        public List<String> capabilities = new ArrayList<>();
        public List<String> produces = new ArrayList<>();
        public String sideEffects;
        public String factModel;
        public String source;
        public List<ParameterInfo> parameters = new ArrayList<>();
    }

    /** One declared detector parameter. */
    public static final class ParameterInfo {

        public String name;
        public String type;
        public List<String> allowedValues = new ArrayList<>();
        public Long min;
        public Long max;
        public Object defaultValue;
        public boolean required;
        public String description;
    }

    public String engineVersion;
    public String protocolVersion;
    public List<String> ruleFormatVersions = new ArrayList<>();
    public List<String> capabilities = new ArrayList<>();
    public List<DetectorInfo> detectors = new ArrayList<>();
    public List<String> reviewModes = new ArrayList<>();
}
