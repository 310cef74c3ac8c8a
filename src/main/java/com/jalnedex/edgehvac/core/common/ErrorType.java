package com.jalnedex.edgehvac.core.common;

/**
 * 设备错误类型; any value other than NONE blocks writes.
 */
public enum ErrorType {

    NONE(0),

    // no connection to the device
    DISCONNECT(1),

    // connected, but the read failed
    READ_FAILURE(2),
    ;

    public final int code;

    ErrorType(int code) {
        this.code = code;
    }

    /**
     * Identity comparison, the same as ==, since each enum constant exists only once.
     */
    public boolean equal(ErrorType other) {
        return this == other;
    }
}
