package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.OperatorProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 写属性命令, posted on the event bus; each property's sValue is the value to write. With a bound
 * device, bindDeviceId and protocol are the bound device's, so the write goes through it.
 */
@Data
public class WritePropertyCommand {

    private String messageId;

    private String deviceId;

    private String bindDeviceId;

    /**
     * Matched by identity against the devices' protocols. With no match, the operator of
     * deviceId's own device writes.
     */
    private OperatorProtocol protocol;

    // 能力项id, null for a whole property
    private String capabilityId;

    /**
     * A struct property's sValue must be JSON object text. Other properties need a writeFlag
     * expand, or they are skipped.
     */
    private List<PropertyMetadata> properties = new ArrayList<>();

    public static WritePropertyCommand of(String messageId, String deviceId, String bindDeviceId,
            OperatorProtocol protocol) {
        WritePropertyCommand command = new WritePropertyCommand();
        command.setMessageId(messageId);
        command.setDeviceId(deviceId);
        command.setBindDeviceId(bindDeviceId);
        command.setProtocol(protocol);
        return command;
    }

    public void addProperty(PropertyMetadata propertyMetadata) {
        properties.add(propertyMetadata);
    }
}
