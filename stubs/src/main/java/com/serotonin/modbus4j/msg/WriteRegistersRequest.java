// Stand-in for modbus4j (not served by a registry): function 16, write consecutive holding registers.
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.serotonin.modbus4j.exception.ModbusTransportException;

public class WriteRegistersRequest extends ModbusRequest {
    private final short[] values;

    public WriteRegistersRequest(int slaveId, int startOffset, short[] sdata) throws ModbusTransportException {
        super(slaveId, startOffset);
        if (sdata.length < 1 || sdata.length > 123) {
            throw new ModbusTransportException("Invalid register count: " + sdata.length, slaveId);
        }
        this.values = sdata.clone();
    }

    /**
     * modbus4j has no such method; this stub sends the registers through a j2mod master instead.
     */
    @Override
    public void execute(AbstractModbusMaster master) throws ModbusException {
        Register[] registers = new Register[values.length];
        for (int i = 0; i < values.length; i++) {
            registers[i] = new SimpleRegister(values[i] & 0xffff);
        }
        master.writeMultipleRegisters(slaveId, offset, registers);
    }
}
