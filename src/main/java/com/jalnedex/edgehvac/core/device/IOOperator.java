package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.List;
import java.util.Map;

/**
 * 设备读写操作
 */
public interface IOOperator {

    /**
     * Operator settings, e.g. "batchread" groups.
     */
    Map<String, Object> getExpands();

    /**
     * Device.of calls this with the protocol expands right after creating the operator.
     */
    void setExpands(Map<String, Object> data);

    /**
     * These defaults do nothing, for operators with no open or close step.
     */
    default void openDevice() {
    }

    default void closeDevice() {
    }

    /**
     * Reads the properties; returns property id to raw value.
     */
    Object batchRead(Device device, List<PropertyMetadata> propertyMetadatas) throws Exception;

    /**
     * Writes a raw value to the property.
     */
    void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception;
}
