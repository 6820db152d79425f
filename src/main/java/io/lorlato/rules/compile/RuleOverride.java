package io.lorlato.rules.compile;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.Severity;

import java.util.List;
import java.util.Map;

/**
 * One settings layer for a rule. Null {@code enabled} or {@code severity} leave the value alone; {@code include}
 * narrows and {@code exclude} widens the exclusions; {@code source} names the layer.
 */
public record RuleOverride(
        Boolean enabled,
        Severity severity,
        List<String> include,
        List<String> exclude,
        Map<String, JsonNode> parameters,
        String source,
        String reason) {}
