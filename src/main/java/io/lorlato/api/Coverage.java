package io.lorlato.api;

/** What a review could not cover. */
public final class Coverage {

    /** One coverage issue of a rule on a file; {@code count} counts its repeats. */
    public static final class CoverageIssue {

        public String code;
        public String ruleId;
        public String path;
        public String detail;
        public int count;

        public CoverageIssue(String code, String ruleId, String path, String detail, int count) {
            this.code = code;
            this.ruleId = ruleId;
            this.path = path;
            this.detail = detail;
            this.count = count;
        }
    }
}
