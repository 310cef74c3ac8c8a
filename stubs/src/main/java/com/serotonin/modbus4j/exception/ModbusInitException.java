// Stand-in for modbus4j (not served by a registry): the master could not open its connection.
package com.serotonin.modbus4j.exception;

public class ModbusInitException extends Exception {
    public ModbusInitException(Throwable cause) {
        super(cause);
    }
}
