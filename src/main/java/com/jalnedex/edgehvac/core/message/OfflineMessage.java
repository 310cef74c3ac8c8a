/*
 * Event posted when a read fails and the device was online, or when a device's first state after
 * start is offline; of stamps the creation time.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * 设备离线
 */
@Data
public class OfflineMessage {

    private String messageId;

    private String deviceId;

    private long timestamp;

    public static OfflineMessage of(String messageId, String deviceId) {
        OfflineMessage message = new OfflineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(System.currentTimeMillis());
        return message;
    }
}
