package com.app.devlib.models;

/**
 * One element of a device's mode enum.
 */
public class ModeEleBean {
    /**
     * Same three fields as WindSpeedSetBean.Datatype.Element, all kept as strings.
     */
    public String key, value, text;
}
