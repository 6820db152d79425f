package io.lorlato.rules.model;

/** Rule lifecycle status. */
public enum RuleStatus {
  /**
   * Parsed from the status field by exact constant name.
   */
  DRAFT,
  CANDIDATE,
  APPROVED,
  DEPRECATED,
  RETIRED
}
