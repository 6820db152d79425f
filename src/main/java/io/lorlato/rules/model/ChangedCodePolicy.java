package io.lorlato.rules.model;

/** How a rule intersects with patch hunks. */
public enum ChangedCodePolicy {
  /** Report only when the finding's primary element intersects a modified range. */
  INTERSECT_CONTAINER,
  /** Report for the whole file if any hunk touches it. */
  WHOLE_FILE
}
