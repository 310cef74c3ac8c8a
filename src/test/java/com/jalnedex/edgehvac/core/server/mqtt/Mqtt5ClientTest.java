/*
 * Runs the edge end to end against a Broker and a DeviceStandIn shared by the whole class, with a
 * cloud-side MQTT 5 client. That client publishes requests under edge/TESTEDGE/ and records every
 * message it receives. Before each test the edge is installed and opened, and the cloud pings it
 * over the others topic until it answers, so the edge's own link is up before any request. Replies
 * and event-bus events collect in copy-on-write lists filled from other threads, and await and
 * event pick the first match through EdgeFixture.take. Results are checked on replies,
 * DeviceStandIn registers, ReallinksEventBus state and the saved product file.
 */
package com.jalnedex.edgehvac.core.server.mqtt;

import static com.jalnedex.edgehvac.EdgeFixture.take;
import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.ral.utils.LocalControl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.others.OthersType;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.Broker;
import standin.DeviceStandIn;

/** The cloud link end to end: a test cloud client talks to the edge through mosquitto. */
@RunWith(RobolectricTestRunner.class)
public class Mqtt5ClientTest {

    /**
     * Every topic the cloud uses sits under this root, and entries in received keep the topic with
     * the root stripped.
     */
    private static final String ROOT = "edge/TESTEDGE/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Broker broker;
    private static DeviceStandIn standIn;

    /**
     * The client's callback thread adds to this list while the test thread reads it, so it must
     * tolerate concurrent access.
     */
    private final List<Map.Entry<String, JsonNode>> received = new CopyOnWriteArrayList<>();
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * A subscriber on Object receives every event posted on the bus while it is registered.
     */
    private final Object listener = new Object() {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    };
    private Mqtt5AsyncClient cloud;

    @BeforeClass
    public static void startStandIns() throws Exception {
        broker = Broker.start();
        standIn = DeviceStandIn.start();
    }

    @AfterClass
    public static void stopStandIns() {
        standIn.stop();
        broker.stop();
    }

    @Before
    public void open() throws Exception {
        EventBusUtil.register(listener);
        // A result of 0 from installAndOpen is taken as success; any other value fails setup
        // before the cloud client is built.
        assertEquals(0, (int) EdgeFixture.installAndOpen());
        cloud = MqttClient.builder().useMqttVersion5().identifier("cloud").serverHost(Broker.HOST).serverPort(Broker.PORT)
                .automaticReconnectWithDefaultConfig().buildAsync();
        cloud.publishes(MqttGlobalPublishFilter.ALL, p -> {
            try {
                received.add(Map.entry(p.getTopic().toString().substring(ROOT.length()), MAPPER.readTree(p.getPayloadAsBytes())));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        cloud.connect().get();
        // noLocal keeps the cloud's own publishes out of received, so a request is never mistaken
        // for the edge's answer.
        cloud.subscribeWith().topicFilter(ROOT + "#").noLocal(true).send().get();
        // the edge connects on its own: ping until it answers
        for (int i = 0; i < 50 && received.stream().noneMatch(m -> isId(m.getValue(), "ping")); i++) {
            send("others", "{'messageId':'ping','type':'ping','subType':'ping','content':{}}");
            Thread.sleep(200);
        }
        reply("ping");
    }

    @After
    public void close() {
        cloud.disconnect();
        EventBusUtil.unregister(listener);
    }

    @Test
    public void writeChangesTheDeviceAndReadReports() throws Exception {
        send("property/write", "{'deviceId':'1001','messageId':'w1','properties':{'suTarTempCo':18}}");
        assertEquals(18.0, await("property/write/reply", n -> isId(n, "w1")).at("/properties/suTarTempCo").asDouble(), 0.001);
        // The written 18 lands in register 4 of slave 1 as 180, ten times the value.
        assertEquals(180, standIn.getRegister(1, 4));

        standIn.setRegister(1, 2, 234);
        send("property/read", "{'deviceId':'1001','messageId':'q1','properties':['suTemp']}");
        // Register 2 set to 234 is reported as 23.4, the read dividing by ten.
        assertEquals(23.4, await("property/report", n -> isId(n, "q1")).at("/properties/suTemp").asDouble(), 0.001);

        // a switch write ends the device's run schedule
        send("others", "{'messageId':'r2','type':'deviceRuntimeSet','subType':'update','content':"
                + "{'deviceId':'1002','enable':true,'list':[{'startTime':'06:00','endTime':'08:00'}]}}");
        reply("r2");
        send("property/write", "{'deviceId':'1002','messageId':'w2','properties':{'switch':false}}");
        // The edge sends this notice on its own, so it carries an empty or missing messageId and
        // is picked out by its type.
        JsonNode ended = await("others/reply", n -> isId(n, "") && n.get("type").asText().equals("deviceRuntimeSet"));
        assertFalse(ended.at("/content/enable").asBoolean());
        await("property/write/reply", n -> isId(n, "w2"));
        // Device 1002's switch is register 0 of slave 2, and false writes 0.
        assertEquals(0, standIn.getRegister(2, 0));
        // Device 1002 is host entry 1 in the saved file.
        assertFalse(saved().at("/host/1/expands/runtime/enable").asBoolean());
    }

    @Test
    public void suppliesAndSystemRuntimeChangeTheEdge() throws Exception {
        send("others", "{'messageId':'s1','type':'supplies','subType':'add','content':{'id':'c3','name':'UV','rp':50,'maintDate':'2027-01-01'}}");
        // Each supplies request is awaited as an event before the next is sent, so add, update and
        // delete apply in that order.
        event(OthersType.ADDSUPPLIES::equals);
        send("others", "{'messageId':'s2','type':'supplies','subType':'update','content':{'id':'c1','name':'F1','rp':10,'maintDate':'2027-02-01'}}");
        event(OthersType.UPDATESUPPLIES::equals);
        send("others", "{'messageId':'s3','type':'supplies','subType':'delete','content':['c2']}");
        event(OthersType.DELETESUPPLIES::equals);
        assertEquals(0, reply("s3").get("code").asInt());
        // rp is read through its text, so any numeric type it has becomes a Double for the
        // comparison.
        Map<String, Double> supplies = LocalControl.getInstance().getSupplies().stream()
                .collect(Collectors.toMap(RLProductInfo.RLCon::getId, c -> Double.valueOf(String.valueOf(c.getRp()))));
        // c2 is gone, c1 now has rp 10 and c3 was added with 50, and no other supply remains.
        assertEquals(Map.of("c1", 10.0, "c3", 50.0), supplies);

        send("others", "{'messageId':'t1','type':'sysRuntimeSet','subType':'update','content':{'enable':true,'list':[{'start':'07:00','end':'09:30'}]}}");
        RLProductInfo.Edge.RunTime runtime = (RLProductInfo.Edge.RunTime) event(e -> e instanceof RLProductInfo.Edge.RunTime);
        assertTrue(runtime.getEnable());
        assertEquals("09:30", runtime.getList().get(0).getEnd());
        assertEquals(0, reply("t1").get("code").asInt());
        assertTrue(saved().at("/edge/runtime/enable").asBoolean());
    }

    @Test
    public void deviceSettingsChangeTheDeviceAndTheFile() throws Exception {
        send("others", "{'messageId':'r1','type':'deviceRuntimeSet','subType':'update','content':"
                + "{'deviceId':'1001','enable':true,'list':[{'startTime':'08:00','endTime':'18:00'}]}}");
        send("others", "{'messageId':'e1','type':'deviceEnable','subType':'update','content':"
                + "{'deviceId':'2001','enable':{'refrigeration':true,'heating':false,'dehumidity':true,'ventilate':true}}}");
        send("others", "{'messageId':'a1','type':'deviceArea','subType':'update','content':{'host':[],'freshAir':[],'heatExchange':[],"
                + "'other':[],'smartCar':[],'smartHome':[],'spray':[],'terminal':[{'areaPath':'home/f1/Study/t','deviceId':'4001','deviceName':'Study'}]}}");
        send("others", "{'messageId':'x1','type':'deviceEnable','subType':'update','content':{'deviceId':'9999','enable':{'heating':true}}}");
        for (String id : new String[]{"r1", "e1", "a1"}) {
            assertEquals(0, reply(id).get("code").asInt());
        }
        // Device 9999 doesn't exist, so its request answers with code 1001 while the three for
        // known devices answer 0.
        assertEquals(1001, reply("x1").get("code").asInt());

        Map<String, Device> devices = ReallinksEventBus.getDevices();
        // The live device expands reflect each request without reloading anything.
        assertEquals(true, ((Map<?, ?>) devices.get("1001").getDeviceExpand("runtime").get()).get("enable"));
        assertEquals(false, ((Map<?, ?>) devices.get("2001").getDeviceExpand("enable").get()).get("heating"));
        assertEquals("home/f1/Study/t", devices.get("4001").getDeviceExpand("areaPath").get());
        assertEquals("Study", devices.get("4001").getProductName());
        JsonNode saved = saved();
        // In the saved file, device 1001 is host entry 0, 2001 is freshAir entry 0 and 4001 is
        // terminal entry 0.
        assertEquals("18:00", saved.at("/host/0/expands/runtime/list/0/endTime").asText());
        assertFalse(saved.at("/freshAir/0/expands/enable/heating").asBoolean());
        assertEquals("Study", saved.at("/terminal/0/deviceName").asText());
        assertEquals("home/f1/Study/t", saved.at("/terminal/0/expands/areaPath").asText());
    }

    @Test
    public void weatherIsPostedAndSaved() throws Exception {
        send("others/info", "{'type':'weather','subType':'get','content':{'city':'Hangzhou','temp':'21','humidity':'60',"
                + "'condition':'sunny','aqiLevel':'good','pm25':'12','province':'Zhejiang','area':'Xihu','icon':'http://x/1.png'}}");
        event(e -> e instanceof WeatherInfo && "Hangzhou".equals(((WeatherInfo) e).getCity()));
        File file = new File(WeatherInfo.getFilePath());
        // The weather file is written apart from the event, so the test polls until it exists and
        // has content.
        waitFor(() -> file.exists() && file.length() > 0);
        assertEquals("21", MAPPER.readTree(file).get("temp").asText());
    }

    @Test
    public void functionStagesTheSystemState() throws Exception {
        send("function", "{'messageId':'f1','systemSwitch':true,'mode':'heating','fanSpeed':'highWind','scene':'leaveHome'}");
        // The function request changes newSysData on another thread, so the test waits for the
        // mode before reading the other fields.
        waitFor(() -> ReallinksEventBus.newSysData.getMode() == ModeType.HEATING);
        assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
        assertEquals("highWind", ReallinksEventBus.newSysData.getFanSpeed());
        assertEquals(SceneType.LEAVE_HOME, ReallinksEventBus.newSysData.getSceneType());
    }

    @Test
    public void offlineNoticeIsResentAcrossReconnectsUntilAcked() throws Exception {
        // With DeviceStandIn stopped, device 1001 stops answering and the edge reports it on
        // device/offline.
        standIn.stop();
        try {
            Predicate<JsonNode> notice = n -> n.get("deviceId").asText().equals("1001");
            await("device/offline", notice);
            // Restarting the broker drops both clients, and clearing received means the next
            // notice can only be one sent after they reconnected.
            broker.stop();
            received.clear();
            broker = Broker.start();
            // the device announces a state once: this is the resend, after both sides reconnected
            await("device/offline", notice);
            // The ack for 1001 should take the device out of resendSet, ending the resends.
            send("device/ack", "{'deviceId':'1001'}");
            // resends go to the ids in resendSet only
            waitFor(() -> !Mqtt5Client.getInstance().resendSet.contains("1001"));
        } finally {
            // DeviceStandIn is restarted even on failure, since later tests in the class share it.
            standIn = DeviceStandIn.start();
        }
    }

    private void send(String topic, String json) {
        // Publishes with QoS 1 and does not wait for the send to finish.
        cloud.publishWith().topic(ROOT + topic).qos(MqttQos.AT_LEAST_ONCE)
                .payload(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)).send();
    }

    /** Takes the first message on the topic that matches. */
    private JsonNode await(String topic, Predicate<JsonNode> match) throws Exception {
        // A message counts only when both its topic and its body match.
        return take(received, m -> m.getKey().equals(topic) && match.test(m.getValue())).getValue();
    }

    private JsonNode reply(String messageId) throws Exception {
        return await("others/reply", n -> isId(n, messageId));
    }

    private Object event(Predicate<Object> match) throws Exception {
        return take(events, match);
    }

    private static boolean isId(JsonNode n, String messageId) {
        return n.path("messageId").asText().equals(messageId);
    }

    private static JsonNode saved() throws Exception {
        // The edge saves its devices to this file under ReallinksEventBus's path.
        return MAPPER.readTree(new File(ReallinksEventBus.getPath() + RLProductInfo.FILE_NAME));
    }
}
