/*
 * Holds one property row: key, name, and value and unit text, defaulting empty.
 */
package com.app.ral.home;

import com.app.devlib.base.BaseBean;

public class PropertyBaseBean extends BaseBean {
    public String key;
    public String name;
    public String value = "";
    public String unit = "";
}
