/*
 * Opens the edge with the DeviceStandIn server, switches the system on in refrigeration through
 * LocalControl and waits for the system state to show it on. Each test then changes a device
 * register and waits for the policies run by the system loop to write to the devices.
 */
package com.jalnedex.edgehvac.hvac.computation.policy;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.app.ral.utils.LocalControl;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

/** The policies the system loop runs while on in refrigeration, at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PolicyEngineTest {

    private DeviceStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = DeviceStandIn.start();
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        LocalControl.getInstance().changeMode(true, "refrigeration");
        waitFor(() -> ReallinksEventBus.getSystemState().getSystemSwitch());
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void energyPolicyTurnsTheHostOffWhenSupplyTemperatureFallsBelowSix() throws Exception {
        waitFor(() -> standIn.getRegister(1, 0) == 1);
        // Address 2 of slave 1 set to 55 means 5.5 degrees in tenths, below 6, so the host switch
        // at address 0 is expected to drop to 0.
        standIn.setRegister(1, 2, 55);
        waitFor(() -> standIn.getRegister(1, 0) == 0);
    }

    @Test
    public void freshAirCoolingPidOpensTheWaterValveWhenSupplyAirIsAboveTarget() throws Exception {
        // supply air 24.5 below the 26.0 target: the valve closes (fresh air 2001 and linked hex 3001)
        waitFor(() -> standIn.getRegister(3, 14) == 0 && standIn.getRegister(4, 4) == 0);
        // Supply air at address 23 becomes 300, 30.0 degrees, above the 26.0 target, so both the
        // valve of slave 3 and register 4 of slave 4 must open.
        standIn.setRegister(3, 23, 300);
        waitFor(() -> standIn.getRegister(3, 14) > 0 && standIn.getRegister(4, 4) > 0);
    }
}
