/*
 * One named property with a key, a value and a unit, the last two empty by default.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class PropertyBaseBean extends BaseBean {
    public String name, key, value="", unit="";
}
