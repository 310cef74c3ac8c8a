// Stand-in for modbus4j (not served by a registry): a function code the request cannot use.
package com.serotonin.modbus4j.exception;

public class IllegalFunctionException extends ModbusTransportException {
    public IllegalFunctionException(byte functionCode, int slaveId) {
        super("Function code: 0x" + Integer.toHexString(functionCode & 0xff), slaveId);
    }
}
