/*
 * Reads service settings from a JSON file into a bean whose only bound part is
 * properties.freshAir, a loose map of named values. Unknown keys at either level are ignored, and
 * a missing properties object leaves the empty default.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import lombok.Data;

/**
 * Service settings from productService.json, e.g. the fresh-air base setpoints.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductService {

    public static final String FILE_NAME = "productService.json";

    private Properties properties = new Properties();

    /**
     * Uses a new mapper on each call. Values in freshAir keep their JSON types, so a number stays
     * an Integer or a Double.
     */
    public static ProductService fromFile(File file) throws IOException {
        return new ObjectMapper().readValue(file, ProductService.class);
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Properties {

        // suAirTarTempCo/He, suAirTarHumiCo/He, reAirTarTempCo/He, reAirTarHumiCo/He, suAirTarDewP, reAirTarDewP
        private HashMap<String, Object> freshAir = new HashMap<>();
    }
}
