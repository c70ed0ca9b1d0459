package org.talend.jobbuilder.model;

import java.util.List;

/**
 * Messages that an application prints when it fails, so that a run can fail even when the
 * application's exit code does not tell.
 */
public enum ERuntimeError {

    INSTALL_FAILED("Installation failed"),

    NO_REPOSITORY("No repository found at");

    private final String message;

    ERuntimeError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public static List<ERuntimeError> getErrorsForP2Install() {
        return List.of(INSTALL_FAILED, NO_REPOSITORY);
    }
}
