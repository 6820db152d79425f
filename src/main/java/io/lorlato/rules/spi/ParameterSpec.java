package io.lorlato.rules.spi;

import io.lorlato.api.EngineCapabilities;

import java.util.List;

/**
 * One declared detector parameter: type, allowed values, bounds, default, whether it is required, and a description.
 */
public record ParameterSpec(
        String name,
        Type type,
        List<String> allowedValues,
        Long min,
        Long max,
        Object defaultValue,
        boolean required,
        String description) {

    /** Parameter types. */
    public enum Type {
        INTEGER,
        BOOLEAN,
        ENUM,
        ENUM_LIST,
        STRING
    }

    /**
     * Null allowed values become an empty immutable list; a null element throws.
     */
    public ParameterSpec {
        allowedValues = allowedValues == null ? List.of() : List.copyOf(allowedValues);
    }

    /** An integer parameter with a default and a range. */
    public static ParameterSpec integer(String name, long defaultValue, long min, long max, String description) {
        // Every factory builds an optional parameter (required is false). The default is not
        // checked against min and max.
        return new ParameterSpec(name, Type.INTEGER, List.of(), min, max, defaultValue, false, description);
    }

    /** A boolean parameter with a default. */
    public static ParameterSpec bool(String name, boolean defaultValue, String description) {
        return new ParameterSpec(name, Type.BOOLEAN, List.of(), null, null, defaultValue, false, description);
    }

    /** A single-valued enum over {@code values}. */
    public static ParameterSpec enumOf(String name, String defaultValue, List<String> values, String description) {
        return new ParameterSpec(name, Type.ENUM, values, null, null, defaultValue, false, description);
    }

    /** A multi-valued enum over {@code values}, default given. */
    public static ParameterSpec enumList(String name, List<String> defaultValue, List<String> values, String description) {
        // The default list is copied, so it must be non-null and free of null elements. Later
        // edits to the caller's list do not reach the spec.
        return new ParameterSpec(name, Type.ENUM_LIST, values, null, null, List.copyOf(defaultValue), false, description);
    }

    /** Projection onto the engine capabilities description. */
    public EngineCapabilities.ParameterInfo toInfo() {
        EngineCapabilities.ParameterInfo info = new EngineCapabilities.ParameterInfo();
        info.name = name;
        // The type is exported by its constant name, for example "ENUM_LIST".
        info.type = type.name();
        info.allowedValues.addAll(allowedValues);
        info.min = min;
        info.max = max;
        info.defaultValue = defaultValue;
        info.required = required;
        info.description = description;
        return info;
    }
}
