package io.lorlato.api;

/**
 * Cooperative cancellation with an optional deadline. A child made by {@link #withBudget} is cancelled with its
 * parent and expires at its own deadline or when the parent expires.
 */
public final class CancelToken {

    private final CancelToken parent;
    /** {@link System#nanoTime()} at which this token expires, or {@code null} for no deadline. */
    private final Long deadline;
    private volatile boolean cancelled;

    /** A token with no deadline. */
    public CancelToken() {
        this(null, null);
    }

    private CancelToken(CancelToken parent, Long deadline) {
        this.parent = parent;
        this.deadline = deadline;
    }

    /** A child that expires {@code ms} milliseconds from now; 0 or less sets no deadline. */
    public CancelToken withBudget(long ms) {
        return new CancelToken(this, ms > 0 ? System.nanoTime() + ms * 1_000_000 : null);
    }

    /** Cancels this token and its children. */
    public void cancel() {
        cancelled = true;
    }

    /** Whether this token or its parent was cancelled. */
    public boolean isCancelled() {
        return cancelled || (parent != null && parent.isCancelled());
    }

    /** Whether this token's deadline or its parent's has passed. */
    public boolean isExpired() {
        return (deadline != null && System.nanoTime() - deadline >= 0) || (parent != null && parent.isExpired());
    }

    /** Whether the work should stop: cancelled or expired. */
    public boolean shouldStop() {
        return isCancelled() || isExpired();
    }
}
