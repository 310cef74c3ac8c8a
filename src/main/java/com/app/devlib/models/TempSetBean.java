package com.app.devlib.models;

/**
 * Temperature setpoint with its number type limits.
 */
public class TempSetBean {
    /**
     * Limits and step stay strings; callers must parse them before comparing values.
     */
    public String step, min, max, unit, type, value;
}
