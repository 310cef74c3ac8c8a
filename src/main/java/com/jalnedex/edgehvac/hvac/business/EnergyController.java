/*
 * Drives energy hosts and hot-water units with the shared ControllerExtend behaviour and adds
 * control of auxiliary switches and water pumps. Both helpers write through the inherited
 * controlBoolTypeProperty and controlNumTypeProperty. syncStopProperties turns both off for every
 * device.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Controller of the energy hosts and hot-water units.
 */
public class EnergyController extends ControllerExtend {

    public static EnergyController of(Map<String, Device> devices) {
        return setUp(new EnergyController(), devices);
    }

    /**
     * Auxiliary switches: writable properties named "...Switch" (not feedback).
     */
    public void setOtherSwitch(Device device, boolean on) {
        // Only the id suffix and isWritable are checked, not the data type, so each matching
        // property is written as a boolean.
        device.getProperties().stream()
                .filter(it -> it.getId().endsWith("Switch") && it.isWritable())
                .forEach(it -> controlBoolTypeProperty(device, it, on));
    }

    /**
     * The water pump: the device's own "pumpSetRate" and every deviceLink with funcType
     * "pumpSetRate"; non-boolean targets get 1/0.
     */
    public void setPumpSetRate(Device device, boolean on) {
        // Links are skipped without logging when they are not maps, have another funcType, name an
        // unknown device, or name a missing or read-only property.
        device.getDeviceExpand("deviceLink").filter(List.class::isInstance).ifPresent(links -> {
            for (Object link : (List<?>) links) {
                if (!(link instanceof Map) || !Objects.equals(((Map<?, ?>) link).get("funcType"), "pumpSetRate")) {
                    continue;
                }
                // String.valueOf turns a missing deviceId into "null", which is then looked up
                // like any other id.
                Device target = ReallinksEventBus.getDevices().get(String.valueOf(((Map<?, ?>) link).get("deviceId")));
                if (target != null) {
                    target.getPropertyMetadataWithId(String.valueOf(((Map<?, ?>) link).get("sPropertyId")))
                            .filter(PropertyMetadata::isWritable)
                            .ifPresent(it -> setOnOff(target, it, on));
                }
            }
        });
        device.getPropertyMetadataWithId("pumpSetRate").ifPresent(it -> setOnOff(device, it, on));
    }

    private static void setOnOff(Device device, PropertyMetadata property, boolean on) {
        // A BooleanType property gets true or false. Any other type, e.g. an int rate, gets 1 for
        // on and 0 for off.
        if (property.getMetaDataType() instanceof BooleanType) {
            controlBoolTypeProperty(device, property, on);
        } else {
            controlNumTypeProperty(device, property, on ? 1 : 0);
        }
    }

    /**
     * While stopped, pumps and auxiliary switches stay off.
     */
    @Override
    public void syncStopProperties() {
        getDevices().values().forEach(device -> {
            setOtherSwitch(device, false);
            setPumpSetRate(device, false);
        });
    }

    @Override
    protected String getControllerType() {
        return "energy";
    }
}
