package io.lorlato.analysis.diff;

import io.lorlato.api.SourceRange;

import java.util.List;

/** The changed lines of a file: every line, or only the given ranges. */
public final class ChangedLines {

    private static final ChangedLines ALL = new ChangedLines(true, List.of());

    private final boolean all;
    private final List<SourceRange> ranges;

    private ChangedLines(boolean all, List<SourceRange> ranges) {
        this.all = all;
        this.ranges = ranges;
    }

    /** Every line counts as changed. */
    public static ChangedLines all() {
        return ALL;
    }

    /** Only the lines of these ranges changed. */
    public static ChangedLines of(List<SourceRange> ranges) {
        return new ChangedLines(false, List.copyOf(ranges));
    }

    /** Whether every line counts as changed. */
    public boolean isAll() {
        return all;
    }

    /** Whether no line changed. */
    public boolean isEmpty() {
        return !all && ranges.isEmpty();
    }

    /** Whether any changed line lies inside the range. */
    public boolean intersects(SourceRange range) {
        return all || ranges.stream()
                .anyMatch(r -> r.startLine() <= range.endLine() && range.startLine() <= r.endLine());
    }
}
