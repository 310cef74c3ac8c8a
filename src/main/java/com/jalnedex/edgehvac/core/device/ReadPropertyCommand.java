/*
 * Read request carried on the event bus; DeviceIO.onRead finds the device by deviceId, reads the
 * listed properties, and reports all of them under this messageId.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.OperatorProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 读属性命令, posted on the event bus.
 */
@Data
public class ReadPropertyCommand {

    private String messageId;

    private String deviceId;

    /**
     * Matched by identity (==) against each device's protocol, and the first match does the I/O;
     * when none matches, the device found by deviceId is used.
     */
    private OperatorProtocol protocol;

    private List<PropertyMetadata> properties = new ArrayList<>();

    public static ReadPropertyCommand of(String messageId, String deviceId, OperatorProtocol protocol) {
        ReadPropertyCommand command = new ReadPropertyCommand();
        command.setMessageId(messageId);
        command.setDeviceId(deviceId);
        command.setProtocol(protocol);
        return command;
    }

    public void addProperty(PropertyMetadata propertyMetadata) {
        properties.add(propertyMetadata);
    }
}
