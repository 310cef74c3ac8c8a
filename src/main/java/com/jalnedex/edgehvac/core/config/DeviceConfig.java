package com.jalnedex.edgehvac.core.config;

import lombok.Data;

/**
 * 设备通信配置; fields are filled from the protocol expands by the operators.
 */
@Data
public abstract class DeviceConfig {

    /**
     * Name of the transport constant.
     */
    abstract String getType();
}
