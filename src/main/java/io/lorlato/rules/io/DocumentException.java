/*
 * Unchecked error raised while loading a document; a positive line and column give a 1-based
 * source position, while 0 for both means no position is known.
 */
package io.lorlato.rules.io;

import java.io.Serial;

/** A document failed to load or validate. Carries a JSON Pointer where relevant. */
public final class DocumentException extends RuntimeException {

    @Serial private static final long serialVersionUID = 1L;

    /**
     * The loader passes null here in each of its throws.
     */
    private final String pointer;
    private final int line;
    private final int column;

    public DocumentException(String message, String pointer, int line, int column) {
        super(message);
        this.pointer = pointer;
        this.line = line;
        this.column = column;
    }

    public String pointer() {
        return pointer;
    }

    public int line() {
        return line;
    }

    public int column() {
        return column;
    }
}
