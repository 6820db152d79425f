package io.lorlato.api;

/** The business verdict of a finding. */
public enum BusinessVerdict {
    UNDETERMINED
}
