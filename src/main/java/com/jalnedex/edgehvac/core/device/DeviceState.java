/*
 * ONLINE after a successful read, OFFLINE on any read error.
 */
package com.jalnedex.edgehvac.core.device;

/**
 * 设备在线状态
 */
public enum DeviceState {

    ONLINE,

    OFFLINE,
    ;

    public boolean equal(DeviceState other) {
        return this == other;
    }
}
