package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Controller of the heat exchangers.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HexController extends ControllerExtend {

    private Map<String, Device> devices;

    public static HexController of(Map<String, Device> devices) {
        HexController controller = new HexController();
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
        return "hex";
    }
}
