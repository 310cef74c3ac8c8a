// Stand-in for modbus4j (not served by a registry): failure of one Modbus exchange or request.
package com.serotonin.modbus4j.exception;

public class ModbusTransportException extends Exception {
    public ModbusTransportException(String message, int slaveId) {
        super("slave " + slaveId + ": " + message);
    }

    public ModbusTransportException(Throwable cause, int slaveId) {
        super("slave " + slaveId + ": " + cause, cause);
    }
}
