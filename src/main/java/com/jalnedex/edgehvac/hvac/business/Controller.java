/*
 * Base for HVAC controllers that turn requested switch and mode states into property writes on
 * devices. Subclasses own the device map, scenes and run or stop syncing; this class gives them
 * static helpers that compare a target with a property's current value, check writability and the
 * device's error state, store the target with setSValue and post a WritePropertyCommand on the
 * event bus. sendWriteCommand decides whether a write goes straight to the device or through a
 * bound device listed in the device's "bind" metadata. Mode, system state and product service are
 * read from ReallinksEventBus rather than held here.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.model.ProductService;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public abstract class Controller {
    /**
     * Scene the controller is running; set by callers through setCurrentScene, with no checks.
     */
    protected Scene currentScene;

    protected abstract void open(ModeType modeType);
    protected abstract void close();
    public abstract void changeScene(Scene scene);
    public abstract void createBaseSceneConfig();
    protected abstract void updateDeviceState(Device device, Boolean enable);
    protected abstract String getControllerType();
    public abstract Map<String, Device> getDevices();
    public abstract void syncStopProperties();
    public abstract void syncRunProperties();

    public void setCurrentScene(Scene currentScene) {
        this.currentScene = currentScene;
    }

    public Scene getCurrentScene() {
        return currentScene;
    }

    protected static ModeType getCurrentModeType() {
        return ReallinksEventBus.getCurrentModeType();
    }

    protected SystemState getCurrentSysState() {
        return ReallinksEventBus.getSystemState();
    }

    protected static ProductService getProductService() {
        return ReallinksEventBus.getProductService();
    }

    /**
     * Both edits go to the map the subclass returns from getDevices(), keyed by device id, so
     * adding a device with an existing id replaces the old entry.
     */
    public void removeDeviceWithId(String deviceId) {
        getDevices().remove(deviceId);
    }

    public void addDevice(Device device) {
        getDevices().put(device.getDeviceId(), device);
    }

    /**
     * Routes a write. With no "bind" metadata the command targets the device through its own
     * protocol. Otherwise it scans the "relevancy" entries and uses the first one whose deviceId
     * is non-empty and whose sPropertyId equals this property's id, sending through that bound
     * device's protocol. If that bound device is not registered on the bus, the scan stops and the
     * write falls back to the direct path below. Protocol Optionals are read with get(), so a
     * device without a protocol throws NoSuchElementException.
     */
    private static void sendWriteCommand(Device device, PropertyMetadata propertyMetadata) {
        if (!device.getMetaExpand("bind").isPresent()) {
            WritePropertyCommand writePropertyCommand = WritePropertyCommand.of(null,
                    device.getDeviceId(),
                    null,
                    device.getProtocol().get());
            writePropertyCommand.addProperty(propertyMetadata);
            EventBusUtil.post(writePropertyCommand);
            return;
        }
        LinkedHashMap bindMap = (LinkedHashMap) device.getMetaExpand("bind").get();
        @SuppressWarnings("unchecked")
        ArrayList<LinkedHashMap> relevancy = bindMap.get("relevancy") != null ?
                (ArrayList<LinkedHashMap>) bindMap.get("relevancy") :
                new ArrayList<>();
        for (LinkedHashMap linkedHashMap : relevancy) {
            String deviceId = "";
            if (linkedHashMap.get("deviceId") != null) {
                deviceId = linkedHashMap.get("deviceId").toString();
            }
            String sPropertyId = "";
            if (linkedHashMap.get("sPropertyId") != null) {
                sPropertyId = linkedHashMap.get("sPropertyId").toString();
            }
            // Entries for other properties, or with no device id, are skipped rather than ending
            // the scan.
            if (deviceId.isEmpty() || !Objects.equals(propertyMetadata.getId(), sPropertyId)) {
                continue;
            }
            if (ReallinksEventBus.getDevices().get(deviceId) == null) {
                break;
            }
            WritePropertyCommand writePropertyCommand = WritePropertyCommand.of(null,
                    device.getDeviceId(),
                    deviceId,
                    ReallinksEventBus.getDevices().get(deviceId).getProtocol().get());
            writePropertyCommand.addProperty(propertyMetadata);
            EventBusUtil.post(writePropertyCommand);
            return;
        }
        // Reached when no relevancy entry matched or the matched bound device is missing.
        WritePropertyCommand writePropertyCommand = WritePropertyCommand.of(null,
                device.getDeviceId(),
                null,
                device.getProtocol().get());
        writePropertyCommand.addProperty(propertyMetadata);
        EventBusUtil.post(writePropertyCommand);
    }

    /**
     * Writes only when the value is non-null, differs from the current value and the property is
     * writable; a device whose error type is not NONE is logged and left alone. The target goes
     * into SValue before sending, so the posted command carries the requested value.
     */
    public static void controlBoolTypeProperty(Device device, PropertyMetadata metadata, Boolean value) {
        if (value == null) return;
        if (!Objects.equals(metadata.getValue(), value) && metadata.isWritable()) {
            XLog.i("controlBoolTypeProperty id->" + metadata.getId() + " value->" + metadata.getValue() + " svalue->" + value);
            if (!device.getErrorType().equal(ErrorType.NONE)) {
                XLog.e("controlBoolTypeProperty failure, because device code->" + device.getErrorType().code);
                return;
            }
            metadata.setSValue(value);
            sendWriteCommand(device, metadata);
        }
    }

    /**
     * Same as controlBoolTypeProperty without the null and equality checks, so it rewrites a value
     * the metadata already holds, for example when feedback and command properties disagree.
     */
    public static void controlBoolTypePropertyWithNoCheck(Device device, PropertyMetadata metadata, Boolean value) {
        if (metadata.isWritable()) {
            XLog.i("controlBoolTypePropertyWithNoCheck id->" + metadata.getId() + " value->" + metadata.getValue() + " svalue->" + value);
            if (!device.getErrorType().equal(ErrorType.NONE)) {
                XLog.e("controlBoolTypePropertyWithNoCheck failure, because device code->" + device.getErrorType().code);
                return;
            }
            metadata.setSValue(value);
            sendWriteCommand(device, metadata);
        }
    }

    /**
     * Finds the enum element whose key equals enumKey and writes its value if it differs from the
     * current value. An unknown key matches nothing and sends nothing. The return inside the
     * lambda only skips that element.
     */
    public static void controlEnumTypeProperty(Device device, PropertyMetadata metadata, String enumKey) {
        if (metadata.getMetaDataType() instanceof EnumType) {
            if (!metadata.isWritable()) return;
            ((EnumType) metadata.getMetaDataType()).getElements().stream().filter(it -> it.getKey().equals(enumKey)).forEach(it -> {
                if (!it.getValue().equals(metadata.getValue())) {
                    XLog.i("controlEnumTypeProperty id->" + metadata.getId() + " value->" + metadata.getValue() + " svalue->" + it.getValue());
                    if (!device.getErrorType().equal(ErrorType.NONE)) {
                        XLog.e("controlEnumTypeProperty failure, because device code->" + device.getErrorType().code);
                        return;
                    }
                    metadata.setSValue(it.getValue());
                    sendWriteCommand(device, metadata);
                }
            });
        }
    }

    /**
     * Objects.equals is type-sensitive, so a current Integer 5 and a requested Double 5.0 count as
     * different and the write goes out.
     */
    public static void controlNumTypeProperty(Device device, PropertyMetadata metadata, Object value) {
        if (value == null) return;
        if (!Objects.equals(metadata.getValue(), value) && metadata.isWritable()) {
            XLog.i("controlNumTypeProperty id->" + metadata.getId() + " value->" + metadata.getValue() + " svalue->" + value);
            if (!device.getErrorType().equal(ErrorType.NONE)) {
                XLog.e("controlNumTypeProperty failure, because device code->" + device.getErrorType().code);
                return;
            }
            metadata.setSValue(value);
            sendWriteCommand(device, metadata);
        }
    }

    /**
     * With an index, treats the current value as a list of bit strings, sets one position and
     * sends the joined string parsed as base 2. Example: ["0","1","1"] with index 0 and "1"
     * becomes "111", sent as 7. Without an index or a current value, the raw value is sent.
     * String.join needs CharSequence elements, so the list must hold strings.
     */
    public static void controlArrayTypeProperty(Device device, PropertyMetadata metadata, Object value, Integer index) {
        if (value != null) {
            if (!value.equals(metadata.getValue()) && metadata.isWritable()) {
                if (!device.getErrorType().equal(ErrorType.NONE)) {
                    XLog.e("controlArrayTypeProperty failure, because device code->" + device.getErrorType().code);
                    return;
                }
                if (metadata.getValue() != null && index != null) {
                    @SuppressWarnings("unchecked")
                    List newValues = (List) metadata.getValue();
                    // Writes into the list returned by getValue() before the SValue is set.
                    newValues.set(index, value);
                    value = Integer.valueOf(String.join("", newValues), 2);
                }
                metadata.setSValue(value);
                sendWriteCommand(device, metadata);
            }
        }
    }

    /**
     * Without usable switch feedback, writes every writable non-Fdbk property whose id contains
     * "switch", each skipped if already at the target. With feedback present, it compares the
     * feedback with the target and, when they differ, rewrites the "switch" property unchecked,
     * since the command property may already hold the target while the device has not followed.
     */
    public void setSwitch(Device device, Boolean enable) {
        if (!device.getPropertyMetadataWithId("switchFdbk").isPresent() || device.getPropertyMetadataWithId("switchFdbk").get().getValue() == null) {
            List<PropertyMetadata> switchProperties = device.getProperties().stream()
                    .filter(it -> it.getId().contains("switch") && !it.getId().endsWith("Fdbk") && it.isWritable())
                    .collect(Collectors.toList());
            switchProperties.forEach(it -> controlBoolTypeProperty(device, it, enable));
        } else {
            Object value = device.getPropertyMetadataWithId("switchFdbk").get().getValue();
            device.getPropertyMetadataWithId("switch").ifPresent(it -> {
                // Feedback equals the target only if it is a Boolean with the same value; any
                // other type always triggers the write.
                if (!Objects.equals(value, enable)) {
                    controlBoolTypePropertyWithNoCheck(device, it, enable);
                }
            });
        }
    }

    /**
     * Picks writable non-Fdbk properties whose id contains "mode" and whose current enum key does
     * not already contain the mode string, then writes the enum element keyed by that mode string.
     * A property whose value maps to no key, or whose type is not an enum, is kept. The boolean
     * cool, heat and vent flags are then set to match.
     */
    public void setMode(Device device, ModeType modeType) {
        /*
            忽略当前值已和目标模式一致的模式属性
         */
        List<PropertyMetadata> modeProperties = device.getProperties().stream().filter(it -> {
            String enumKey = null;
            if (it.getMetaDataType() instanceof EnumType) {
                enumKey = ((EnumType) it.getMetaDataType()).getElementKey(it.getValue());
            }
            return (enumKey == null || !enumKey.contains(Objects.requireNonNull(modeType.toStr()))) && it.getId().contains("mode") && !it.getId().endsWith("Fdbk") && it.isWritable();
        }).collect(Collectors.toList());
        modeProperties.forEach(it -> controlEnumTypeProperty(device, it, modeType.toStr()));
        setColiMode(device, modeType.toStr());
    }

    /**
     * Same filtering and write as the ModeType overload, taking the mode string directly and
     * leaving the cool, heat and vent flags untouched.
     */
    public void setMode(Device device, String mode) {
        device.getProperties().stream().filter(it -> {
            String enumKey = null;
            if (it.getMetaDataType() instanceof EnumType) {
                enumKey = ((EnumType) it.getMetaDataType()).getElementKey(it.getValue());
            }
            return (enumKey == null || !enumKey.contains(Objects.requireNonNull(mode))) && it.getId().contains("mode") && !it.getId().endsWith("Fdbk") && it.isWritable();
        }).forEach(it -> controlEnumTypeProperty(device, it, mode));
    }

    /**
     * Sets coolMode, heatMode and ventMode so that only the flag matching the mode is true; for
     * any other mode string all three are driven to false. Each write is skipped when the flag
     * already matches.
     */
    public void setColiMode(Device device, String mode) {
        device.getPropertyMetadataWithId("coolMode").ifPresent(it -> {
            if (!it.isWritable()) return;
            controlBoolTypeProperty(device, it, mode.equals(ModeType.REFRIGERATION.toStr()));
        });
        device.getPropertyMetadataWithId("heatMode").ifPresent(it -> {
            if (!it.isWritable()) return;
            controlBoolTypeProperty(device, it, mode.equals(ModeType.HEATING.toStr()));
        });
        device.getPropertyMetadataWithId("ventMode").ifPresent(it -> {
            if (!it.isWritable()) return;
            controlBoolTypeProperty(device, it, mode.equals(ModeType.VENTILATE.toStr()));
        });
    }

    public void syncMode(Device device, String current_mode) {
        // Reads the mode from "modeFdbk" when the device has one, otherwise from "mode", and casts
        // its type to EnumType, so a non-enum property there throws ClassCastException. The write
        // always targets "mode" and runs only when the read key is missing or lacks current_mode.
        // The flags are set either way.
        device.getPropertyMetadataWithId(!device.getPropertyMetadataWithId("modeFdbk").isPresent() ? "mode" : "modeFdbk").filter(it -> {
            String enumKey = ((EnumType) it.getMetaDataType()).getElementKey(it.getValue());
            return enumKey == null || !enumKey.contains(current_mode);
        }).ifPresent(it -> {
            device.getPropertyMetadataWithId("mode").ifPresent(t -> {
                controlEnumTypeProperty(device, t, current_mode);
            });
        });
        setColiMode(device, current_mode);
    }

    /**
     * Chooses the enum key containing every string in modes; when several match, the last element
     * wins, and an empty array matches every key, so the last element is chosen. The
     * AtomicReference carries that key out of the filter lambda. No match means no write;
     * controlEnumTypeProperty still skips a key already current.
     */
    public void syncMode(Device device, String[] modes) {
        AtomicReference<String> modeValue = new AtomicReference<>();
        device.getPropertyMetadataWithId(!device.getPropertyMetadataWithId("modeFdbk").isPresent() ? "mode" : "modeFdbk").filter(it -> {
            for (EnumType.Element element : ((EnumType) it.getMetaDataType()).getElements()) {
                boolean matchesAll = true;
                String key = element.getKey();
                for (String mode : modes) {
                    if (!key.contains(mode)) {
                        matchesAll = false;
                        break;
                    }
                }
                if (matchesAll) {
                    modeValue.set(key);
                }
            }
            return modeValue.get() != null;
        }).ifPresent(it -> {
            device.getPropertyMetadataWithId("mode").ifPresent(t -> {
                controlEnumTypeProperty(device, t, modeValue.get());
            });
        });
    }
}
