/*
 * Holds one property or struct field parsed from a model JSON node, with its runtime value and the
 * value to write. Expands become a plain mutable map through Jackson, and capabilities are keyed
 * by their id, so a later duplicate id replaces an earlier one. DeviceIO reads expand keys such as
 * readFlag, writeFlag, scalingFactor and b.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 属性元信息: the PropertyMetadata of a device model and the fields of a struct.
 */
@Data
public class CommonMetadata implements PropertyMetadata {

    /**
     * One shared mapper, used only by toMap.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String id;

    private String name;

    private String remark;

    // 读写模式, "r" when not configured
    private String accessMode = "r";

    private MetaDataType metaDataType;

    private Map<String, CapacityMetadata> capabilities = new LinkedHashMap<>();

    private Map<String, Object> expands = new LinkedHashMap<>();

    // 运行时的值
    private volatile Object value;

    // 期望写入的值
    private volatile Object sValue;

    /**
     * Parses { id, name, remark?, accessMode?, dataType?, expands?, capabilities? }.
     */
    public static CommonMetadata of(JsonNode jsonNode) {
        CommonMetadata metadata = new CommonMetadata();
        metadata.setId(MetaDataType.text(jsonNode, "id"));
        metadata.setName(MetaDataType.text(jsonNode, "name"));
        metadata.setRemark(MetaDataType.text(jsonNode, "remark"));
        String accessMode = MetaDataType.text(jsonNode, "accessMode");
        if (accessMode != null) {
            metadata.setAccessMode(accessMode);
        }
        // hasNonNull skips both a missing and a JSON null dataType, which leaves metaDataType
        // null.
        if (jsonNode.hasNonNull("dataType")) {
            metadata.setMetaDataType(MetaDataType.of(jsonNode.get("dataType")));
        }
        // Always a fresh map, so expands is never null even without an expands key; DeviceIO calls
        // get on it directly.
        metadata.setExpands(toMap(jsonNode.get("expands")));
        JsonNode capabilities = jsonNode.get("capabilities");
        // A missing key keeps the empty default map; forEach walks array elements, or the values
        // of an object node.
        if (capabilities != null) {
            capabilities.forEach(it -> {
                CapacityMetadataImp capacity = CapacityMetadataImp.of(it);
                metadata.getCapabilities().put(capacity.getId(), capacity);
            });
        }
        return metadata;
    }

    /**
     * An object node as a mutable Jackson map (LinkedHashMap/ArrayList values); empty when absent.
     */
    static Map<String, Object> toMap(JsonNode node) {
        // A null, missing or non-object node, such as an array or text, gives an empty map instead
        // of failing.
        if (node == null || !node.isObject()) {
            return new LinkedHashMap<>();
        }
        return MAPPER.convertValue(node, new TypeReference<LinkedHashMap<String, Object>>() {
        });
    }
}
