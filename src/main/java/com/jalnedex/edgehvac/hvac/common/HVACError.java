package com.jalnedex.edgehvac.hvac.common;

/**
 * Error codes of replies and stage messages; code is boxed like SystemStageMessage.getRetCode().
 */
public enum HVACError {

    NONE(0),
    ERROR_OTHERS(1001),
    // 配置文件缺失
    ERROR_CONFIG_NOT_FOUND(2001),
    // 配置文件错误
    ERROR_CONFIG_INVALID(2002),
    ;

    public final Integer code;

    HVACError(Integer code) {
        this.code = code;
    }
}
