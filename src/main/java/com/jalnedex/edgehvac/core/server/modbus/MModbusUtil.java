package com.jalnedex.edgehvac.core.server.modbus;

import com.serotonin.modbus4j.BatchRead;
import com.serotonin.modbus4j.BatchResults;
import com.serotonin.modbus4j.ModbusFactory;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.serial.SerialPortWrapper;

/**
 * Makes connected Modbus masters and runs batch reads. Each master is made for one call and
 * destroyed by the caller afterwards; creation throws when the host or port cannot be reached.
 */
public class MModbusUtil {
    /**
     * One factory is shared by all masters.
     */
    private static final ModbusFactory FACTORY = new ModbusFactory();
    /** Connect and reply timeout in ms, short so a dead device does not hold up polling. */
    private static final int TIMEOUT = 1500;
    /**
     * One retry means up to two attempts, so a silent device costs about 3 s per request.
     */
    private static final int RETRIES = 1;

    private MModbusUtil() {
    }

    public static ModbusMaster createTcpMaster(String host, Integer port) throws ModbusInitException {
        IpParameters params = new IpParameters();
        params.setHost(host);
        // 502 is the standard Modbus TCP port.
        params.setPort(port == null ? 502 : port);
        // true keeps the TCP connection open between requests of this master.
        return init(FACTORY.createTcpMaster(params, true));
    }

    /**
     * Unset settings default to 9600 baud, 8 data bits, 1 stop bit, no parity.
     */
    public static ModbusMaster createRtuMaster(String portName, Integer baudRate, Integer dataBits, Integer stopBits,
                                               Integer parity) throws ModbusInitException {
        return init(FACTORY.createRtuMaster(new SerialPortWrapper() {
            @Override
            public String getPortId() {
                return portName;
            }

            @Override
            public int getBaudRate() {
                return baudRate == null ? 9600 : baudRate;
            }

            @Override
            public int getDataBits() {
                return dataBits == null ? 8 : dataBits;
            }

            @Override
            public int getStopBits() {
                return stopBits == null ? 1 : stopBits;
            }

            @Override
            public int getParity() {
                // 0 means no parity; other values pass through unchecked.
                return parity == null ? 0 : parity;
            }
        }));
    }

    /**
     * The master must come from one of the create methods, which already ran init.
     */
    public static BatchResults<String> batchRead(ModbusMaster master, BatchRead<String> batchRead) throws ModbusTransportException {
        return master.send(batchRead);
    }

    private static ModbusMaster init(ModbusMaster master) throws ModbusInitException {
        master.setTimeout(TIMEOUT);
        master.setRetries(RETRIES);
        // Timeout and retries are set before init, so they apply to the connect done here. An
        // unreachable device throws ModbusInitException.
        master.init();
        return master;
    }
}
