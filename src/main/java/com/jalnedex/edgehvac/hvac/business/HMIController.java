package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Controller of the terminal devices (temperature-humidity sensors, room panels).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HMIController extends ControllerExtend {

    private Map<String, Device> devices;

    public static HMIController of(Map<String, Device> devices) {
        HMIController controller = new HMIController();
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
        return "hmi";
    }
}
