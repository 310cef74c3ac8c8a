package com.jalnedex.edgehvac.hvac.business.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

/** The terminals' slave server: live raw values at consecutive registers, rebuilt on reset. */
@RunWith(RobolectricTestRunner.class)
public class SlaveManageTest {

    /**
     * Reads one holding register of unit 1; with a count of 1 the returned array has a single
     * element.
     */
    private static int read(ModbusTCPMaster master, int address) throws Exception {
        return master.readMultipleRegisters(1, address, 1)[0].getValue();
    }

    @Test
    public void servesTheTerminalsAndRebuildsTheMapAfterReset() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        ModbusTCPMaster master = new ModbusTCPMaster("127.0.0.1", 5502);
        try {
            assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
            master.connect();
            // Values reach the slave map some time after open, so the loop polls for up to ten
            // seconds until 4001's temperature appears.
            long end = System.currentTimeMillis() + 10_000;
            while (read(master, 0) != 265 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // 4001: temperature 26.5, humidity 48.0, dew point 15.0
            assertEquals(265, read(master, 0));
            assertEquals(480, read(master, 1));
            assertEquals(150, read(master, 2));
            try {
                // The write must fail with Modbus exception code 2, illegal data address, which
                // isType(2) checks.
                master.writeSingleRegister(1, 0, new SimpleRegister(1));
                fail("registers are read only");
            } catch (ModbusSlaveException expected) {
                assertTrue(expected.isType(2));
            }

            // without 4001 and 4002 the map starts with 4003: switch, mode, temperature 25.8
            ReallinksEventBus.getProductInfo().getTerminal().subList(0, 2).clear();
            // Closing, flagging the reset and opening again makes open rebuild the register map
            // from the shortened terminal list.
            SlaveManage.getInstance().close();
            SlaveManage.getInstance().setNeedReset(true);
            SlaveManage.getInstance().open();
            // Reconnecting makes the master talk to the reopened server.
            master.disconnect();
            master.connect();
            // Address 2 holds 258, 4003's temperature 25.8 in tenths, after its switch and mode at
            // addresses 0 and 1.
            assertEquals(258, read(master, 2));
        } finally {
            master.disconnect();
            standIn.stop();
        }
    }
}
