/*
 * Holds either a device node (readings, power, category, icon) or a group node whose children sit
 * in list and, grouped under string keys, in areaMap; both kinds use the same class, so children
 * can nest.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A room device, or a room group holding its devices in list and areaMap.
 */
public class AreaGroupBean {
    public int deviceId;
    public String deviceNo;
    public String temperature, humidity;
    public boolean power;
    public int categoryId;
    public String categoryName;
    public String icon;
    public String name;
    public String areaName;
    public List<AreaGroupBean> list = new ArrayList<>();
    /**
     * A HashMap, so the order in which the groups iterate is not defined.
     */
    public Map<String, List<AreaGroupBean>> areaMap = new HashMap<>();

    public AreaGroupBean() {
    }

    /**
     * Fills only the id and the name; every other field keeps its default of 0, false, null or an
     * empty collection.
     */
    public AreaGroupBean(int deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }
}
