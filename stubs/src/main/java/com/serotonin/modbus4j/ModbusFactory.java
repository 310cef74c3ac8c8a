// Stand-in for modbus4j (not served by a registry): makes masters backed by j2mod's TCP and serial RTU masters.
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.serial.SerialPortWrapper;

public class ModbusFactory {
    /** keepAlive false reconnects for every request. */
    public ModbusMaster createTcpMaster(IpParameters params, boolean keepAlive) {
        String host = params.getHost();
        int port = params.getPort();
        return new ModbusMaster(timeout -> new ModbusTCPMaster(host, port, timeout, !keepAlive));
    }

    public ModbusMaster createRtuMaster(SerialPortWrapper wrapper) {
        return new ModbusMaster(timeout -> {
            SerialParameters p = new SerialParameters();
            p.setPortName(wrapper.getPortId());
            p.setBaudRate(wrapper.getBaudRate());
            p.setDatabits(wrapper.getDataBits());
            // modbus4j's 2 and 3 (1.5 stop bits) are jSerialComm's 3 and 2.
            int stop = wrapper.getStopBits();
            p.setStopbits(stop == 2 ? 3 : stop == 3 ? 2 : 1);
            p.setParity(wrapper.getParity());
            p.setFlowControlIn(0);
            p.setFlowControlOut(0);
            p.setEncoding("rtu");
            p.setEcho(false);
            return new ModbusSerialMaster(p, timeout);
        });
    }
}
