package io.lorlato.rules.spi;

import java.io.Serial;

/** Thrown by a {@link Detector} that cannot analyse a unit; the code becomes the coverage issue's code. */
public final class DetectorFailureException extends RuntimeException {

    @Serial private static final long serialVersionUID = 1L;

    private final String code;

    public DetectorFailureException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
