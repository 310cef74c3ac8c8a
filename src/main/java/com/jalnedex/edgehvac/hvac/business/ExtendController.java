package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Controller of meters, air-quality sensors and other devices.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtendController extends ControllerExtend {

    private Map<String, Device> devices;

    public static ExtendController of(Map<String, Device> devices) {
        ExtendController controller = new ExtendController();
        controller.setDevices(devices);
        controller.setUp();
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    protected String getControllerType() {
        return "extend";
    }
}
