/*
 * Air-system state for one device: on/off switch, mode, fan speed and scene held as strings that
 * match the constants below, plus a status code, runtime entries, a device number and air-quality
 * readings. Only the list fields are initialised; mode, fanSpeed, scene, deviceNo and runtime
 * start null.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemStateBean extends BaseBean {
    public static final String MODE_REFRIGERATION = "refrigeration";
    public static final String MODE_HEATING = "heating";
    public static final String MODE_DEHUMIDITY = "dehumidity";
    public static final String MODE_VENTILATE = "ventilate";
    public static final String SCENES_LEAVEHOME = "leaveHome";
    public static final String SCENES_DEFAULT = "default";
    public static final String FANSPEED_HIGHWIND = "highWind";
    public static final String FANSPEED_MEDIWIND = "mediWind";
    public static final String FANSPEED_LOWWIND = "lowWind";
    public static final String FANSPEED_S_HIGHWIND = "sHighWind";
    public static final String FANSPEED_S_LOWWIND = "sLowWind";
    public boolean systemSwitch;
    public String mode;  //模式
    public String fanSpeed; //风速，见 FANSPEED_*
    public String scene; //场景，leaveHome、default
    public int status;
    public Runtime runtime;
    public String deviceNo;
    public List<AirQualityBean> airQualitys = new ArrayList<>();

    /**
     * enable is a Boolean, so it can be null as well as true or false; each list entry is a
     * string-to-string map.
     */
    public static class Runtime {
        public Boolean enable;
        public ArrayList<Map<String,String>> list = new ArrayList<>();
    }
}
