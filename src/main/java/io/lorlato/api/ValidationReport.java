package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** The outcome of validating documents: the stage reached, the issues and the development requests. */
public final class ValidationReport {

    /** How far validation got. */
    public enum Stage {
        STAGED,
        PARSED,
        SCHEMA_VALIDATED,
        CAPABILITY_VALIDATED,
        COMPILED
    }

    /** One problem: severity, code, file, JSON Pointer and message. */
    public static final class Issue {

        public final Severity severity;
        public final ErrorCode code;
        public final String file;
        public final String pointer;
        public final String message;

        public Issue(Severity severity, ErrorCode code, String file, String pointer, String message) {
            this.severity = severity;
            this.code = code;
            this.file = file;
            this.pointer = pointer;
            this.message = message;
        }
    }

    public boolean ok = true;
    public Stage stage;
    public List<Issue> issues = new ArrayList<>();
    public List<String> developmentRequests = new ArrayList<>();

    /** Appends an ERROR issue. */
    public void error(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue(Severity.ERROR, code, file, pointer, message));
    }

    /** Appends a WARNING issue. */
    public void warning(ErrorCode code, String file, String pointer, String message) {
        issues.add(new Issue(Severity.WARNING, code, file, pointer, message));
    }

    /** Whether any issue is an ERROR. */
    public boolean hasErrors() {
        return issues.stream().anyMatch(i -> i.severity == Severity.ERROR);
    }
}
