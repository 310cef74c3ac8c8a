// Stand-in for modbus4j (not served by a registry): a Modbus master whose protocol work is done by a j2mod master.
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ModbusResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public class ModbusMaster {
    private static final int MAX_BITS = 2000;
    private static final int MAX_REGISTERS = 125;

    /** Builds the j2mod master for a timeout in ms. */
    private final IntFunction<AbstractModbusMaster> builder;
    private AbstractModbusMaster master;
    private int timeout = 500;
    private int retries = 2;

    ModbusMaster(IntFunction<AbstractModbusMaster> builder) {
        this.builder = builder;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /** Opens the connection; fails when the host or port cannot be reached. */
    public void init() throws ModbusInitException {
        AbstractModbusMaster m = builder.apply(timeout);
        try {
            m.connect();
        } catch (Exception e) {
            m.disconnect();
            throw new ModbusInitException(e);
        }
        m.setTimeout(timeout);
        m.setRetries(retries);
        master = m;
    }

    /**
     * Closes the connection. A serial one is closed on a thread of its own, waited for up to 5 s:
     * jSerialComm's closePort waits for the port's event thread, and that thread, when j2mod hears
     * that the port vanished, waits to close the port too.
     */
    public void destroy() {
        if (master instanceof ModbusSerialMaster) {
            Thread close = new Thread(master::disconnect, "modbus-serial-close");
            close.setDaemon(true);
            close.start();
            try {
                close.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (master != null) {
            master.disconnect();
        }
        master = null;
    }

    /** As in modbus4j, a slave's exception reply comes back as a response, not thrown. */
    public ModbusResponse send(ModbusRequest request) throws ModbusTransportException {
        try {
            request.execute(connected(request.getSlaveId()));
        } catch (ModbusSlaveException e) {
            // answered by the slave: returned like any other reply
        } catch (ModbusException e) {
            throw new ModbusTransportException(e, request.getSlaveId());
        }
        // This stub always returns an empty response, even after a slave's exception reply. In
        // modbus4j the response carries the reply, and isException reports such an answer.
        return new ModbusResponse();
    }

    /** Reads each run of touching locators (same slave and function) with one request. */
    public <K> BatchResults<K> send(BatchRead<K> batch) throws ModbusTransportException {
        List<Map.Entry<K, BaseLocator<?>>> list = new ArrayList<>(batch.getLocators().entrySet());
        list.sort(Comparator.comparingInt((Map.Entry<K, BaseLocator<?>> e) -> e.getValue().getSlaveId())
                .thenComparingInt(e -> e.getValue().getRange())
                .thenComparingInt(e -> e.getValue().getOffset()));
        BatchResults<K> results = new BatchResults<>();
        for (int i = 0, j; i < list.size(); i = j) {
            BaseLocator<?> first = list.get(i).getValue();
            int start = first.getOffset();
            int end = start + first.getLength();
            int max = first.getRange() < BaseLocator.HOLDING_REGISTER ? MAX_BITS : MAX_REGISTERS;
            // A run ends at the first gap, so only touching or overlapping locators share a
            // request. modbus4j by default also packs locators with gaps between them into one
            // request, within its read limits.
            for (j = i + 1; j < list.size(); j++) {
                BaseLocator<?> l = list.get(j).getValue();
                int newEnd = Math.max(end, l.getOffset() + l.getLength());
                if (l.getSlaveId() != first.getSlaveId() || l.getRange() != first.getRange()
                        || l.getOffset() > end || newEnd - start > max) {
                    break;
                }
                end = newEnd;
            }
            read(first, start, end - start, list.subList(i, j), results);
        }
        return results;
    }

    private <K> void read(BaseLocator<?> first, int start, int count, List<Map.Entry<K, BaseLocator<?>>> group,
                          BatchResults<K> results) throws ModbusTransportException {
        int slaveId = first.getSlaveId();
        AbstractModbusMaster m = connected(slaveId);
        try {
            switch (first.getRange()) {
                case BaseLocator.COIL_STATUS:
                case BaseLocator.INPUT_STATUS:
                    BitVector bits = first.getRange() == BaseLocator.COIL_STATUS
                            ? m.readCoils(slaveId, start, count) : m.readInputDiscretes(slaveId, start, count);
                    for (Map.Entry<K, BaseLocator<?>> e : group) {
                        results.addResult(e.getKey(), bits.getBit(e.getValue().getOffset() - start));
                    }
                    break;
                default:
                    InputRegister[] registers = first.getRange() == BaseLocator.HOLDING_REGISTER
                            ? m.readMultipleRegisters(slaveId, start, count) : m.readInputRegisters(slaveId, start, count);
                    if (registers.length < count) {
                        throw new ModbusTransportException("Short reply: " + registers.length + " of " + count, slaveId);
                    }
                    byte[] data = new byte[count * 2];
                    for (int r = 0; r < count; r++) {
                        System.arraycopy(registers[r].toBytes(), 0, data, r * 2, 2);
                    }
                    for (Map.Entry<K, BaseLocator<?>> e : group) {
                        results.addResult(e.getKey(), e.getValue().bytesToValue(data, 2 * (e.getValue().getOffset() - start)));
                    }
            }
        } catch (ModbusException e) {
            throw new ModbusTransportException(e, slaveId);
        }
    }

    private AbstractModbusMaster connected(int slaveId) throws ModbusTransportException {
        if (master == null) {
            throw new ModbusTransportException("Master is not initialized", slaveId);
        }
        return master;
    }
}
