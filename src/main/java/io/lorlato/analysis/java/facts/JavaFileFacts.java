package io.lorlato.analysis.java.facts;

import io.lorlato.api.AnalysisQuality;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** The facts of one Java file: its project-relative path, its source and how completely it was analysed. */
public record JavaFileFacts(String path, Source source, AnalysisQuality quality) {

    /** The source text of a file. */
    public record Source(String text) {

        /** Hex SHA-256 of the UTF-8 text. */
        public String contentHash() {
            try {
                return HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
