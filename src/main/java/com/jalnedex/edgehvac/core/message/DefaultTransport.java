package com.jalnedex.edgehvac.core.message;

/**
 * 设备通信方式; the names are the "type" of a device's protocol node.
 */
public enum DefaultTransport {

    /**
     * Renaming a constant changes the type text the configuration must use.
     */
    MODBUS_TCP,

    MODBUS_RTU,
}
