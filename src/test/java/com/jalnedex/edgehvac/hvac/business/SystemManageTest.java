/*
 * Drives the system through LocalControl mode and scene calls and through
 * SystemManage.runSchedule. It then waits for register values at the DeviceStandIn server and for
 * SystemStateMessage events. Each test starts that server before opening the edge, and registers a
 * bus listener that queues every state message; nextState takes them in order. Registers are
 * addressed by slave id and address. The waits pair slave 1 with host 1001, slave 2 with hot water
 * 1002 and slave 3 with fresh air 2001.
 */
package com.jalnedex.edgehvac.hvac.business;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.app.ral.utils.LocalControl;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DeviceStandIn;

/** The system loop applying the panel's staged system data, and the run schedules, at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemManageTest {

    /**
     * A blocking queue lets nextState wait with a timeout for a message posted on the event bus.
     */
    private final BlockingQueue<SystemStateMessage> states = new LinkedBlockingQueue<>();

    private final Object listener = new Object() {
        @Subscribe
        public void onState(SystemStateMessage message) {
            states.add(message);
        }
    };

    private DeviceStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = DeviceStandIn.start();
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        // Registered after open, so state messages posted while opening are not queued.
        EventBusUtil.register(listener);
    }

    @After
    public void tearDown() {
        EventBusUtil.unregister(listener);
        standIn.stop();
    }

    private SystemStateMessage.Content nextState() throws InterruptedException {
        // poll gives null after ten seconds, which assertNotNull turns into a failure instead of a
        // hang.
        SystemStateMessage message = states.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        return message.getContent();
    }

    private static Object value(String deviceId, String property) {
        return ReallinksEventBus.getDevices().get(deviceId).getPropertyMetadataWithId(property).get().getValue();
    }

    /**
     * Polls through EdgeFixture.waitFor until the register at that slave and address equals value.
     */
    private void awaitRegister(int slaveId, int address, int value) throws InterruptedException {
        waitFor(() -> standIn.getRegister(slaveId, address) == value);
    }

    @Test
    public void switchingOnOpensHostAndFreshAirAndSwitchingOffClosesThem() throws Exception {
        // Both switches are set off at the devices, and the test waits until the edge has read
        // them back as off, so switching on starts from a known state.
        standIn.setRegister(1, 0, 0);
        standIn.setRegister(3, 0, 0);
        waitFor(() -> Boolean.FALSE.equals(value("1001", "switch")) && Boolean.FALSE.equals(value("2001", "switch")));
        LocalControl.getInstance().changeMode(true, "refrigeration");
        SystemStateMessage.Content on = nextState();
        assertTrue(on.systemSwitch);
        assertEquals("refrigeration", on.mode);
        // Switching on without choosing a scene gives the default scene and low wind.
        assertEquals("default", on.scene);
        assertEquals("lowWind", on.fanSpeed);
        awaitRegister(1, 0, 1);
        awaitRegister(3, 0, 1);
        // the default scene's supply setpoint (26.0) reaches the fresh-air unit
        awaitRegister(3, 15, 260);

        LocalControl.getInstance().changeMode(false, "refrigeration");
        assertFalse(nextState().systemSwitch);
        awaitRegister(1, 0, 0);
        awaitRegister(3, 0, 0);
    }

    @Test
    public void modeChangeAndLeaveHomeSceneApply() throws Exception {
        LocalControl.getInstance().changeMode(true, "refrigeration");
        // The switch-on message is discarded, so the next one taken is the mode change.
        nextState();
        LocalControl.getInstance().changeMode(true, "heating");
        assertEquals("heating", nextState().mode);
        // Heating is written as 2 to address 1 of both the host and the fresh-air unit, and the
        // supply setpoint becomes 200, that is 20.0 in tenths.
        awaitRegister(1, 1, 2);
        awaitRegister(3, 1, 2);
        awaitRegister(3, 15, 200);

        // Fan speed 3 is set at the device first and read back as the element value "3", so the
        // leave-home scene's write of 1 is a visible change.
        standIn.setRegister(3, 8, 3);
        waitFor(() -> "3".equals(value("2001", "suAirSetFanSp")));
        LocalControl.getInstance().changeScene("leaveHome");
        assertEquals("leaveHome", nextState().scene);
        awaitRegister(3, 8, 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runSchedulesSwitchTheSystemAndDevicesAtTheirTimes() throws Exception {
        // runSchedule is called directly with hour and minute, so the schedule runs without
        // waiting for the clock; with the edge runtime enabled, 8:00 switches the system on and
        // 20:00 switches it off.
        ReallinksEventBus.getProductInfo().getEdge().getRuntime().setEnable(true);
        SystemManage.getInstance().runSchedule(8, 0);
        assertTrue(nextState().systemSwitch);
        SystemManage.getInstance().runSchedule(20, 0);
        assertFalse(nextState().systemSwitch);
        awaitRegister(1, 0, 0);
        // the switch-on is sent only once the edge holds the switch of 1002 as off too
        waitFor(() -> Boolean.FALSE.equals(value("1002", "switch")));

        // hot water 1002: runtime 06:00-08:00, enabled here
        ReallinksEventBus.getProductInfo().getEdge().getRuntime().setEnable(false);
        ((Map<String, Object>) ReallinksEventBus.getDevices().get("1002").getDeviceExpand("runtime").get()).put("enable", true);
        // With the edge schedule disabled and only 1002's runtime enabled, 6:00 switches on just
        // the hot-water unit at slave 2.
        SystemManage.getInstance().runSchedule(6, 0);
        awaitRegister(2, 0, 1);
        // the switch-off is sent only once the edge holds the switch as on
        waitFor(() -> Boolean.TRUE.equals(value("1002", "switch")));
        SystemManage.getInstance().runSchedule(8, 0);
        awaitRegister(2, 0, 0);
        // The device-level schedule steps post no system state message, so the queue stays empty.
        assertTrue(states.isEmpty());
    }
}
