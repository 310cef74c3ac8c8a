package com.app.devlib.biz;

/**
 * Result of an app-server call: what 0 means success, msg tells why otherwise, obj is the
 * parsed data or null.
 */
public interface ResultCallback {
    /**
     * Runs on the main thread. what is the HTTP status when the server refuses, and -1 on network
     * or parse failure.
     */
    void onResult(int what, String msg, Object obj);
}
