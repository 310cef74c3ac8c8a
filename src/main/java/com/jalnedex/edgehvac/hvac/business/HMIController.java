package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

/**
 * Controller of the terminal devices (temperature-humidity sensors, room panels).
 */
public class HMIController extends ControllerExtend {

    public static HMIController of(Map<String, Device> devices) {
        // Only the type name is added; behaviour is ControllerExtend's switch-and-mode default.
        return setUp(new HMIController(), devices);
    }

    @Override
    protected String getControllerType() {
        return "hmi";
    }
}
