package io.lorlato.rules.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/** A rule test suite document: the test cases for one rule version. */
public record TestSuiteDefinition(
    String testFormatVersion,
    String ruleId,
    String ruleVersion,
    List<TestCase> cases,
    /** Display name of the source this suite was parsed from (diagnostics). */
    String sourceFile) {

  /**
   * cases is stored as an unmodifiable copy; a null list or element throws NullPointerException.
   */
  public TestSuiteDefinition {
    cases = List.copyOf(cases);
  }

  /**
   * Parsed from each case's kind field by exact constant name.
   */
  public enum Kind {
    POSITIVE,
    NEGATIVE,
    BOUNDARY
  }

  /**
   * The parser leaves selectMethod, selectMember and projectConfig null when absent, but always
   * sets expect.
   */
  public record TestCase(
      String id,
      Kind kind,
      String description,
      String project,
      String file,
      String selectMethod,
      String selectMember,
      ProjectOverride projectConfig,
      /** Per-case parameter values. */
      Map<String, JsonNode> parameters,
      Expectation expect,
      /** Optional base version of the case; {@code null} when absent. */
      Base base) {
    /**
     * null parameters become an empty map. Otherwise the map is copied, and a null key or value
     * throws.
     */
    public TestCase {
      parameters = parameters == null ? Map.of() : Map.copyOf(parameters);
    }
  }

  /** The base half of a base-aware case. */
  public record Base(String project, String file, String revision) {}

  /** Extra case-level project settings. */
  public record ProjectOverride(
      String sourceLevel,
      Boolean resolveBindings,
      String encoding,
      List<String> sourceRoots) {}

  /** Behaviour expectations for one case. */
  public record Expectation(
      String execution,
      Integer findingCount,
      Integer rawFindingCount,
      Integer suppressedCount,
      Integer primaryElementIndex,
      List<Integer> relatedElementIndices,
      String businessVerdict,
      JsonNode evidence,
      List<String> coverageIssues,
      String analysisQuality,
      List<String> notes) {}
}
