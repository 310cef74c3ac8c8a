package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared device setup (bind check, enable map) and the plain switch-and-mode behaviour of the
 * controllers that have no scene of their own.
 */
public abstract class ControllerExtend extends Controller {

    private Map<String, Device> devices;

    /**
     * Gives the controller its devices (its own setter where it overrides this one), then writes
     * the scene files and handles each device.
     */
    protected static <T extends ControllerExtend> T setUp(T controller, Map<String, Device> devices) {
        // Devices are set first, because createBaseSceneConfig and the handlers read getDevices.
        controller.setDevices(devices);
        controller.createBaseSceneConfig();
        // An empty map leaves only the scene config written.
        devices.values().forEach(device -> {
            controller.handleBindRS(device);
            controller.handleEnable(device);
        });
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    public void setDevices(Map<String, Device> devices) {
        this.devices = devices;
    }

    /**
     * Checks the "bind" relevancy entries; an entry naming a missing property or an unknown bound
     * device is only logged (writes then go to the device itself).
     */
    protected void handleBindRS(Device device) {
        Object bind = device.getMetaExpand("bind").orElse(null);
        Object relevancy = bind instanceof Map ? ((Map<?, ?>) bind).get("relevancy") : null;
        // A missing or malformed bind means nothing to check.
        if (!(relevancy instanceof List)) {
            return;
        }
        for (Object item : (List<?>) relevancy) {
            // Entries that are not maps are skipped without a log.
            if (!(item instanceof Map)) {
                continue;
            }
            Object sPropertyId = ((Map<?, ?>) item).get("sPropertyId");
            Object deviceId = ((Map<?, ?>) item).get("deviceId");
            if (sPropertyId == null || !device.getPropertyMetadataWithId(sPropertyId.toString()).isPresent()) {
                XLog.w("device->" + device.getDeviceId() + " bind property not found->" + sPropertyId);
            }
            // Checks only devices registered at this moment; devices set up later are logged as
            // missing.
            if (deviceId != null && ReallinksEventBus.getDevices().get(deviceId.toString()) == null) {
                XLog.w("device->" + device.getDeviceId() + " bind device not found->" + deviceId);
            }
        }
    }

    /**
     * Makes the "enable" expand a mutable mode-to-Boolean map: every mode on unless configured.
     */
    protected void handleEnable(Device device) {
        // LinkedHashMap keeps ModeType order; configured keys outside ModeType are added after it.
        Map<String, Boolean> enable = new LinkedHashMap<>();
        for (ModeType type : ModeType.values()) {
            enable.put(type.toStr(), true);
        }
        device.getDeviceExpand("enable").filter(Map.class::isInstance).ifPresent(it ->
                ((Map<?, ?>) it).forEach((k, v) -> enable.put(String.valueOf(k), Boolean.parseBoolean(String.valueOf(v)))));
        // Replaces the configured expand, so later readers see Boolean values.
        device.addDeviceExpand("enable", enable);
    }

    /**
     * Writes the mode enum key that contains both mode and extra, e.g. "heating" and "humi".
     */
    public void syncMode(Device device, String mode, String extra) {
        syncMode(device, new String[]{mode, extra});
    }

    @Override
    protected void open(ModeType modeType) {
        // Each device is opened in the current mode from getCurrentModeType.
        getDevices().values().forEach(device -> updateDeviceState(device, true));
    }

    @Override
    protected void close() {
        // Only the switch is written; the mode stays as it was.
        getDevices().values().forEach(device -> setSwitch(device, false));
    }

    @Override
    public void changeScene(Scene scene) {
        // Only the scene is recorded; no device writes follow.
        setCurrentScene(scene);
    }

    @Override
    public void createBaseSceneConfig() {
    }

    /**
     * true opens a device available in the current mode in that mode; false switches it off.
     */
    @Override
    protected void updateDeviceState(Device device, Boolean enable) {
        ModeType type = getCurrentModeType();
        if (!enable) {
            setSwitch(device, false);
        } else if (device.isAvailable(type.toStr())) {
            // The mode is written before the switch, so the device starts in that mode.
            setMode(device, type);
            setSwitch(device, true);
        }
    }

    /**
     * Keeps the mode in step and switches off devices not available in it; switches of available
     * devices are left to users and policies.
     */
    @Override
    public void syncRunProperties() {
        ModeType type = getCurrentModeType();
        getDevices().values().forEach(device -> {
            if (!device.isAvailable(type.toStr())) {
                // Repeated on every sync, so switching such a device on is undone at the next
                // pass.
                setSwitch(device, false);
                return;
            }
            syncMode(device, type.toStr());
        });
    }

    @Override
    public void syncStopProperties() {
    }
}
