package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 设备模型: model expands (deviceType, bind, ...) and the property list.
 */
@Data
public class DeviceMetadata {

    private Map<String, Object> expands;

    private List<PropertyMetadata> properties = new ArrayList<>();

    /**
     * Parses a device entry's "model" node: { "expands": {...}, "properties": [...] }.
     */
    public static DeviceMetadata of(JsonNode model) {
        DeviceMetadata metadata = new DeviceMetadata();
        // Always a map, even when the model has no expands.
        metadata.setExpands(CommonMetadata.toMap(model.get("expands")));
        JsonNode properties = model.get("properties");
        if (properties != null) {
            // Keeps the order of the JSON array. A missing properties node leaves the list empty.
            properties.forEach(it -> metadata.getProperties().add(CommonMetadata.of(it)));
        }
        return metadata;
    }
}
