/*
 * Exposes the terminal devices' readable properties to Modbus TCP masters as read-only registers
 * under unit id 1. open builds the register image when there is none or needReset is set. It then
 * creates and opens the TCP slave once, on the edge's slavePort or 5502, and attaches the image.
 * close shuts the slave down, and a later open creates a new one. Each register reads its property
 * at request time through PropertyRegister.raw, and every write throws. It needs the product info
 * and devices to be loaded by ReallinksEventBus first.
 */
package com.jalnedex.edgehvac.hvac.business.slave;

import com.elvishew.xlog.XLog;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * The edge's Modbus TCP slave server for the terminals, on the edge expands' slavePort (unit id
 * 1). Holding and input registers map the readable properties of the terminals, in list order,
 * to consecutive addresses from 0, as live raw values; writes are refused. needReset rebuilds the
 * map on the next open.
 */
public class SlaveManage {

    private static final int UNIT_ID = 1;

    /**
     * Used when the edge expands have no "slavePort" entry.
     */
    private static final int DEFAULT_PORT = 5502;

    /**
     * Lazily created with double-checked locking; volatile makes the fully built instance visible
     * to other threads.
     */
    private static volatile SlaveManage instance;

    /**
     * Starts true, so the first open always builds the image.
     */
    private volatile boolean needReset = true;

    /**
     * Null while closed; open creates it and close sets it back to null.
     */
    private ModbusSlave slave;

    private SimpleProcessImage image;

    private SlaveManage() {
    }

    public static SlaveManage getInstance() {
        if (instance == null) {
            synchronized (SlaveManage.class) {
                if (instance == null) {
                    instance = new SlaveManage();
                }
            }
        }
        return instance;
    }

    public synchronized void open() throws Exception {
        // The flag is cleared only after a successful rebuild, so a failing build leaves the reset
        // pending for the next open.
        if (image == null || needReset) {
            image = buildImage();
            needReset = false;
        }
        if (slave == null) {
            Object port = ReallinksEventBus.getProductInfo().getEdge().getExpands().get("slavePort");
            // slavePort may be a number or text and is parsed from its text; a non-numeric value
            // throws out of open before any slave exists.
            ModbusSlave created = ModbusSlaveFactory.createTCPSlave(port == null ? DEFAULT_PORT : Integer.parseInt(String.valueOf(port)), 5);
            try {
                // If opening fails, the created slave is closed and the error rethrown. The field
                // stays null, so the next open tries again.
                created.open();
            } catch (Exception e) {
                ModbusSlaveFactory.close(created);
                throw e;
            }
            slave = created;
        }
        // The image is attached on every open, including when the slave already exists, so a
        // rebuilt image takes effect without a restart.
        slave.addProcessImage(UNIT_ID, image);
        XLog.i("slave server open, port->" + slave.getPort() + " registers->" + image.getRegisterCount());
    }

    public synchronized void close() throws Exception {
        if (slave != null) {
            ModbusSlaveFactory.close(slave);
            slave = null;
            XLog.i("slave server close");
        }
    }

    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    private static SimpleProcessImage buildImage() {
        SimpleProcessImage image = new SimpleProcessImage(UNIT_ID);
        Map<String, Device> devices = ReallinksEventBus.getDevices();
        // Addresses follow the product info's terminal order, then each device's property order.
        // Devices not in the device map are skipped.
        for (RLProductInfo.RLDevice rl : ReallinksEventBus.getProductInfo().getTerminal()) {
            Device device = devices.get(rl.getDeviceId());
            if (device == null) {
                continue;
            }
            for (PropertyMetadata property : device.getProperties()) {
                // An access mode containing "r", such as "r" or "rw", qualifies. The same register
                // goes into both the holding and the input list, so address n reads the same
                // property in both.
                if (property.getAccessMode() != null && property.getAccessMode().contains("r")) {
                    PropertyRegister register = new PropertyRegister(property);
                    image.addRegister(register);
                    image.addInputRegister(register);
                }
            }
        }
        return image;
    }

    /**
     * A read-only register showing a property's current value as its raw register value.
     */
    private static final class PropertyRegister implements Register {

        private final PropertyMetadata property;

        PropertyRegister(PropertyMetadata property) {
            this.property = property;
        }

        /**
         * Booleans give the true/false value, enums the element value, numbers
         * (value - b) / scalingFactor; 0 when unknown.
         */
        private int raw() {
            // Any failure, such as non-numeric text or a zero scaling factor, gives 0.
            try {
                Object value = property.getValue();
                if (value == null) {
                    return 0;
                }
                if (value instanceof Boolean) {
                    BooleanType type = property.getMetaDataType() instanceof BooleanType ? (BooleanType) property.getMetaDataType() : null;
                    // With a BooleanType, its true or false value text is parsed as the number,
                    // e.g. trueValue "1" gives 1. Without a type or without that text, true gives
                    // 1 and false gives 0.
                    String text = type == null ? null : (Boolean) value ? type.getTrueValue() : type.getFalseValue();
                    return text != null ? Integer.parseInt(text) : (Boolean) value ? 1 : 0;
                }
                BigDecimal number = new BigDecimal(String.valueOf(value));
                Map<String, Object> expands = property.getExpands();
                // Enums and properties without expands give the integer part of the value, so 2.7
                // gives 2.
                if (property.getMetaDataType() instanceof EnumType || expands == null) {
                    return number.intValue();
                }
                Object sf = expands.get("scalingFactor");
                Object b = expands.get("b");
                // A missing b counts as 0 and a missing scalingFactor as 1. Value 23.46 with b 0
                // and scalingFactor 0.1 gives 234.6, which rounds half up to 235.
                return number.subtract(new BigDecimal(String.valueOf(b == null ? 0 : b)))
                        .divide(new BigDecimal(String.valueOf(sf == null ? 1 : sf)), 0, RoundingMode.HALF_UP).intValue();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int getValue() {
            // Keeps only the low 16 bits, so a raw value of -1 reads as 65535.
            return raw() & 0xFFFF;
        }

        @Override
        public int toUnsignedShort() {
            return getValue();
        }

        @Override
        public short toShort() {
            // The narrowing cast keeps the low 16 bits as a signed value, so a raw value of 65535
            // gives -1.
            return (short) raw();
        }

        @Override
        public byte[] toBytes() {
            int value = raw();
            // Big-endian: the high byte first, then the low byte of the raw value.
            return new byte[]{(byte) (value >> 8), (byte) value};
        }

        @Override
        public void setValue(int v) {
            // Every write form is refused with the same exception.
            throw new IllegalAddressException("read only");
        }

        @Override
        public void setValue(short s) {
            throw new IllegalAddressException("read only");
        }

        @Override
        public void setValue(byte[] bytes) {
            throw new IllegalAddressException("read only");
        }
    }
}
