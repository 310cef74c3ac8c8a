package com.jalnedex.edgehvac.hvac.common;

/**
 * Stage events of the edge runtime, as (type, subType).
 */
public enum RLEventType {

    // 初始化配置
    INIT_INITCONFIG("init", "initConfig"),
    /**
     * New stages go above this line; SystemStageMessage.of copies both strings into the message.
     */
    ;

    private final String type;

    private final String subType;

    RLEventType(String type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }
}
