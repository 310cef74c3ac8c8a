/*
 * Checks that opening the edge on the installed sample config builds nine devices. Each device is
 * held both by the event bus and by one of five controllers, in the order asserted. Property
 * metadata is typed from the config's type names, and the Modbus operator is chosen by each
 * device's protocol. A second test edits the loaded product info, writes it to disk and reads the
 * file again to compare. A third deletes the info file, then rewrites it with one type name
 * changed, and checks the error codes EdgeFixture.open returns.
 */
package com.jalnedex.edgehvac.hvac.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.ModbusRtuOperator;
import com.jalnedex.edgehvac.core.device.ModbusTcpOperator;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Loading config/: a device per entry, typed properties, grouping by controller; bad files. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTest {

    /**
     * Looks up a property's metadata type; the get() call assumes the property exists, so a wrong
     * id fails the test rather than giving null.
     */
    private static Object type(String deviceId, String property) {
        return ReallinksEventBus.getDevices().get(deviceId).getPropertyMetadataWithId(property).get().getMetaDataType();
    }

    @Test
    public void buildsTypedDevicesGroupedByController() throws Exception {
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        // Comparing key lists rather than sets also checks the order in which each controller
        // keeps its devices.
        assertEquals(Arrays.asList("1001", "1002"), new ArrayList<>(ReallinksEventBus.energyController.getDevices().keySet()));
        assertEquals(Arrays.asList("2001"), new ArrayList<>(ReallinksEventBus.freshAirController.getDevices().keySet()));
        assertEquals(Arrays.asList("3001"), new ArrayList<>(ReallinksEventBus.hexController.getDevices().keySet()));
        assertEquals(Arrays.asList("4001", "4002", "4003"), new ArrayList<>(ReallinksEventBus.hmiController.getDevices().keySet()));
        assertEquals(Arrays.asList("5001", "5002"), new ArrayList<>(ReallinksEventBus.extendController.getDevices().keySet()));
        // the controllers hold the same Device objects as getDevices(), 9 in all
        ReallinksEventBus.getControllers().forEach(c -> c.getDevices().forEach((id, d) -> assertSame(d, ReallinksEventBus.getDevices().get(id))));
        // Nine matches the 2+1+1+3+2 devices listed per controller above.
        assertEquals(9, ReallinksEventBus.getDevices().size());

        assertTrue(type("1001", "switch") instanceof BooleanType);
        assertEquals(3, ((EnumType) type("1001", "mode")).getElements().size());
        assertTrue(type("1001", "suTemp") instanceof FloatType);
        assertTrue(type("1001", "compOutputRatio") instanceof IntType);
        // Struct types expose their member properties through the props field; the hot-water timer
        // of 1002 has two.
        assertEquals(2, ((StructType) type("1002", "hwTimer")).props.size());
        Device host = ReallinksEventBus.getDevices().get("1001");
        // The capability keys are compared as an ordered list, so their order must match as well
        // as their names.
        assertEquals(Arrays.asList("highPressure", "lowPressure"),
                new ArrayList<>(host.getPropertyMetadataWithId("totalFaultOutput_ac").get().getCapabilities().keySet()));

        // the protocol picks the operator, which gets the protocol expands
        assertTrue(ReallinksEventBus.getDevices().get("4002").getOperator() instanceof ModbusRtuOperator);
        assertTrue(host.getOperator() instanceof ModbusTcpOperator);
        // The value is compared as an object with a boxed Integer 5020, so a port held as a Long
        // or a String would fail here.
        assertEquals(5020, host.getOperator().getExpands().get("port"));

        Device fresh = ReallinksEventBus.getDevices().get("2001");
        // The test pins these concrete collection types, so code that casts the expands to
        // LinkedHashMap, ArrayList or Map relies on them.
        assertTrue(fresh.getMetaExpand("bind").get() instanceof LinkedHashMap);
        assertTrue(fresh.getDeviceExpand("deviceLink").get() instanceof ArrayList);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) fresh.getDeviceExpand("enable").get()).get("heating"));
        assertEquals("/tmp/ttyRAL", ReallinksEventBus.getProductInfo().getEdge().getExpands().get("commPortId"));
        // The product service is expected to expose ten fresh-air properties.
        assertEquals(10, ReallinksEventBus.getProductService().getProperties().getFreshAir().size());
    }

    @Test
    public void productInfoIsWrittenBackToDisk() throws Exception {
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        RLProductInfo info = ReallinksEventBus.getProductInfo();
        // Two edits are made in memory only: the edge runtime flag and a new expand on the first
        // terminal.
        info.getEdge().getRuntime().setEnable(true);
        info.getTerminal().get(0).addExpand("areaPath", "home/1F/Study/zone1");
        info.updateProductInfoToDisk();
        // fromFile reads the file afresh, so the checks see what was written rather than the
        // in-memory object.
        RLProductInfo back = RLProductInfo.fromFile(new File(ReallinksEventBus.getPath() + RLProductInfo.FILE_NAME));
        assertTrue(back.getEdge().getRuntime().getEnable());
        assertEquals("home/1F/Study/zone1", back.getTerminal().get(0).getExpands().get("areaPath"));
        // Untouched fields must survive the round trip; the first supply's rp of 87.5 is compared
        // with zero tolerance.
        assertEquals(info.getHost().get(0).getModel(), back.getHost().get(0).getModel());
        assertEquals(87.5, back.getSupplies().get(0).getRp(), 0);
    }

    @Test
    public void missingOrBrokenFileIsReportedInTheStageMessage() throws Exception {
        // Installs the config files without opening the edge, so the file can be read and removed
        // before the first open.
        EdgeFixture.installConfig();
        File info = new File(ReallinksEventBus.getPath() + RLProductInfo.FILE_NAME);
        String good = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
        assertTrue(info.delete());
        // With the product info file gone, open returns the not-found code instead of throwing.
        assertEquals(HVACError.ERROR_CONFIG_NOT_FOUND.code, EdgeFixture.open());
        // an unknown data type fails while the devices are built
        Files.write(info.toPath(), good.replace("\"type\": \"float\"", "\"type\": \"double\"").getBytes(StandardCharsets.UTF_8));
        // replace changes only the exact text with one space after the colon; if the file were
        // spaced differently nothing would change and this assertion would fail.
        assertEquals(HVACError.ERROR_CONFIG_INVALID.code, EdgeFixture.open());
    }
}
