package com.jalnedex.edgehvac.core.exception;

/**
 * The device link could not be opened.
 */
public class ConnectException extends Exception {

    /**
     * DeviceIO maps this to DISCONNECT, and any other exception to READ_FAILURE.
     */
    public ConnectException(String message) {
        super(message);
    }
}
