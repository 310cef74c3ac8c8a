// Stand-in for modbus4j (not served by a registry): serial line settings; j2mod opens the port itself, so it also names it.
package com.serotonin.modbus4j.serial;

/**
 * Unlike modbus4j's interface, this has no open, close, stream or flow-control methods.
 */
public interface SerialPortWrapper {
    String getPortId();

    int getBaudRate();

    int getDataBits();

    /** 1, 2 or 3 (= 1.5), as modbus4j's serial settings. */
    int getStopBits();

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    int getParity();
}
