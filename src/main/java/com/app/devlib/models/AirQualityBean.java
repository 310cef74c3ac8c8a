package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * One air-quality reading; key is the sensor property id.
 */
public class AirQualityBean extends BaseBean {
    /**
     * value stays text; callers parse it when they need a number.
     */
    public String key, name, unit, value;
}
