package com.jalnedex.edgehvac.hvac.common;

/**
 * Error codes of replies and stage messages; code is boxed like SystemStageMessage.getRetCode().
 */
public enum HVACError {

    NONE(0, "success"),
    ERROR_OTHERS(1001, "others message failure"),
    // 配置文件缺失
    ERROR_CONFIG_NOT_FOUND(2001, "configuration file not found"),
    // 配置文件错误
    ERROR_CONFIG_INVALID(2002, "configuration file invalid"),
    ;

    public final Integer code;

    public final String message;

    HVACError(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean equal(HVACError other) {
        return this == other;
    }
}
