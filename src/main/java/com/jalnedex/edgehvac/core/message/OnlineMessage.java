/*
 * Event posted when a read succeeds and the device was offline, or when a device's first state
 * after start is online; of stamps the creation time.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * 设备上线
 */
@Data
public class OnlineMessage {

    private String messageId;

    private String deviceId;

    private long timestamp;

    public static OnlineMessage of(String messageId, String deviceId) {
        OnlineMessage message = new OnlineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(System.currentTimeMillis());
        return message;
    }
}
