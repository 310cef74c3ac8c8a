package com.app.devlib.models;

import java.util.Map;

/**
 * The app config served by the app server.
 */
public class AppConfigBean {
    /**
     * Filled from the appConf key of the app/config data; null when that key is absent.
     */
    public Map<String, Object> appConf;
}
