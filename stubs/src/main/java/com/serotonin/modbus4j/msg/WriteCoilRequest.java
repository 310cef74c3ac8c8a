// Stand-in for modbus4j (not served by a registry): function 5, write one coil.
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.serotonin.modbus4j.exception.ModbusTransportException;

public class WriteCoilRequest extends ModbusRequest {
    private final boolean value;

    public WriteCoilRequest(int slaveId, int writeOffset, boolean writeValue) throws ModbusTransportException {
        super(slaveId, writeOffset);
        this.value = writeValue;
    }

    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        master.writeCoil(slaveId, offset, value);
    }
}
