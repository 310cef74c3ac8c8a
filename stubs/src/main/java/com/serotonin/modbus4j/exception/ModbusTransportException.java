// Stand-in for modbus4j (not served by a registry): failure of one Modbus exchange or request.
package com.serotonin.modbus4j.exception;

public class ModbusTransportException extends Exception {
    private final int slaveId;

    public ModbusTransportException(String message, int slaveId) {
        super(message);
        this.slaveId = slaveId;
    }

    public ModbusTransportException(Throwable cause, int slaveId) {
        super(cause);
        this.slaveId = slaveId;
    }

    public int getSlaveId() {
        return slaveId;
    }
}
