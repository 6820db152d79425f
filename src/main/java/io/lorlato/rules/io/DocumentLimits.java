package io.lorlato.rules.io;

/** Bounds on untrusted document intake. Exceeding any limit is a hard load error. */
public record DocumentLimits(int maxBytes, int maxDepth, int maxNodes) {

    /** Tight bounds. */
    public static DocumentLimits defaults() {
        // 256 KiB, 32 levels, 20,000 nodes.
        return new DocumentLimits(256 * 1024, 32, 20_000);
    }

    /** Repository manifests: larger but still bounded. */
    public static DocumentLimits manifests() {
        // 4 MiB, 32 levels, 200,000 nodes.
        return new DocumentLimits(4 * 1024 * 1024, 32, 200_000);
    }
}
