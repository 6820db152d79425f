package io.lorlato.api;

/** A range of source lines, 1-based and inclusive. */
public record SourceRange(int startLine, int endLine) {}
