/*
 * Adds nothing to ControllerExtend except the factory that runs setUp and the controller type
 * "extend".
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

/**
 * Controller of meters, air-quality sensors and other devices.
 */
public class ExtendController extends ControllerExtend {

    public static ExtendController of(Map<String, Device> devices) {
        return setUp(new ExtendController(), devices);
    }

    @Override
    protected String getControllerType() {
        return "extend";
    }
}
