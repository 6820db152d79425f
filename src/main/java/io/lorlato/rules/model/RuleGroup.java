package io.lorlato.rules.model;

/** Rule taxonomy group. */
public enum RuleGroup {
  /**
   * Rules that omit a group are assigned GENERAL.
   */
  GENERAL,
  PERFORMANCE,
  SECURITY
}
