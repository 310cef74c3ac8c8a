/*
 * Runs FreshAirCoPolicy.process directly, with the edge opened on the sample config plus a copied
 * fresh-air unit 2002, and records every WritePropertyCommand posted on the event bus. The first
 * test raises the living room dew point through register 2 of slave 5 and expects both units to
 * get return air open and fresh air shut. It then lowers the dew point, ages the policy's private
 * timestamps by 121 s through reflection, and expects the opposite writes. The second test checks
 * that a null supply dew point on 2001 and a terminal without areaPath still leave both units
 * written.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.DeviceStandIn;

/** The cooling policy's return-air check with two fresh-air units on one edge. */
@RunWith(RobolectricTestRunner.class)
public class FreshAirCoPolicyTest {

    /**
     * CopyOnWriteArrayList lets written() stream over the list while commands are being added,
     * without a ConcurrentModificationException.
     */
    private final List<WritePropertyCommand> commands = new CopyOnWriteArrayList<>();

    /**
     * The test instance itself is registered in openWithTwoUnits, so this method receives every
     * write command posted after open.
     */
    @Subscribe
    public void on(WritePropertyCommand command) {
        commands.add(command);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyUnitGetsTheReturnAirCheckAndTheLockIsWorkedOutAfresh() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        try {
            openWithTwoUnits(root -> { });
            FreshAirCoPolicy policy = new FreshAirCoPolicy();
            PolicyMode mode = PolicyMode.of(PolicyType.FRESHAIRCO);

            // the living room's dew point 25 is over the lock value 22: return air opens, fresh air closes
            lockingDewPoint(standIn);
            policy.process(mode);
            waitFor(() -> written(true));

            // two minutes on, the dew point is back under the lock value: the lock is released
            waitFor(() -> value("2001", "reAirVal", true) && value("2002", "reAirVal", true));
            // Clearing drops the first round's commands, so written(false) sees only the new ones.
            commands.clear();
            // 150 in tenths makes the dew point 15.0, under the lock value 22.
            standIn.setRegister(5, 2, 150);
            waitFor(() -> value("4001", "dewPoint", 15.0f));
            // The timestamps map is private; taking 121,000 ms off each entry makes the two-minute
            // hold look elapsed without sleeping.
            Field timestamps = FreshAirCoPolicy.class.getDeclaredField("timestamps");
            timestamps.setAccessible(true);
            ((Map<String, Long>) timestamps.get(policy)).replaceAll((id, t) -> t - 121_000);
            policy.process(mode);
            waitFor(() -> written(false));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void aDewPointNotReadYetAndASensorWithoutAnAreaStopNoUnitsCheck() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        try {
            // Removes areaPath from the expands of terminal 4003.
            openWithTwoUnits(root -> {
                for (JsonNode terminal : root.get("terminal")) {
                    if (terminal.get("deviceId").asText().equals("4003")) {
                        ((ObjectNode) terminal.get("expands")).remove("areaPath");
                    }
                }
            });
            lockingDewPoint(standIn);
            // Setting 2001's supply dew point to null in memory leaves it with no value read.
            ReallinksEventBus.getDevices().get("2001").getPropertyMetadataWithId("suAirDewP").get().setValue(null);
            new FreshAirCoPolicy().process(PolicyMode.of(PolicyType.FRESHAIRCO));
            waitFor(() -> written(true));
        } finally {
            standIn.stop();
        }
    }

    /** Opens the edge on the sample config with a second fresh-air unit 2002 and the given change. */
    private void openWithTwoUnits(Consumer<ObjectNode> change) throws Exception {
        // installAndOpen applies the change to the config's JSON root before opening; 2002 is a
        // deep copy of the first fresh-air entry with only its deviceId changed.
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen(root -> {
            ArrayNode freshAir = (ArrayNode) root.get("freshAir");
            freshAir.add(((ObjectNode) freshAir.get(0).deepCopy()).put("deviceId", "2002"));
            change.accept(root);
        }));
        // Registered after open, so commands posted while opening are not recorded.
        EventBusUtil.register(this);
    }

    /** The living room's dew point goes to 25, over the lock value 22, with both units' valves still the other way. */
    private static void lockingDewPoint(DeviceStandIn standIn) throws InterruptedException {
        standIn.setRegister(5, 2, 250);
        // Only 2002's fresh-air valve and 2001's return-air valve are checked before going on.
        waitFor(() -> value("4001", "dewPoint", 25.0f) && value("2002", "frAirValStat", true) && value("2001", "reAirVal", false));
    }

    private static boolean value(String deviceId, String property, Object expected) {
        // Objects.equals on boxed values means 25.0f matches only a Float, not a Double 25.0.
        return Objects.equals(expected, ReallinksEventBus.getDevices().get(deviceId).getPropertyMetadataWithId(property).get().getValue());
    }

    // both units got the return-air valve open or shut, and the fresh-air valve the other way
    private boolean written(boolean returnAirOpen) {
        // Each property is searched across all of a unit's commands, so the two values may arrive
        // together or separately; for returnAirOpen true, a unit needs reAirVal true and
        // frAirValStat false somewhere.
        for (String id : new String[]{"2001", "2002"}) {
            if (commands.stream().noneMatch(c -> c.getDeviceId().equals(id) && c.getProperties().stream()
                    .anyMatch(p -> p.getId().equals("reAirVal") && Objects.equals(p.getSValue(), returnAirOpen)))
                    || commands.stream().noneMatch(c -> c.getDeviceId().equals(id) && c.getProperties().stream()
                    .anyMatch(p -> p.getId().equals("frAirValStat") && Objects.equals(p.getSValue(), !returnAirOpen)))) {
                return false;
            }
        }
        return true;
    }
}
