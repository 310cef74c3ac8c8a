// Stand-in for modbus4j (not served by a registry): function 6, write one holding register (low 16 bits).
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.serotonin.modbus4j.exception.ModbusTransportException;

public class WriteRegisterRequest extends ModbusRequest {
    private final int value;

    public WriteRegisterRequest(int slaveId, int writeOffset, int writeValue) throws ModbusTransportException {
        super(slaveId, writeOffset);
        this.value = writeValue & 0xffff;
    }

    /**
     * modbus4j has no such method; this stub writes through a j2mod master.
     */
    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        master.writeSingleRegister(slaveId, offset, new SimpleRegister(value));
    }
}
