/*
 * Holds the cloud weather report as strings. of binds it from a JSON tree, and updateInfoToDisk
 * caches it as JSON in a file under the event bus's base path.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.io.IOException;

import lombok.Data;

/**
 * Weather from the cloud, cached in temp/weather.json.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherInfo implements Jsonable {

    private String aqiLevel;

    private String area;

    private String city;

    private String temp;

    private String humidity;

    private String condition;

    private String icon;

    private String pm25;

    private String province;

    public static String getFilePath() {
        return ReallinksEventBus.getPath() + "temp/weather.json";
    }

    /**
     * Every field is a String, so numeric JSON values are bound as their text; for example, 23
     * becomes "23".
     */
    public static WeatherInfo of(JsonNode content) throws IOException {
        return new ObjectMapper().treeToValue(content, WeatherInfo.class);
    }

    public void updateInfoToDisk() throws IOException {
        File file = new File(getFilePath());
        // Creates the temp directory first, because writeValue does not create parent directories.
        // The result of mkdirs is not checked, so a failure surfaces as the IOException from the
        // write.
        file.getParentFile().mkdirs();
        new ObjectMapper().writeValue(file, this);
    }
}
