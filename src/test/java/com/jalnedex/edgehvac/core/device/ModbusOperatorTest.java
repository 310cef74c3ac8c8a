package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.CommonMetadata;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.DeviceStandIn;

/** Register layouts of the Modbus operators, at the stand-in's slave 3. */
@RunWith(RobolectricTestRunner.class)
public class ModbusOperatorTest {

    @Test
    public void fourRegisterIntegersAreWrittenHighWordFirstAndReadAsSixtyFourBits() throws Exception {
        DeviceStandIn standIn = DeviceStandIn.start();
        try {
            Map<String, Object> expands = new LinkedHashMap<>();
            expands.put("host", "127.0.0.1");
            expands.put("port", 5020);
            expands.put("slaveId", 3);
            ModbusTcpOperator operator = ModbusTcpOperator.create(new ModbusTcpProtocol(expands));
            // readFlag 3 and writeFlag 16 are the Modbus function codes for reading holding
            // registers and writing multiple registers.
            PropertyMetadata hours = CommonMetadata.of(new ObjectMapper().readTree(("{'id':'hours','accessMode':'rw',"
                    + "'dataType':{'type':'int','min':'0'},'expands':{'readFlag':3,'writeFlag':16,'registerAddress':0,"
                    + "'registerNumber':4,'swapByte':false}}").replace('\'', '"')));

            operator.control(null, hours, 70000);
            int[] words = new int[4];
            for (int i = 0; i < 4; i++) {
                words[i] = standIn.getRegister(3, i);
            }
            // 70000 is 65536 + 4464, so words 0 and 1 stay zero, word 2 holds the 1 above sixteen
            // bits and word 3 holds 4464: the high word goes first.
            assertEquals(Arrays.toString(new int[]{0, 0, 1, 70000 - 65536}), Arrays.toString(words));

            // A 1 in register 1 adds 1 << 32 to the value, which the read can only return by
            // putting all four words together into a long.
            standIn.setRegister(3, 1, 1);
            Map<?, ?> read = (Map<?, ?>) operator.batchRead(null, Collections.singletonList(hours));
            assertEquals((1L << 32) + 70000, ((Number) read.get("hours")).longValue());
        } finally {
            standIn.stop();
        }
    }
}
