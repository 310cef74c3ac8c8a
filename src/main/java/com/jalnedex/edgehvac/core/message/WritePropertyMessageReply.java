/*
 * Reply to a write command, posted only when at least one property was written; messageId and
 * deviceId come from the command, and properties hold the written values, including
 * "property-capability" entries.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

import java.util.Map;

/**
 * 写属性回复
 */
@Data
public class WritePropertyMessageReply {

    private String messageId;

    private String deviceId;

    private long timestamp;

    // property id to value
    private Map<String, Object> properties;

    public static WritePropertyMessageReply of(String messageId, String deviceId,
            Map<String, Object> properties) {
        WritePropertyMessageReply message = new WritePropertyMessageReply();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(System.currentTimeMillis());
        message.setProperties(properties);
        return message;
    }
}
