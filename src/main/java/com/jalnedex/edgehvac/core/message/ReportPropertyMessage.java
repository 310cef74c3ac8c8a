/*
 * Values posted after a read: all read values when the read was asked for or the device just came
 * online, otherwise only those that changed. messageId is the command's, or the current time in
 * milliseconds for polls.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

import java.util.Map;

/**
 * 属性上报
 */
@Data
public class ReportPropertyMessage {

    private String messageId;

    private String deviceId;

    private long timestamp;

    // property id to value
    private Map<String, Object> properties;

    public static ReportPropertyMessage of(String messageId, String deviceId,
            Map<String, Object> properties) {
        ReportPropertyMessage message = new ReportPropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(System.currentTimeMillis());
        message.setProperties(properties);
        return message;
    }
}
