/*
 * Groups the heat-exchange devices under a controller whose type string is "hex"; of() passes the
 * device map to the shared ControllerExtend setUp.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.Map;

/**
 * Controller of the heat exchangers.
 */
public class HexController extends ControllerExtend {

    public static HexController of(Map<String, Device> devices) {
        return setUp(new HexController(), devices);
    }

    @Override
    protected String getControllerType() {
        return "hex";
    }
}
