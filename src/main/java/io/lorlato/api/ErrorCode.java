package io.lorlato.api;

/** The code of a validation issue. */
public enum ErrorCode {
    UNSUPPORTED_FORMAT,
    INVALID_RULE,
    PACKAGE_INVALID,
    UNSUPPORTED_CAPABILITY,
    INVALID_CONFIGURATION,
    PACKAGE_UNTRUSTED
}
