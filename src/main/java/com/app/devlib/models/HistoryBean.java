/*
 * Groups a device's energy summary with a free-form map of its other readings.
 */
package com.app.devlib.models;

import java.util.HashMap;

public class HistoryBean {
    public EnergyBean energy=new EnergyBean();
    public HashMap<String,Object> deviceData=new HashMap<>();
}
