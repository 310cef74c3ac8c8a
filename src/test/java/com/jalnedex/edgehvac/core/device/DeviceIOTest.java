/*
 * Tests device I/O between the edge and the DeviceStandIn devices through the event bus. Before
 * each test the devices start, a catch-all listener registers and the edge opens; after it the
 * listener unregisters and the devices stop. Every bus event is appended to a thread-safe list.
 * The await helpers remove and return the first matching event, polling up to EdgeFixture's 20 s
 * limit, so a test uses up the events it checks. Register values are read or set directly on
 * DeviceStandIn, either to confirm what a write put on a device or to make the next poll report a
 * change.
 */
package com.jalnedex.edgehvac.core.device;

import static com.jalnedex.edgehvac.EdgeFixture.take;
import static org.junit.Assert.assertEquals;

import com.app.ral.utils.LocalControl;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.MqttResponse;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import standin.DeviceStandIn;

/** Device I/O against the stand-in devices: polling, writes, reads, capability bits, offline/online, RTU. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIOTest {

    /**
     * Copy-on-write, since bus threads add events while take() iterates and removes on the test
     * thread.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Subscribing to Object makes the Guava bus deliver every event posted to this listener.
     */
    private final Object listener = new Object() {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    };
    private DeviceStandIn standIn;

    @Before
    public void open() throws Exception {
        standIn = DeviceStandIn.start();
        // The listener is registered before the edge opens, so the reports and online messages
        // from the first poll are caught.
        EventBusUtil.register(listener);
        EdgeFixture.installAndOpen();
    }

    @After
    public void close() {
        EventBusUtil.unregister(listener);
        standIn.stop();
    }

    /** Takes the first event of the type that passes the test. */
    private <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        // take removes the match, so a second await of the same kind waits for a newer event.
        return type.cast(take(events, e -> type.isInstance(e) && test.test(type.cast(e))));
    }

    private ReportPropertyMessage report(String deviceId) throws InterruptedException {
        return await(ReportPropertyMessage.class, m -> deviceId.equals(m.getDeviceId()));
    }

    private WritePropertyMessageReply reply(String deviceId, String property) throws InterruptedException {
        // A reply matches by device and by carrying the property in its properties map.
        return await(WritePropertyMessageReply.class, m -> deviceId.equals(m.getDeviceId()) && m.getProperties().containsKey(property));
    }

    private static Device device(String deviceId) {
        return ReallinksEventBus.getDevices().get(deviceId);
    }

    @Test
    public void pollReportsScaledTypedValuesThenOnlyChanges() throws Exception {
        // The first report of 1001 carries every polled value, scaled and typed: floats for
        // temperatures, an int for the ratio and a string for the enum.
        Map<String, Object> p = report("1001").getProperties();
        assertEquals(true, p.get("switch"));
        assertEquals("1", p.get("mode"));
        assertEquals(12.0f, p.get("suTemp"));
        assertEquals(-3.5f, p.get("outsideTemp"));
        assertEquals(60, p.get("compOutputRatio"));
        // 5 is 0b0101: bit 0, antiFreeze, is set; bit 1, silentMode, is clear; and the two bits
        // above them read 01, so ecoLevel is 1.
        assertEquals(5, p.get("funcSet"));
        assertEquals(true, p.get("funcSet-antiFreeze"));
        assertEquals(false, p.get("funcSet-silentMode"));
        assertEquals(1, p.get("funcSet-ecoLevel"));
        // totalElec is reported unscaled, as the int 12345.
        assertEquals(12345, report("5002").getProperties().get("totalElec"));
        assertEquals(DeviceState.ONLINE, device("1001").getState());
        // The polled value is also stored on the property metadata.
        assertEquals(12.0f, device("1001").getPropertyMetadataWithId("suTemp").get().getValue());

        // Drops reports already collected, so the next report for 1001 comes from the change
        // below.
        events.clear();
        standIn.setRegister(1, 2, 131);
        // Raw 131 comes back as 13.1, a 0.1 scale, and only the changed property is reported.
        assertEquals(Collections.singletonMap("suTemp", 13.1f), report("1001").getProperties());
    }

    @Test
    public void localControlWritesReachTheDeviceAndAReadReportsThem() throws Exception {
        // The writes start only after 1001's online message.
        await(OnlineMessage.class, m -> "1001".equals(m.getDeviceId()));
        LocalControl lc = LocalControl.getInstance();
        // Three writes of different types; each gets its own reply, matched by property.
        lc.updateNumPropertyValue("1001", "suTarTempCo", 8.5f);
        lc.updateBoolPropertyValue("1001", "pumpSetRate", false);
        lc.updateEnumPropertyValue("1001", "mode", "2");
        assertEquals(8.5f, reply("1001", "suTarTempCo").getProperties().get("suTarTempCo"));
        assertEquals(false, reply("1001", "pumpSetRate").getProperties().get("pumpSetRate"));
        assertEquals("2", reply("1001", "mode").getProperties().get("mode"));
        // On the device, 8.5 is stored as 85 (scale 0.1), false as 0 and the enum value 2 as 2.
        assertEquals(85, standIn.getRegister(1, 4));
        assertEquals(0, standIn.getRegister(1, 9));
        assertEquals(2, standIn.getRegister(1, 1));
        // the property event FreshAirController listens to
        await(HashMap.class, m -> "1001".equals(m.get("deviceId")) && "2".equals(m.get("mode")));

        // A read request in the MQTT JSON form; the unknown property nope is left out of the
        // report.
        MqttResponse.realReadPropertyMsg(ReallinksEventBus.getDevices(),
                "{\"deviceId\":\"1001\",\"messageId\":\"r1\",\"properties\":[\"suTarTempCo\",\"pumpSetRate\",\"mode\",\"nope\"]}");
        // The read's report carries the request's messageId r1.
        ReportPropertyMessage read = await(ReportPropertyMessage.class, m -> "r1".equals(m.getMessageId()));
        Map<String, Object> expected = new HashMap<>();
        expected.put("suTarTempCo", 8.5f);
        expected.put("pumpSetRate", false);
        expected.put("mode", "2");
        assertEquals(expected, read.getProperties());
    }

    @Test
    public void roomPanelCallsReachTheDevice() throws Exception {
        await(OnlineMessage.class, m -> "4003".equals(m.getDeviceId()));
        LocalControl lc = LocalControl.getInstance();
        // Each room panel call sends one write, and all four replies are awaited before the
        // registers are checked.
        lc.changeDeviceSwitch("4003", false);
        lc.changeDeviceTemp("4003", 24.5f);
        lc.changeDeviceMode("4003", "heating");
        lc.changeDeviceWindSpeed("4003", "highWind");
        for (String property : new String[]{"switch", "tempSet", "mode", "windSpeedSet"}) {
            reply("4003", property);
        }
        // Switch off is 0, heating is 2, 24.5 is stored as 245 and highWind as 3.
        assertEquals(0, standIn.getRegister(7, 0));
        assertEquals(2, standIn.getRegister(7, 1));
        assertEquals(245, standIn.getRegister(7, 4));
        assertEquals(3, standIn.getRegister(7, 5));
    }

    @Test
    public void capabilityWriteChangesOnlyItsBits() throws Exception {
        // Waits for the first poll, so funcSet holds 5 before the capability write.
        report("1001");
        MqttResponse.realWritePropertyMsg(ReallinksEventBus.getDevices(),
                "{\"deviceId\":\"1001\",\"messageId\":\"w1\",\"properties\":{\"funcSet-silentMode\":true}}");
        WritePropertyMessageReply r = await(WritePropertyMessageReply.class, m -> "w1".equals(m.getMessageId()));
        assertEquals(true, r.getProperties().get("funcSet-silentMode"));
        // Only silentMode's bit changes: 0b0101 becomes 0b0111.
        assertEquals(0b0111, standIn.getRegister(1, 10));

        // a two-bit capability through a command
        Device host = device("1001");
        PropertyMetadata funcSet = host.getPropertyMetadataWithId("funcSet").get();
        // The value 2 is applied to the ecoLevel bits chosen by setCapabilityId below.
        funcSet.setSValue(2);
        WritePropertyCommand command = WritePropertyCommand.of("w2", "1001", null, host.getProtocol().get());
        command.setCapabilityId("ecoLevel");
        command.addProperty(funcSet);
        EventBusUtil.post(command);
        r = await(WritePropertyMessageReply.class, m -> "w2".equals(m.getMessageId()));
        assertEquals(2, r.getProperties().get("funcSet-ecoLevel"));
        // ecoLevel is the two bits above silentMode: 01 becomes 10, turning 0b0111 into 0b1011 and
        // keeping the lower bits.
        assertEquals(0b1011, standIn.getRegister(1, 10));
        // After the write, the metadata holds the whole register value.
        assertEquals(0b1011, funcSet.getValue());
    }

    @Test
    public void stoppedDeviceGoesOfflineAndComesBackOnline() throws Exception {
        await(OnlineMessage.class, m -> "1001".equals(m.getDeviceId()));
        await(OnlineMessage.class, m -> "4002".equals(m.getDeviceId()));
        // Stopping the devices takes both 1001 and the RTU terminal 4002 offline.
        standIn.stop();
        await(OfflineMessage.class, m -> "1001".equals(m.getDeviceId()));
        await(OfflineMessage.class, m -> "4002".equals(m.getDeviceId()));
        assertEquals(DeviceState.OFFLINE, device("1001").getState());
        // A lost connection is recorded as DISCONNECT.
        assertEquals(ErrorType.DISCONNECT, device("1001").getErrorType());

        // The new devices are assigned to standIn, so close() stops them.
        standIn = DeviceStandIn.start();
        await(OnlineMessage.class, m -> "1001".equals(m.getDeviceId()));
        // Once the device is back online, the error type clears.
        assertEquals(ErrorType.NONE, device("1001").getErrorType());
        // coming back online reports every value again
        assertEquals(true, report("1001").getProperties().get("switch"));
    }

    @Test
    public void rtuTerminalReadsAndWrites() throws Exception {
        // The RTU terminal's first report: temperature, humidity and a tempOffset of 0.
        Map<String, Object> p = report("4002").getProperties();
        assertEquals(23.8f, p.get("temperature"));
        assertEquals(51.2f, p.get("humidity"));
        assertEquals(0.0f, p.get("tempOffset"));

        LocalControl.getInstance().updateNumPropertyValue("4002", "tempOffset", -1.5f);
        assertEquals(-1.5f, reply("4002", "tempOffset").getProperties().get("tempOffset"));
        // -1.5 at scale 0.1 is -15, stored as the 16-bit two's complement 0xFFF1 (65536 − 15).
        assertEquals(0xFFF1, standIn.getRegister(6, 2));

        events.clear();
        standIn.setRegister(6, 0, 240);
        // Raw 240 at scale 0.1 gives 24.0, and temperature is the only changed value reported.
        assertEquals(Collections.singletonMap("temperature", 24.0f), report("4002").getProperties());
    }
}
