/*
 * Holds chart rows, each a map from a field name to its value.
 */
package com.app.devlib.models;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartBean {
    public ArrayList<HashMap<String, Object>> itemBeans = new ArrayList<>();
}
