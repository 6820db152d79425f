package io.lorlato.api;

/** A place in a file: path, line range, element index, role, side and revision. */
public record Location(String path, SourceRange range, Integer elementIndex, String role, String side,
                       String revision) {}
