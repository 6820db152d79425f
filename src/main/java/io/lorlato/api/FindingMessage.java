/*
 * Immutable message text of a finding: summary, explanation and suggestion, each fixed by the
 * constructor; the review example prints only the summary.
 */
package io.lorlato.api;

/** The rendered message of a finding. */
public final class FindingMessage {

    public final String summary;
    public final String explanation;
    public final String suggestion;

    public FindingMessage(String summary, String explanation, String suggestion) {
        this.summary = summary;
        this.explanation = explanation;
        this.suggestion = suggestion;
    }
}
