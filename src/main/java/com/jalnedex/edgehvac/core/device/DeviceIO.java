package com.jalnedex.edgehvac.core.device;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.config.ModbusRtuConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.OperatorProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 设备读写: polls every device on one scheduler, turns raw values into property values, keeps the
 * online state, and carries out the Read/WritePropertyCommands posted on the event bus.
 */
public class DeviceIO {

    // 轮询间隔 (s)
    static final int POLL_PERIOD = 3;

    /**
     * Created when the class loads. The constructor registers it on the event bus, so commands are
     * received from then on.
     */
    private static final DeviceIO INSTANCE = new DeviceIO();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // serial port name to its lock
    private static final Map<String, Object> PORTS = new ConcurrentHashMap<>();

    /**
     * With one thread, polls and their reads never overlap one another. As a daemon thread it does
     * not keep the JVM running.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "edgehvac-poll");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile so the poll and event threads see a map swapped in by start. The map is replaced as
     * a whole and never changed here.
     */
    private volatile Map<String, Device> devices = Collections.emptyMap();

    private ScheduledFuture<?> poll;

    // devices whose state has been announced since start
    private final Set<String> announced = ConcurrentHashMap.newKeySet();

    private DeviceIO() {
        EventBusUtil.register(this);
    }

    /**
     * Starts polling the devices, or restarts it for a new device map.
     */
    public static synchronized void start(Map<String, Device> devices) {
        INSTANCE.devices = devices;
        // Cleared so every device announces its first state again after a restart.
        INSTANCE.announced.clear();
        if (INSTANCE.poll != null) {
            // A poll already running is allowed to finish. The next one cannot overlap it on the
            // single thread.
            INSTANCE.poll.cancel(false);
        }
        // Starts at once, then waits 3 s after each poll ends, so a slow poll never causes runs to
        // stack up.
        INSTANCE.poll = INSTANCE.scheduler.scheduleWithFixedDelay(INSTANCE::pollAll, 0, POLL_PERIOD, TimeUnit.SECONDS);
    }

    private void pollAll() {
        for (Device device : devices.values()) {
            try {
                // The device does its own IO. A null messageId makes a new id, and all=false
                // reports only changed values.
                read(device, device, device.getProperties(), null, false);
            } catch (Exception e) {
                XLog.e("poll device->" + device.getDeviceId() + " failure, exception->", e);
            }
        }
    }

    @Subscribe
    public void onRead(ReadPropertyCommand command) {
        Device device = devices.get(command.getDeviceId());
        if (device == null) {
            XLog.e("read property failure, not found device->" + command.getDeviceId());
            return;
        }
        // The command's protocol picks the device that does the IO. all=true reports every
        // property read, under the command's messageId.
        read(device, byProtocol(command.getProtocol(), device), command.getProperties(), command.getMessageId(), true);
    }

    /**
     * Reads the properties through the operator of ioDevice, caches the values and reports them:
     * all when asked or when the device came online, else only the changed ones.
     */
    @SuppressWarnings("unchecked")
    private void read(Device device, Device ioDevice, List<PropertyMetadata> props, String messageId, boolean all) {
        // Lock order is the device first, then the link last. onWrite keeps the same order, so the
        // two cannot deadlock.
        synchronized (device) {
            Map<String, Object> raw;
            try {
                synchronized (linkOf(ioDevice)) {
                    // copied: the operator clears and refills the same map on its next call
                    raw = new HashMap<>((Map<String, Object>) ioDevice.getOperator().batchRead(ioDevice, props));
                    for (PropertyMetadata p : props) {
                        // A struct is read field by field under the same link lock. This replaces
                        // whatever batchRead gave for the struct id.
                        if (p.getMetaDataType() instanceof StructType) {
                            raw.put(p.getId(), readStruct(ioDevice, p));
                        }
                    }
                }
            } catch (Exception e) {
                XLog.e("read device->" + device.getDeviceId() + " failure->" + e);
                // ConnectException gives DISCONNECT and anything else gives READ_FAILURE, and both
                // mark the device offline. Nothing is reported and cached values stay as they
                // were.
                changeState(device, e instanceof ConnectException ? ErrorType.DISCONNECT : ErrorType.READ_FAILURE);
                return;
            }
            // Becomes true when this read brought the device online, so a full snapshot is
            // reported after a reconnect.
            all |= changeState(device, ErrorType.NONE);
            Map<String, Object> report = new LinkedHashMap<>();
            for (PropertyMetadata p : props) {
                // A property with no raw value is neither reported nor updated in the cache.
                if (raw.get(p.getId()) == null) {
                    continue;
                }
                Map<String, Object> values = toValues(p, raw.get(p.getId()));
                if (all || !Objects.equals(p.getValue(), values.get(p.getId()))) {
                    report.putAll(values);
                }
                p.setValue(values.get(p.getId()));
            }
            // An empty report is posted only when all is true, so an explicit read always gets a
            // reply.
            if (all || !report.isEmpty()) {
                EventBusUtil.post(ReportPropertyMessage.of(messageId != null ? messageId : newId(), device.getDeviceId(), report));
            }
        }
    }

    /**
     * Keeps the error type and the state, and announces a state change (and the first state).
     *
     * @return true when the device came online
     */
    private boolean changeState(Device device, ErrorType error) {
        // The error type is stored even when the state stays the same. For example, a change from
        // DISCONNECT to READ_FAILURE while offline is not announced.
        device.setErrorType(error);
        DeviceState state = error == ErrorType.NONE ? DeviceState.ONLINE : DeviceState.OFFLINE;
        // add() must run first. It returns true only for a device's first call since start, which
        // forces the first state to be announced even if it is the initial OFFLINE.
        if (!announced.add(device.getDeviceId()) && device.getState() == state) {
            return false;
        }
        device.setState(state);
        XLog.i("device->" + device.getDeviceId() + " " + state);
        EventBusUtil.post(state == DeviceState.ONLINE ? OnlineMessage.of(newId(), device.getDeviceId())
                : OfflineMessage.of(newId(), device.getDeviceId()));
        // Returns true only when ONLINE is being announced.
        return state == DeviceState.ONLINE;
    }

    /**
     * Writes each property's sValue through the operator of the protocol the command carries, then
     * replies with the written values and posts them as a property event (deviceId + values).
     */
    @Subscribe
    public void onWrite(WritePropertyCommand command) {
        Device device = devices.get(command.getDeviceId());
        if (device == null) {
            XLog.e("write property failure, not found device->" + command.getDeviceId());
            return;
        }
        Device ioDevice = byProtocol(command.getProtocol(), device);
        Map<String, Object> written = new LinkedHashMap<>();
        synchronized (device) {
            for (PropertyMetadata p : command.getProperties()) {
                // The struct's cached value becomes its JSON text as written, without reading it
                // back.
                if (p.getMetaDataType() instanceof StructType) {
                    try {
                        synchronized (linkOf(ioDevice)) {
                            writeStruct(ioDevice, p);
                        }
                        p.setValue(p.getSValue());
                        written.put(p.getId(), p.getSValue());
                    } catch (Exception e) {
                        XLog.e("write device->" + device.getDeviceId() + " property->" + p.getId() + " failure, exception->", e);
                    }
                    continue;
                }
                // A non-struct property without a write function code is skipped and is left out
                // of the reply.
                if (p.getExpands().get(ExpandType.WRITEFLAG.getName()) == null) {
                    XLog.w("write property->" + p.getId() + " skipped, no write function code");
                    continue;
                }
                try {
                    // Converted outside the link lock. A failure is logged for that property, and
                    // the remaining properties are still tried.
                    Object raw = toWriteValue(p, command.getCapabilityId());
                    synchronized (linkOf(ioDevice)) {
                        ioDevice.getOperator().control(ioDevice, p, raw);
                    }
                    // Reply values come from the raw value that was written, not from reading it
                    // back.
                    Map<String, Object> values = toValues(p, raw);
                    p.setValue(values.get(p.getId()));
                    written.putAll(values);
                } catch (Exception e) {
                    XLog.e("write device->" + device.getDeviceId() + " property->" + p.getId() + " failure, exception->", e);
                }
            }
        }
        // When nothing was written there is no reply and no event at all.
        if (written.isEmpty()) {
            return;
        }
        EventBusUtil.post(WritePropertyMessageReply.of(command.getMessageId(), command.getDeviceId(), written));
        // A plain map of the written values plus "deviceId", posted after the device lock is
        // released.
        HashMap<String, Object> event = new HashMap<>(written);
        event.put("deviceId", command.getDeviceId());
        EventBusUtil.post(event);
    }

    /**
     * A struct's fields sit in registers of their own: they are read as one batch and given as the
     * struct's JSON text, or null when no field is readable.
     */
    @SuppressWarnings("unchecked")
    private static String readStruct(Device ioDevice, PropertyMetadata p) throws Exception {
        List<PropertyMetadata> fields = fields(p);
        // Returns null when no field has a read function code, and read() then skips the struct.
        // Fields with no raw value are left out of the JSON.
        if (fields.stream().noneMatch(f -> f.getExpands().get(ExpandType.READFLAG.getName()) != null)) {
            return null;
        }
        // Callers hold the link lock for this whole read.
        Map<String, Object> raw = (Map<String, Object>) ioDevice.getOperator().batchRead(ioDevice, fields);
        Map<String, Object> json = new LinkedHashMap<>();
        for (PropertyMetadata f : fields) {
            if (raw.get(f.getId()) != null) {
                json.put(f.getId(), toValue(f.getMetaDataType(), raw.get(f.getId()), f.getExpands().get("scalingFactor"), f.getExpands().get("b")));
            }
        }
        return MAPPER.writeValueAsString(json);
    }

    /**
     * Writes each writable field present in the struct's JSON sValue to its own register.
     */
    @SuppressWarnings("unchecked")
    private static void writeStruct(Device ioDevice, PropertyMetadata p) throws Exception {
        Map<String, Object> values = MAPPER.readValue(String.valueOf(p.getSValue()), Map.class);
        // Only fields present and non-null in the JSON and having writeFlag are written. If one
        // fails, the rest are not tried, and fields already written stay written.
        for (PropertyMetadata f : fields(p)) {
            if (values.get(f.getId()) != null && f.getExpands().get(ExpandType.WRITEFLAG.getName()) != null) {
                f.setSValue(values.get(f.getId()));
                // A null capability means numbers are scaled back and booleans converted.
                ioDevice.getOperator().control(ioDevice, f, toWriteValue(f, null));
            }
        }
    }

    private static List<PropertyMetadata> fields(PropertyMetadata p) {
        List<PropertyMetadata> fields = new ArrayList<>();
        ((StructType) p.getMetaDataType()).props.forEach(m -> fields.add((PropertyMetadata) m));
        return fields;
    }

    /**
     * The lock of a device's link, always taken last: RTU devices on one serial port share it (each
     * operator locks only its own calls), any other device has its operator's.
     */
    private static Object linkOf(Device ioDevice) {
        if (!(ioDevice.getOperator() instanceof ModbusRtuOperator)) {
            // A non-RTU link is locked through its own operator object.
            return ioDevice.getOperator();
        }
        ModbusRtuConfig config = ((ModbusRtuOperator) ioDevice.getOperator()).getDeviceConfig();
        // computeIfAbsent gives every device on the same port and channel the same lock object.
        return PORTS.computeIfAbsent(config.getCommPortId() + config.getChannel(), k -> new Object());
    }

    // the device whose protocol the command carries (the bound device's when bound)
    private Device byProtocol(OperatorProtocol protocol, Device fallback) {
        // Compared by identity, so the command must carry the device's own protocol object. The
        // first device in map order wins.
        return devices.values().stream().filter(it -> it.getProtocol().orElse(null) == protocol)
                .findFirst().orElse(fallback);
    }

    /**
     * The raw value to write: numbers and capabilities scaled back (getScaleWriteValue), booleans as
     * Boolean (the operator maps them), enum values and the rest as they are.
     */
    static Object toWriteValue(PropertyMetadata p, String capabilityId) {
        MetaDataType type = p.getMetaDataType();
        // A capability write is scaled through getScaleWriteValue whatever the property's type.
        if (capabilityId != null || type instanceof NumberType) {
            return p.getScaleWriteValue(capabilityId, p.getSValue());
        }
        if (type instanceof BooleanType) {
            return ((BooleanType) type).convert(null, null, p.getSValue());
        }
        return p.getSValue();
    }

    /**
     * The property value of a raw value, plus a "property-capability" value per capability. A
     * property with capabilities keeps the raw word, which capability writes change bit by bit.
     */
    static Map<String, Object> toValues(PropertyMetadata p, Object raw) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (p.getCapabilities() == null || p.getCapabilities().isEmpty()) {
            values.put(p.getId(), toValue(p.getMetaDataType(), raw, p.getExpands().get("scalingFactor"), p.getExpands().get("b")));
            return values;
        }
        // With capabilities, the main value is the raw word as an int, and each capability is
        // derived from it.
        values.put(p.getId(), new IntType().convert(null, null, raw));
        p.getCapabilities().forEach((id, cap) -> values.put(p.getId() + "-" + id,
                toValue(cap.getMetaDataType(), cap.getValue(raw), cap.getScalingFactor(), cap.getB())));
        return values;
    }

    /**
     * Boolean through the type's true value, enum as the element value text, numbers as
     * raw * scalingFactor + b in the type's Java type, anything else unchanged.
     */
    static Object toValue(MetaDataType type, Object raw, Object scalingFactor, Object b) {
        if (type instanceof BooleanType) {
            return ((BooleanType) type).convert(null, null, raw);
        }
        if (type instanceof EnumType) {
            // An enum keeps the raw value's text, e.g. 3 becomes "3".
            return String.valueOf(raw);
        }
        if (type instanceof NumberType) {
            // Example: raw 215, scalingFactor 0.1, b -20 gives 21.5 - 20 = 1.5. Going through text
            // keeps 0.1 exact. A null factor counts as 1 and a null b as 0. Raw text that is not
            // numeric throws.
            BigDecimal value = new BigDecimal(String.valueOf(raw))
                    .multiply(new BigDecimal(String.valueOf(scalingFactor == null ? 1 : scalingFactor)))
                    .add(new BigDecimal(String.valueOf(b == null ? 0 : b)));
            return ((Converter<?>) type).convert(null, null, value);
        }
        return raw;
    }

    private static String newId() {
        // Millisecond time, so ids made within the same millisecond are equal.
        return String.valueOf(System.currentTimeMillis());
    }
}
