// Stand-in for modbus4j (not served by a registry): outcome of a request; a slave's exception reply is returned, not thrown.
package com.serotonin.modbus4j.msg;

public class ModbusResponse {
    private final byte exceptionCode;

    public ModbusResponse(byte exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public boolean isException() {
        return exceptionCode != 0;
    }

    public byte getExceptionCode() {
        return exceptionCode;
    }
}
