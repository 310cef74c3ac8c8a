/*
 * Holds the wire strings that OthersManage compares with a message's type and subType fields, and
 * getName returns the string for each constant.
 */
package com.jalnedex.edgehvac.hvac.business.others;

public enum OthersType {

    /**
     * 配件更新
     */
    SUPPLIES("supplies"),
    /**
     * The update, add and delete subtypes are checked only under supplies, and get only under
     * weather.
     */
    UPDATESUPPLIES("update"),

    ADDSUPPLIES("add"),

    DELETESUPPLIES("delete"),

    GET("get"),

    /**
     * 设置系统运行时信息
     */
    SYSRUNTIMESET("sysRuntimeSet"),
    /**
     * 设置设备运行时信息
     */
    DEVICERUNTIMESET("deviceRuntimeSet"),

    /**
     * 天气信息
     */
    WEATHER("weather"),

    /**
     * 设备分区
     */
    DEVICEAREA("deviceArea"),

    /**
     * 设备配置
     */
    DEVICEENABLE("deviceEnable"),
    ;

    String name;

    OthersType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
