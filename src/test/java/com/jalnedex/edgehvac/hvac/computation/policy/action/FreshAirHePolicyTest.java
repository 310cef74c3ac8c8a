/*
 * Opens the edge on the sample config with suAirHumi removed from the first fresh-air unit's
 * setting. It waits until the three terminals are online and the unit's humidifier switch reads
 * false, then runs FreshAirHePolicy.process directly. It expects a WritePropertyCommand that turns
 * suAirAhSwitch on for 2001.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.app.ral.utils.LocalControl;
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

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DeviceStandIn;

/** The heating policy's humidity control on the sample config. */
@RunWith(RobolectricTestRunner.class)
public class FreshAirHePolicyTest {

    /**
     * CopyOnWriteArrayList lets the wait stream over recorded commands while the bus adds more.
     */
    private final List<WritePropertyCommand> commands = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(WritePropertyCommand command) {
        commands.add(command);
    }

    @Test
    public void aSettingWithoutAHumiditySetpointHumidifiesBelowTheDefault() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        try {
            // at("/expands/setting") is a JSON pointer into the first fresh-air entry; removing
            // suAirHumi leaves the policy without a humidity setpoint.
            assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen(
                    root -> ((ObjectNode) root.get("freshAir").get(0).at("/expands/setting")).remove("suAirHumi")));
            EventBusUtil.register(this);
            // the three room sensors read 48.0, 51.2 and 50.0 %: 49.7 on average, under the default 50
            waitFor(() -> LocalControl.getInstance().isOnline("4001") && LocalControl.getInstance().isOnline("4002")
                    && LocalControl.getInstance().isOnline("4003") && Objects.equals(false,
                    ReallinksEventBus.getDevices().get("2001").getPropertyMetadataWithId("suAirAhSwitch").get().getValue()));
            new FreshAirHePolicy().process(PolicyMode.of(PolicyType.FRESHAIRHE));
            waitFor(() -> commands.stream().anyMatch(c -> c.getDeviceId().equals("2001") && c.getProperties().stream()
                    .anyMatch(p -> p.getId().equals("suAirAhSwitch") && Objects.equals(p.getSValue(), true))));
        } finally {
            standIn.stop();
        }
    }
}
