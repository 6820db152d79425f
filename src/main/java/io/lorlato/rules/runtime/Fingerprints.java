package io.lorlato.rules.runtime;

import io.lorlato.rules.io.CanonicalJson;

import java.nio.charset.StandardCharsets;

/**
 * Stable finding fingerprints, built only from the rule id, the file path and the
 * detector-supplied anchor.
 */
public final class Fingerprints {
    private Fingerprints() {}

    /**
     * SHA-256 over the UTF-8 bytes of ruleId "\n" path "\n" anchor, as hex,
     * first 32 chars.
     */
    public static String of(String ruleId, String path, String anchor) {
        // Newline separators keep fields from running together, so ("ab","c") and ("a","bc") hash
        // differently.
        String material = ruleId + "\n" + path + "\n" + anchor;
        // 32 hex chars keep 128 of the digest's 256 bits.
        return CanonicalJson.sha256Hex(material.getBytes(StandardCharsets.UTF_8))
                .substring(0, 32);
    }
}
