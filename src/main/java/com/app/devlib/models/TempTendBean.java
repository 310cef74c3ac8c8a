package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

/**
 * One chart sample: a time label and its value.
 */
public class TempTendBean extends BaseBean {
    public String time;
    /**
     * Primitive float, so an unset value is 0, not null.
     */
    public float value;
}
