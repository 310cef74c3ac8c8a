package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;

import org.junit.Test;

import java.util.Map;

/** Device expands: the enable map and live Jackson objects. */
public class DeviceTest {

    private static Device device(String expands) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = mapper.readValue(expands.replace('\'', '"'), new TypeReference<Map<String, Object>>() {
        });
        // The last argument is the expands map, as parsed from the JSON.
        return Device.of("7", "d", "", DeviceMetadata.of(mapper.readTree("{}")), null, map);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void availabilityFollowsTheLiveEnableMap() throws Exception {
        assertTrue(device("{}").isAvailable("heating"));
        // The text 'true' enables a mode just as the boolean does. Only the boolean false disables
        // one here.
        Device d = device("{'enable':{'heating':false,'ventilate':'true'}}");
        assertFalse(d.isAvailable("heating"));
        assertTrue(d.isAvailable("ventilate"));
        // a mode missing from the map counts as enabled
        assertTrue(d.isAvailable("refrigeration"));
        // expands are the stored objects: changes made through them are seen by the device
        ((Map<String, Object>) d.getDeviceExpand("enable").get()).put("heating", true);
        assertTrue(d.isAvailable("heating"));
    }
}
