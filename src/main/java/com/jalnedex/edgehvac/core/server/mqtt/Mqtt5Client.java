/*
 * Keeps one process-wide MQTT 5 link to the cloud broker and bridges it to the event bus. start()
 * builds a fresh async client whose connect listener subscribes the edge topics. Incoming
 * publishes run on one daemon thread and are routed by topic suffix to MqttResponse or
 * OthersManage. Bus events are serialized by Jackson and published at QoS 1 under the same root.
 * Online and offline notices are also stored per device and republished every five seconds while
 * the device id stays in resendSet.
 */
package com.jalnedex.edgehvac.core.server.mqtt;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientConfig;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.MqttResponse;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.others.OthersManage;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.model.FunctionMsg;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The cloud MQTT link: subscribes edge/<edgeId>/{property/write, property/read, function,
 * device/ack, others, others/info} and hands each body to its handler; publishes reports, write
 * replies, online/offline notices (resent until acked) and others replies as JSON.
 */
public class Mqtt5Client {

    /**
     * Created eagerly, so the constructor registers on the bus and starts the resend timer when
     * the class loads.
     */
    private static final Mqtt5Client INSTANCE = new Mqtt5Client();

    /**
     * Both subscribe() and receive() depend on these suffixes, so a new inbound topic needs an
     * entry here and a case in receive().
     */
    private static final String[] TOPICS = {"property/write", "property/read", "function", "device/ack", "others", "others/info"};

    private static final long RESEND_SECONDS = 5;

    /**
     * Device ids whose online/offline message is resent until the cloud acks it.
     */
    public final Set<String> resendSet = ConcurrentHashMap.newKeySet();

    // last online/offline notice per device id: {topic, json}
    private final Map<String, String[]> notices = new ConcurrentHashMap<>();

    // handles incoming messages and resends, one at a time
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "edgehvac-mqtt");
        t.setDaemon(true);
        return t;
    });

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * client and root are volatile because start() replaces them while bus pool threads and the
     * executor thread read them.
     */
    private volatile Mqtt5AsyncClient client;

    private volatile String root;

    private Mqtt5Client() {
        EventBusUtil.register(this);
        // The first resend runs five seconds after construction, then five seconds after each pass
        // ends. While there is no connection, each pass only logs the drops.
        executor.scheduleWithFixedDelay(this::resend, RESEND_SECONDS, RESEND_SECONDS, TimeUnit.SECONDS);
    }

    public static Mqtt5Client getInstance() {
        return INSTANCE;
    }

    /**
     * (Re)connects to the broker of the edge expands (mqttHost, mqttPort) as the edge id; the client
     * reconnects by itself and subscribes again on each connect.
     */
    public synchronized void start() {
        Map<String, Object> expands = ReallinksEventBus.getProductInfo().getEdge().getExpands();
        String edgeId = ReallinksEventBus.getDefaultMac();
        // Without a broker host or a MAC, any old client is left as it is.
        if (expands.get("mqttHost") == null || edgeId == null) {
            XLog.e("mqtt not started, no mqttHost or edge id");
            return;
        }
        if (client != null) {
            // the old session must be gone before the same client id connects again
            try {
                client.disconnect().get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                XLog.w("mqtt disconnect->" + e);
            }
        }
        // root is set before connect, so subscribe() and receive() of the new client use the new
        // prefix.
        root = "edge/" + edgeId + "/";
        // mqttPort may be a number or text because it is parsed from String.valueOf. An absent
        // port uses 1883, and non-numeric text throws NumberFormatException. Reconnect waits start
        // at 1 s and are capped at 10 s.
        client = MqttClient.builder().useMqttVersion5()
                .identifier(edgeId)
                .serverHost(String.valueOf(expands.get("mqttHost")))
                .serverPort(Integer.parseInt(String.valueOf(expands.getOrDefault("mqttPort", 1883))))
                .automaticReconnect().initialDelay(1, TimeUnit.SECONDS).maxDelay(10, TimeUnit.SECONDS).applyAutomaticReconnect()
                .addConnectedListener(context -> {
                    // The listener of a client that start() has since replaced does nothing, so
                    // only the current client subscribes.
                    if (isCurrent(context.getClientConfig())) {
                        subscribe();
                    }
                })
                .addDisconnectedListener(context -> {
                    XLog.w("mqtt disconnected->" + context.getCause());
                    if (!isCurrent(context.getClientConfig())) {
                        // a replaced client (its disconnect failed while not connected) stops reconnecting
                        context.getReconnector().reconnect(false);
                    }
                })
                .buildAsync();
        // Registered before connect so that no publish on the subscribed topics is missed.
        // Handling runs on executor, one at a time with resend().
        client.publishes(MqttGlobalPublishFilter.SUBSCRIBED, this::receive, executor);
        client.connect();
    }

    private boolean isCurrent(MqttClientConfig config) {
        return client != null && client.getConfig() == config;
    }

    /**
     * Runs on every connect and reconnect, with one QoS 1 subscription per suffix, e.g.
     * "edge/E1/property/write" for root "edge/E1/".
     */
    private void subscribe() {
        XLog.i("mqtt connected, subscribe " + root + "#");
        for (String topic : TOPICS) {
            client.subscribeWith().topicFilter(root + topic).qos(MqttQos.AT_LEAST_ONCE).send();
        }
    }

    private void receive(Mqtt5Publish publish) {
        // Strips the root prefix, so "edge/E1/others/info" gives "others/info".
        String topic = publish.getTopic().toString().substring(root.length());
        String body = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
        XLog.d("mqtt receive " + topic + "->" + body);
        switch (topic) {
            case "property/write":
                MqttResponse.realWritePropertyMsg(ReallinksEventBus.getDevices(), body);
                break;
            case "property/read":
                MqttResponse.realReadPropertyMsg(ReallinksEventBus.getDevices(), body);
                break;
            case "function":
                MqttResponse.realFunctionMsg(body);
                break;
            case "device/ack":
                MqttResponse.realOnlineOrOfflineMsg(body);
                break;
            case "others":
                OthersManage.getInstance().realOthersMsg(body);
                break;
            case "others/info":
                OthersManage.getInstance().realOthersInfoMsg(body);
                break;
            default:
                break;
        }
    }

    /**
     * Bus subscribers run on the bus pool threads, so publish() may be called from several threads
     * at once.
     */
    @Subscribe
    public void onReport(ReportPropertyMessage message) {
        publish("property/report", toJson(message));
    }

    @Subscribe
    public void onWriteReply(WritePropertyMessageReply message) {
        publish("property/write/reply", toJson(message));
    }

    @Subscribe
    public void onOnline(OnlineMessage message) {
        notice(message.getDeviceId(), "device/online", message);
    }

    @Subscribe
    public void onOffline(OfflineMessage message) {
        notice(message.getDeviceId(), "device/offline", message);
    }

    @Subscribe
    public void onOthersReply(OthersMessageReply message) {
        publish("others/reply", toJson(message));
    }

    /**
     * Cloud function calls stage the system state, as the panel does.
     */
    @Subscribe
    public void onFunction(FunctionMsg message) {
        message.stage();
    }

    /**
     * Only the latest notice per device is kept, so after online then offline, only offline is
     * resent.
     */
    private void notice(String deviceId, String topic, Object message) {
        String[] notice = {topic, toJson(message)};
        notices.put(deviceId, notice);
        // The id is added before the first send, so a resend pass picks it up even if this publish
        // is dropped.
        resendSet.add(deviceId);
        publish(notice[0], notice[1]);
    }

    private void resend() {
        // The concurrent key set is iterated weakly, so ids added or removed during a pass may or
        // may not be seen. An id with no stored notice is skipped.
        for (String deviceId : resendSet) {
            String[] notice = notices.get(deviceId);
            if (notice != null) {
                publish(notice[0], notice[1]);
            }
        }
    }

    private String toJson(Object message) {
        try {
            return mapper.writeValueAsString(message);
        } catch (Exception e) {
            // A serialization failure is rethrown unchecked. Thrown from a bus subscriber, it
            // reaches the bus exception handler, which logs it.
            throw new IllegalArgumentException(e);
        }
    }

    private void publish(String topic, String json) {
        // client is read once, so a concurrent start() cannot swap it between the state check and
        // the send.
        Mqtt5AsyncClient c = client;
        if (c == null || !c.getState().isConnected()) {
            // Messages are not queued while disconnected. Only online and offline notices come
            // back, through resend().
            XLog.w("mqtt not connected, dropped " + topic + "->" + json);
            return;
        }
        c.publishWith().topic(root + topic).qos(MqttQos.AT_LEAST_ONCE)
                .payload(json.getBytes(StandardCharsets.UTF_8)).send()
                .whenComplete((result, e) -> {
                    if (e != null) {
                        XLog.e("mqtt publish " + topic + " failure, exception->", e);
                    }
                });
    }
}
