// Stand-in for modbus4j (not served by a registry): function 15, write consecutive coils.
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.serotonin.modbus4j.exception.ModbusTransportException;

/**
 * modbus4j has no such method; this stub sends the coils through a j2mod master instead.
 */
public class WriteCoilsRequest extends ModbusRequest {
    private final boolean[] values;

    public WriteCoilsRequest(int slaveId, int startOffset, boolean[] bdata) throws ModbusTransportException {
        super(slaveId, startOffset);
        if (bdata.length < 1 || bdata.length > 1968) {
            throw new ModbusTransportException("Invalid coil count: " + bdata.length, slaveId);
        }
        this.values = bdata.clone();
    }

    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        BitVector bits = new BitVector(values.length);
        for (int i = 0; i < values.length; i++) {
            bits.setBit(i, values[i]);
        }
        master.writeMultipleCoils(slaveId, offset, bits);
    }
}
