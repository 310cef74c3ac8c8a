/*
 * Opens the edge on the installed config before each test, sets values directly on device property
 * metadata through set(), and checks what LocalControl's read calls build from them. The calls
 * covered are the property rows for the host, fresh air and heat exchanger devices, room groups
 * and room detail, property lookup through bind aliases, the energy total, the supplies and the
 * link status map. column() picks the key, name or value of each row, so a whole list compares in
 * one assert.
 */
package com.app.ral.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.PropertyBaseBean;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** LocalControl's read calls on the model loaded from config/, with values set on the model. */
@RunWith(RobolectricTestRunner.class)
public class LocalControlReadTest {

    /**
     * The LocalControl singleton that every call below goes through.
     */
    private final LocalControl lc = LocalControl.getInstance();

    @Before
    public void open() throws Exception {
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
    }

    /**
     * Changes only the model's value; no device I/O takes place.
     */
    private static void set(String deviceId, String property, Object value) {
        ReallinksEventBus.getDevices().get(deviceId).getPropertyMetadataWithId(property).get().setValue(value);
    }

    /**
     * field 0 picks key, 1 picks name, and any other number picks value.
     */
    private static List<String> column(List<PropertyBaseBean> rows, int field) {
        return rows.stream().map(r -> field == 0 ? r.key : field == 1 ? r.name : r.value).collect(Collectors.toList());
    }

    @Test
    public void propertyListsOfHostFreshAirAndHex() {
        set("1001", "switch", true);
        set("1001", "mode", "2");
        set("1001", "suTemp", 45.5);
        List<PropertyBaseBean> host = lc.getHostReadPropertiesData("1001");
        // Rows come in a fixed order, and a property with no value, here reTemp, shows as an empty
        // string.
        assertEquals(Arrays.asList("switch", "mode", "suTemp", "reTemp"), column(host, 0));
        assertEquals(Arrays.asList("机组状态", "机组模式", "供水温度", "回水温度"), column(host, 1));
        // Bool and enum values come back as display labels, while the number 45.5 is printed as
        // given.
        assertEquals(Arrays.asList("开", "制热", "45.5", ""), column(host, 2));
        // A device id not covered by the host list gives an empty list.
        assertTrue(lc.getHostReadPropertiesData("2001").isEmpty());

        set("2001", "suAirSetFanSp", "2");
        List<String> refrigeration = Arrays.asList("switch", "mode", "suAirTarTempRGT", "suAirTarTempAlone", "suAirSetFanSp",
                "compOutputRatio", "outsideTemp", "sysHighPressure", "sysLowPressure", "Moisture", "suAirDewP");
        // Under the default mode the list is the refrigeration set, and its third row is that
        // mode's setpoint.
        List<PropertyBaseBean> fresh = lc.getFreAirWritePropertiesData("2001");
        assertEquals(refrigeration, column(fresh, 0));
        // Row 4 is suAirSetFanSp, whose enum value 2 shows as its label.
        assertEquals("中风", fresh.get(4).value);
        // the setpoint follows the current mode (staged too, so the system loop keeps it)
        ReallinksEventBus.newSysData.setMode(ModeType.HEATING);
        ReallinksEventBus.getSystemState().setMode(ModeType.HEATING);
        // With heating set in both places, the setpoint row switches to the heating key.
        assertEquals("suAirTarTempHeat", lc.getFreAirWritePropertiesData("2001").get(2).key);

        // the bind alias suTarTemp -> secTarTemp heads the list
        set("3001", "secTarTemp", 38.5);
        List<PropertyBaseBean> hex = lc.getHexReadPropertiesData("3001");
        assertEquals(Arrays.asList("secTarTemp", "switch", "suTemp", "reTemp", "wwwSetRate", "wwwSetRateSwitchO",
                "wwwSetRateSwitchC", "pumpSetRate"), column(hex, 0));
        assertEquals("目标温度", hex.get(0).name);
        // The alias row takes the name of the target property and its number as text.
        assertEquals("38.5", hex.get(0).value);
    }

    @Test
    public void roomsAndRoomDetail() {
        set("4001", "temperature", 23.5);
        set("4003", "switch", true);
        set("4003", "mode", "2");
        set("4003", "tempSet", 26.0);
        set("4003", "windSpeedSet", "3");
        List<AreaGroupBean> groups = lc.getAreaGroup();
        assertEquals(Arrays.asList("LivingRoom", "Bedroom"), groups.stream().map(g -> g.areaName).collect(Collectors.toList()));
        assertEquals(2, groups.get(1).deviceId);
        // The bedroom group's devices sit in areaMap under the all-rooms key, 4002 before 4003.
        List<AreaGroupBean> bedroom = groups.get(1).areaMap.get("所有房间");
        assertEquals(Arrays.asList("4002", "4003"), bedroom.stream().map(g -> g.deviceNo).collect(Collectors.toList()));
        AreaGroupBean panel = bedroom.get(1);
        // 4003's switch value true shows as power on, and its icon comes from the config.
        assertTrue(panel.power);
        assertEquals("panel.png", panel.icon);
        // The first group's first entry, device 4001, shows the temperature 23.5 as text.
        assertEquals("23.5", groups.get(0).list.get(0).temperature);

        AreaDetailBean detail = lc.getDetail("4003");
        assertEquals("fanCoil", detail.coEquipType);
        assertEquals("radiant", detail.heEquipType);
        // The runtime schedule comes from the config, not from set().
        assertFalse(detail.runtime.enable);
        assertEquals("18:00", detail.runtime.list.get(0).get("startTime"));
        // a set mode shows the system mode's element, not the device's own value
        assertEquals("refrigeration", detail.mode.key);
        // A switch value of true is reported as the string 1.
        assertEquals("1", detail.switchValue);
        // Range, step and type come from the property definition; the value 26.0 keeps its
        // decimal.
        assertEquals(Arrays.asList("16", "30", "0.5", "float", "26.0"),
                Arrays.asList(detail.tempSet.min, detail.tempSet.max, detail.tempSet.step, detail.tempSet.type, detail.tempSet.value));
        assertEquals("3", detail.windSpeedSet.value);
        // a sensor has neither mode nor switch; a non-terminal id gives an empty bean
        assertNull(lc.getDetail("4001").switchValue);
        assertEquals(0, lc.getDetail("1001").deviceId);
    }

    @Test
    public void propertyThroughBindAliasEnergyAndSupplies() {
        // suTarTemp resolves through the bind alias to secTarTemp, and reAirValStat to reAirVal.
        // An id that matches directly comes back as itself, and an unknown id gives null.
        assertEquals("secTarTemp", lc.getProperty("3001", "suTarTemp").getId());
        assertEquals("reAirVal", lc.getProperty("2001", "reAirValStat").getId());
        assertEquals("suTemp", lc.getProperty("3001", "suTemp").getId());
        assertNull(lc.getProperty("3001", "nothing"));

        // With no totalElec value, the total is 0.0.
        assertEquals(0.0, lc.getEnergyNum(), 0);
        set("5002", "totalElec", 12345);
        // totalElec is scaled by 0.01: 12345 gives 123.45.
        assertEquals(123.45, lc.getEnergyNum(), 0);
        set("5002", "totalElec", 12345.6);
        // 12345.6 × 0.01 is 123.456, rounded to two places as 123.46; with zero tolerance the
        // rounding must give exactly that double.
        assertEquals(123.46, lc.getEnergyNum(), 0);

        // Supplies keep their config order, c1 then c2, and the first has an rp of 87.5.
        assertEquals(Arrays.asList("c1", "c2"), lc.getSupplies().stream().map(c -> c.getId()).collect(Collectors.toList()));
        assertEquals(87.5, lc.getSupplies().get(0).getRp(), 0);
    }

    @Test
    public void linkStatusIsChangedAndRestored() {
        // A device known to the map starts out linked.
        assertTrue(lc.getLinkStatus("2001"));
        lc.updateLinkStatus("2001", false);
        assertFalse(lc.getLinkStatus("2001"));
        lc.updateLinkStatus("2001", true);
        // The last update wins, so 2001 is unlinked going into the reset.
        lc.updateLinkStatus("2001", false);
        // resetLinkStatus puts known devices back to linked.
        lc.resetLinkStatus();
        assertTrue(lc.getLinkStatus("2001"));
        // An id unknown to the map reads as not linked.
        assertFalse(lc.getLinkStatus("9999"));
    }
}
