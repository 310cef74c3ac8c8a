/*
 * Maps the installation JSON onto a tree of beans: the edge settings with their run schedule, the
 * consumables, and one device list per category. Every bean ignores unknown JSON keys. fromFile
 * reads any given file with the shared MAPPER. updateProductInfoToDisk always writes to FILE_NAME
 * under the event bus's base path, so the file read and the file written can differ. Callers
 * change the lists and expands maps in place, then call the write method to persist them.
 */
package com.jalnedex.edgehvac.hvac.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The installation: edge settings, supplies and the devices of every category, as kept in
 * productInfo.json under ReallinksEventBus.getPath().
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RLProductInfo {

    public static final String FILE_NAME = "productInfo.json";

    /**
     * One indented mapper is shared by reading, writing and RLCon.of. A configured ObjectMapper is
     * thread-safe, and INDENT_OUTPUT pretty-prints the written file.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * The field initialisers mean a key absent from the JSON leaves an empty Edge or list rather
     * than null. An explicit JSON null still sets the field to null.
     */
    private Edge edge = new Edge();

    private List<RLCon> supplies = new ArrayList<>();

    private List<RLDevice> host = new ArrayList<>();

    private List<RLDevice> freshAir = new ArrayList<>();

    private List<RLDevice> heatExchange = new ArrayList<>();

    private List<RLDevice> terminal = new ArrayList<>();

    private List<RLDevice> smartHome = new ArrayList<>();

    private List<RLDevice> smartCar = new ArrayList<>();

    private List<RLDevice> other = new ArrayList<>();

    private List<RLDevice> spray = new ArrayList<>();

    public static RLProductInfo fromFile(File file) throws IOException {
        return MAPPER.readValue(file, RLProductInfo.class);
    }

    /**
     * Writes the whole installation back to productInfo.json.
     */
    public synchronized void updateProductInfoToDisk() throws IOException {
        // The path is built by plain concatenation, so getPath() must end with a separator.
        // synchronized keeps two writes of the same instance from interleaving.
        MAPPER.writeValue(new File(ReallinksEventBus.getPath() + FILE_NAME), this);
    }

    /**
     * A configured device: model (meta expands, properties) and protocol are kept as given.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RLDevice {

        private String deviceId;

        private String deviceName;

        private String deviceIcon;

        // areaPath, rolePath, setting, deviceLink, runtime, enable
        private Map<String, Object> expands = new LinkedHashMap<>();

        private JsonNode model;

        private JsonNode protocol;

        /**
         * Recreates the map when a JSON null left expands null, then puts the entry. An existing
         * key is overwritten in place, and LinkedHashMap keeps the order of first insertion.
         */
        public void addExpand(String key, Object value) {
            if (expands == null) {
                expands = new LinkedHashMap<>();
            }
            expands.put(key, value);
        }
    }

    /**
     * 耗材: rp is the remaining percentage.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RLCon {

        private String id;

        private String name;

        private Double rp;

        private String maintDate;

        public static RLCon of(JsonNode content) throws IOException {
            // treeToValue binds the tree with the same mapper and throws on a type mismatch, for
            // example rp given as a non-numeric string such as "abc".
            return MAPPER.treeToValue(content, RLCon.class);
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Edge {

        private RunTime runtime = new RunTime();

        // commPortId, com<n>, mqttHost, mqttPort, slavePort
        private Map<String, Object> expands = new LinkedHashMap<>();

        /**
         * System on/off schedule.
         */
        @Data
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RunTime {

            /**
             * A Boolean rather than a boolean, so the JSON may carry null; the default is false.
             */
            private Boolean enable = false;

            private List<Item> list = new ArrayList<>();

            @Data
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Item {

                // "HH:mm"
                private String start;

                private String end;
            }
        }
    }
}
