package io.lorlato.api;

/** How completely a file could be analysed. */
public enum AnalysisQuality {
    /** No analysable facts. */
    UNAVAILABLE,
    /** Syntax only, no resolved bindings. */
    SYNTAX_ONLY,
    /** Parsed after error recovery. */
    RECOVERED,
    /** Analysed in full. */
    FULL
}
