/*
 * Holds one room device's detail: its identity, a runtime entry list, mode choices and the current
 * mode, switch values, readings, and the temperature and fan speed settings.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detail of one room device.
 */
public class AreaDetailBean {
    public int deviceId;
    public String deviceNo, name, coEquipType, heEquipType;
    public Runtime runtime;
    /**
     * Starts as an empty list, so a new instance can be iterated without a null check.
     */
    public List<ModeEleBean> modeEleList = new ArrayList<>();
    public ModeEleBean mode;
    public String switchFalseValue, switchTrueValue, switchValue;
    public String temperature, humidity;
    public TempSetBean tempSet;
    public WindSpeedSetBean windSpeedSet;

    public static class Runtime {
        public Boolean enable;
        /**
         * Each map is one runtime entry of string pairs; the list is empty by default.
         */
        public ArrayList<Map<String, String>> list = new ArrayList<>();
    }
}
