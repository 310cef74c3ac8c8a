/*
 * Fan speed setting: the current value plus a data type whose elements list the allowed choices.
 */
package com.app.devlib.models;

import java.util.List;

/**
 * Fan speed setting with its enum elements.
 */
public class WindSpeedSetBean {
    public Datatype dataType;
    public String value;

    public static class Datatype {
        public String type;
        /**
         * Has no default list, so it stays null until something sets it.
         */
        public List<Element> elements;

        public static class Element {
            public String key, value, text;
        }
    }
}
