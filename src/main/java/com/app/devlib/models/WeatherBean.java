/*
 * Weather fields, each held as a String, including numeric ones such as temp and pm25.
 */
package com.app.devlib.models;

public class WeatherBean {
    public String aqiLevel, area, city, temp, humidity, condition, icon, pm25, province;
}
