package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Parts of a review result: the rule set a review ran with. */
public final class ReviewResult {

    /** One package of the rule set, with its manifest digest and trust level. */
    public static final class PackageRef {

        public String packageId;
        public String packageVersion;
        public String manifestDigest;
        public String trustLevel;

        public PackageRef(String packageId, String packageVersion, String manifestDigest, String trustLevel) {
            this.packageId = packageId;
            this.packageVersion = packageVersion;
            this.manifestDigest = manifestDigest;
            this.trustLevel = trustLevel;
        }
    }

    /** The packages, digests and rules of a snapshot. */
    public static final class RuleSetInfo {

        public List<PackageRef> packages = new ArrayList<>();
        public String snapshotDigest;
        public String configDigest;
        public List<RuleRef> rules = new ArrayList<>();
    }

    /** One rule of the rule set; {@code changedBy} maps each field set outside the package to its layer. */
    public static final class RuleRef {

        public String id;
        public String version;
        public String packageId;
        public Severity severity;
        public boolean enabled;
        public Map<String, String> changedBy;

        public RuleRef(String id, String version, String packageId, Severity severity, boolean enabled) {
            this.id = id;
            this.version = version;
            this.packageId = packageId;
            this.severity = severity;
            this.enabled = enabled;
        }
    }
}
