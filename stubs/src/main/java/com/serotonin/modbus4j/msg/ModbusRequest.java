// Stand-in for modbus4j (not served by a registry): a write request, carried out on a j2mod master.
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.serotonin.modbus4j.exception.ModbusTransportException;

public abstract class ModbusRequest {
    protected final int slaveId;
    protected final int offset;

    protected ModbusRequest(int slaveId, int offset) throws ModbusTransportException {
        if (slaveId < 0 || slaveId > 255) {
            throw new ModbusTransportException("Invalid slave id: " + slaveId, slaveId);
        }
        if (offset < 0 || offset > 65535) {
            throw new ModbusTransportException("Invalid offset: " + offset, slaveId);
        }
        this.slaveId = slaveId;
        this.offset = offset;
    }

    public int getSlaveId() {
        return slaveId;
    }

    /** Sends this request through a connected j2mod master. */
    public abstract void execute(AbstractModbusMaster master) throws ModbusException;
}
