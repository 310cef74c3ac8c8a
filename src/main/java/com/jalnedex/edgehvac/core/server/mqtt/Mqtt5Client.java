package com.jalnedex.edgehvac.core.server.mqtt;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud MQTT link.
 */
public class Mqtt5Client {

    private static final Mqtt5Client INSTANCE = new Mqtt5Client();

    /**
     * Device ids whose online/offline message is resent until the cloud acks it.
     */
    public final Set<String> resendSet = ConcurrentHashMap.newKeySet();

    private Mqtt5Client() {
    }

    public static Mqtt5Client getInstance() {
        return INSTANCE;
    }
}
