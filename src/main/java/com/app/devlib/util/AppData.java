package com.app.devlib.util;

import java.util.Map;

/**
 * App-wide data loaded at start.
 */
public class AppData {
    /** The app config from the app server; null until it has been fetched. */
    public static Map<String, Object> appConf;
}
