/*
 * Three activation failures, each paired with a fixed int code from 1 to 3 that getCode returns.
 */
package com.belrobex.dixim.android.definitions;

public enum ActivationErrorCode {
    TIMEOUT(1),
    NOT_EXIST_DEVICE(2),
    SERVER_ERROR(3)
    ;

    private final int code;

    private ActivationErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
