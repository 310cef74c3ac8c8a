// Stand-in for modbus4j (not served by a registry): outcome of a request, which the app ignores.
package com.serotonin.modbus4j.msg;

/**
 * Lacks modbus4j's exception accessors such as isException.
 */
public class ModbusResponse {
}
