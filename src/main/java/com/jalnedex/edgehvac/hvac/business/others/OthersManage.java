/*
 * Applies JSON control messages that edit supplies, system runtime settings, per-device runtime
 * and enable maps, and device area, name and icon data, and keeps the latest weather info.
 * realOthersMsg reads messageId, type, subType and content, runs the block whose type name
 * matches, and changes both the Device map and the shared product info returned by
 * ReallinksEventBus.getProductInfo(). After that block it saves product info to disk and posts a
 * success reply. A failure inside a block posts an error reply and returns before the save.
 * realOthersInfoMsg handles weather messages, and the Device map stays empty until setDevices
 * supplies one.
 */
package com.jalnedex.edgehvac.hvac.business.others;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.slave.SlaveManage;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class OthersManage {

    /**
     * Devices keyed by device id, used by the device runtime, enable and area handlers. setDevices
     * replaces the reference, so lookups read the caller's map from then on.
     */
    private Map<String, Device> devices;

    private OthersManage() {
        this.devices = new ConcurrentHashMap<>();
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction has finished.
     */
    private static volatile OthersManage instance;

    /**
     * Latest weather info, shared by the whole class. It stays null unless temp/weather.json loads
     * at class init or a weather get message arrives.
     */
    private static WeatherInfo info;

    static {
        // Runs once at class load. A missing file leaves info null, and a read or parse
        // IOException is only printed, which also leaves info null.
        String path = ReallinksEventBus.getPath() + "temp/weather.json";
        File file = new File(path);
        if (file.exists()) {
            try {
                info = new WeatherInfo().fromJson(file, WeatherInfo.class);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    public static WeatherInfo getInfo() {
        return info;
    }

    public static void setInfo(WeatherInfo info) {
        OthersManage.info = info;
    }

    /**
     * Returns this so the call can be chained after getInstance(). The map is stored as given, not
     * copied.
     */
    public OthersManage setDevices(Map<String, Device> devices) {
        this.devices = devices;
        return this;
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from each building
     * one.
     */
    public static OthersManage getInstance() {
        if (instance == null) {
            synchronized (OthersManage.class) {
                if (instance == null) {
                    instance = new OthersManage();
                }
            }
        }
        return instance;
    }

    /**
     * A message without messageId, type or subType throws at the get() calls and reaches the outer
     * catch, which only logs, so no reply of any kind is posted. Each type name is distinct, so at
     * most one type block runs for a message.
     */
    public void realOthersMsg(String message) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(message);
            String messageId = node.get("messageId").asText();
            String type = node.get("type").asText();
            String subType = node.get("subType").asText();
            JsonNode content = node.get("content");

            if(type.equals(OthersType.SUPPLIES.getName())){
                try {
                    // Update replaces the supply that has the same id by removing it and appending
                    // the new one, which moves it to the end of the list. The loop breaks right
                    // after changing the list so it never keeps iterating over it. The event is
                    // posted even when no id matched and nothing changed.
                    if(subType.equals(OthersType.UPDATESUPPLIES.getName())){
                        RLProductInfo.RLCon con = RLProductInfo.RLCon.of(content);
                        for (RLProductInfo.RLCon con1 : ReallinksEventBus.getProductInfo().getSupplies()) {
                            if(con1.getId().equals(con.getId())){
                                ReallinksEventBus.getProductInfo().getSupplies().remove(con1);
                                ReallinksEventBus.getProductInfo().getSupplies().add(con);
                                break;
                            }
                        }
                        EventBusUtil.post(OthersType.UPDATESUPPLIES);
                    }
                    // Add only appends when no supply has the same id. A duplicate id changes
                    // nothing and posts no event, but still falls through to the save and the
                    // success reply.
                    if(subType.equals(OthersType.ADDSUPPLIES.getName())){
                        RLProductInfo.RLCon con = RLProductInfo.RLCon.of(content);
                        boolean exist=false;
                        for (RLProductInfo.RLCon con1 : ReallinksEventBus.getProductInfo().getSupplies()) {
                            if(con1.getId().equals(con.getId())){
                                exist=true;
                                break;
                            }
                        }
                        if(!exist){
                            ReallinksEventBus.getProductInfo().getSupplies().add(con);
                            EventBusUtil.post(OthersType.ADDSUPPLIES);
                        }
                    }
                    // Content here is an array of supply id strings. Matches are collected into
                    // tmp first and removed in one removeAll, so the supplies list is never
                    // changed while it is being iterated. For example, ["a","b"] with only "a"
                    // present puts one item in tmp, removes it and posts the event. With no match,
                    // no event is posted.
                    if(subType.equals(OthersType.DELETESUPPLIES.getName())){
                        List<RLProductInfo.RLCon> tmp = new ArrayList<>();
                        content.forEach(e->{
                            String conId = e.asText();
                            for (RLProductInfo.RLCon con1 : ReallinksEventBus.getProductInfo().getSupplies()) {
                                if(con1.getId().equals(conId)){
                                    tmp.add(con1);
                                }
                            }
                        });
                        ReallinksEventBus.getProductInfo().getSupplies().removeAll(tmp);
                        if(!tmp.isEmpty()){
                            EventBusUtil.post(OthersType.DELETESUPPLIES);
                        }
                    }
                }catch (Exception e){
                    // The error reply carries ERROR_OTHERS and the exception text. The return
                    // skips the disk save and the success reply, although changes made before the
                    // exception stay in memory.
                    XLog.e("real supplies failure, exception->", e);
                    OthersMessageReply reply = OthersMessageReply.of(messageId,
                        String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                        "update devices failure," + e, type, subType,null);
                    EventBusUtil.post(reply);
                    return;
                }
            }

            if (type.equals(OthersType.SYSRUNTIMESET.getName())) {
                try {
                    // The enable flag is set before the list is parsed. If an item then fails to
                    // convert, the flag is already changed and the list is partly rebuilt in
                    // memory, but it is not saved.
                    boolean enable = content.get("enable").asBoolean();
                    ReallinksEventBus.getProductInfo().getEdge().getRuntime().setEnable(enable);
                    Iterator<JsonNode> it = content.get("list").elements();
                    RLProductInfo.Edge.RunTime runtime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
                    // The list is cleared first so the incoming items replace the old list rather
                    // than add to it. An empty content list leaves no items.
                    runtime.getList().clear();
                    while (it.hasNext()){
                        JsonNode next = it.next();
                        RLProductInfo.Edge.RunTime.Item item = objectMapper.convertValue(next, new TypeReference<RLProductInfo.Edge.RunTime.Item>() {});
                        runtime.getList().add(item);
                    }
                    // The runtime object itself is posted, so subscribers receive the live
                    // instance, not a copy.
                    EventBusUtil.post(runtime);
                } catch (Exception e) {
                    XLog.e("real system runtime set failure, exception->", e);
                    OthersMessageReply reply = OthersMessageReply.of(messageId,
                        String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                        "update system runtime failure," + e, type, subType,null);
                    EventBusUtil.post(reply);
                    return;
                }
            }

            if (type.equals(OthersType.DEVICERUNTIMESET.getName())) {
                try {
                    // The whole content object, including deviceId, becomes the "runtime" map. It
                    // is stored on the Device and on the first matching RLDevice in each category
                    // list that is not null.
                    String id = content.get("deviceId").asText();
                    Device device = devices.get(id);
                    // An unknown device id gets an error reply and returns, so nothing is saved.
                    if (device == null) {
                        XLog.e("real device runtime failure, exception-> not found device");
                        OthersMessageReply reply = OthersMessageReply.of(messageId,
                            String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                            "update device runtime failure, exception-> not found device", type, subType,null);
                        EventBusUtil.post(reply);
                        return;
                    }
                    Map<String, Object> r = objectMapper.convertValue(content, new TypeReference<Map<String, Object>>() {});
                    device.addDeviceExpand("runtime", r);
                    // Each category list is checked on its own and a null list is skipped. A
                    // device that appears in more than one category gets the map in every one of
                    // them.
                    if(ReallinksEventBus.getProductInfo().getHost()!=null)
                    ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getFreshAir()!=null)
                    ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getHeatExchange()!=null)
                    ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getTerminal()!=null)
                    ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getSmartHome()!=null)
                    ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getSmartCar()!=null)
                    ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getOther()!=null)
                    ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                    if(ReallinksEventBus.getProductInfo().getSpray()!=null)
                    ReallinksEventBus.getProductInfo().getSpray().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                        .ifPresent(e->e.addExpand("runtime", r));
                } catch (Exception e) {
                    XLog.e("real device runtime set failure, exception->", e);
                    OthersMessageReply reply = OthersMessageReply.of(messageId,
                        String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                        "update device runtime failure," + e, type, subType,null);
                    EventBusUtil.post(reply);
                    return;
                }

            }

            if (type.equals(OthersType.DEVICEENABLE.getName())) {
                try {
                    String id = content.get("deviceId").asText();
                    // Only content.enable is stored, under "enable". It is converted before the
                    // device lookup, so a value that cannot become a map fails with the generic
                    // error even when the device is unknown.
                    Map<String, Object> m = objectMapper.convertValue(content.get("enable"), new TypeReference<Map<String, Object>>() {});
                    Device device = devices.get(id);
                    if (device == null) {
                        XLog.e("real device alone failure, exception-> not found device");
                        OthersMessageReply reply = OthersMessageReply.of(messageId,
                            String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                            "update device alone failure, exception-> not found device", type, subType,null);
                        EventBusUtil.post(reply);
                        return;
                    }
                    device.addDeviceExpand("enable", m);

                    // The same map instance is shared by the Device and every matching RLDevice,
                    // as in the runtime handler.
                    if(ReallinksEventBus.getProductInfo().getHost()!=null)
                        ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getFreshAir()!=null)
                        ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getHeatExchange()!=null)
                        ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getTerminal()!=null)
                        ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getSmartHome()!=null)
                        ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getSmartCar()!=null)
                        ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getOther()!=null)
                        ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                    if(ReallinksEventBus.getProductInfo().getSpray()!=null)
                        ReallinksEventBus.getProductInfo().getSpray().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
                            .ifPresent(e->e.addExpand("enable", m));
                } catch (Exception e) {
                    XLog.e("real device alone failure, exception->", e);
                    OthersMessageReply reply = OthersMessageReply.of(messageId,
                        String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                        "update device alone failure," + e, type, subType,null);
                    EventBusUtil.post(reply);
                    return;
                }
            }


            if (type.equals(OthersType.DEVICEAREA.getName())) {
                try {
                    // Every category key is read with get(), which returns null for a missing key.
                    // updateDeviceArea then fails on the null and the whole message gets an error
                    // reply. Categories already processed keep their changes in memory.
                    updateDeviceArea(content.get("host"));
                    updateDeviceArea(content.get("freshAir"));
                    updateDeviceArea(content.get("heatExchange"));
                    updateDeviceArea(content.get("other"));
                    updateDeviceArea(content.get("smartCar"));
                    updateDeviceArea(content.get("smartHome"));
                    updateDeviceArea(content.get("spray"));

                    // terminal changes require the slave server to be restarted
                    if(updateDeviceArea(content.get("terminal"))){
                        try {
                            SlaveManage.getInstance().close();
                            SlaveManage.getInstance().setNeedReset(true);
                            SlaveManage.getInstance().open();
                        }catch (Exception e){
                            XLog.e("reset slave server failure, exception->", e);
                        }

                    }
                } catch (Exception e) {
                    XLog.e("real device area update failure, exception->", e);
                    OthersMessageReply reply = OthersMessageReply.of(messageId,
                        String.valueOf(System.currentTimeMillis()), HVACError.ERROR_OTHERS.code,
                        "update device area failure," + e, type, subType,null);
                    EventBusUtil.post(reply);
                    return;
                }
            }

            // Unmatched types also reach this point, so they are saved and acknowledged with a
            // success reply that carries NONE.code.
            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
            OthersMessageReply reply = OthersMessageReply.of(messageId,
                String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "",
                type, subType,
                // A supplies delete carries an array of ids, which is not echoed.
                content.isObject() ? objectMapper.convertValue(content, new TypeReference<Map<String, Object>>() {}) : null);
            EventBusUtil.post(reply);
        } catch (Exception e) {
            // Catches parse failures, missing header fields and save failures. These are only
            // logged with the raw message, and no reply is posted.
            XLog.e("real others message failure, content->" + message, e);
        }
    }

    /**
     * Returns true if any entry changed a device's area path, name or icon. For example, two
     * entries where only the second renames its device return true. Entries whose deviceId is not
     * in devices are skipped. areaPath, deviceId and deviceName must be present, and deviceIcon is
     * optional.
     */
    private boolean updateDeviceArea(JsonNode areaNodes) {
        Iterator<JsonNode> areaIt = areaNodes.elements();
        boolean update=false;
        while (areaIt.hasNext()) {
            JsonNode n = areaIt.next();
            String path = n.get("areaPath").asText();
            String id = n.get("deviceId").asText();
            // When deviceIcon is absent, icon stays null and the icon step below leaves the
            // current icon untouched.
            String icon = n.get("deviceIcon") ==null?null: n.get("deviceIcon").asText();
            String name = n.get("deviceName").asText();
            Device d = devices.get(id);
            if (d == null) {
                continue;
            }
            // Each id held in devices must also appear in some product info category list, because
            // getRLDevice returns null otherwise and rl is used without a check.
            RLProductInfo.RLDevice rl = getRLDevice(id);
            String old =null;

            // The previous path comes from the Device's expand data. When it is absent, old is
            // null, so any incoming path counts as a change. For example, old null and path "1/2"
            // sets the path and marks an update.
            if(d.getDeviceExpand("areaPath").isPresent()){
                old = (String) d.getDeviceExpand("areaPath").get();
            }
            if (!Objects.equals(path, old)) {
                d.addDeviceExpand("areaPath", path);
                rl.addExpand("areaPath", path);
                update=true;
            }

            // The name is compared with the Device's product name only. The RLDevice name is
            // overwritten whenever the two differ.
            if (!Objects.equals(name, d.getProductName())) {
                d.setProductName(name);
                rl.setDeviceName( name);
                update=true;
            }

            if (icon!=null && !Objects.equals(d.getDeviceIcon(), icon)) {
                d.setDeviceIcon(icon);
                rl.setDeviceIcon(icon);
                update=true;
            }
        }

        return update;
    }



    /**
     * Handles only weather messages with subType get, and any other type or subType is ignored. No
     * reply is posted here on success or on failure, and messageId is not read.
     */
    public void realOthersInfoMsg(String message) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(message);
            String type = node.get("type").asText();
            String subType = node.get("subType").asText();
            JsonNode content = node.get("content");

            if (type.equals(OthersType.WEATHER.getName())) {
                try {
                    if (subType.equals(OthersType.GET.getName())) {
                        // info is replaced and posted before it is written to disk. If the write
                        // fails, memory and subscribers already hold the new value, while the file
                        // keeps the old one.
                        info = WeatherInfo.of(content);
                        EventBusUtil.post(info);
                        info.updateInfoToDisk();
                    }
                } catch (Exception e) {
                    XLog.e("real weather info failure, exception->", e);
                }
            }
        } catch (Exception e) {
            XLog.e("real others info message failure, content->" + message, e);
        }
    }

    /**
     * Searches the category lists in a fixed order and overwrites rl on each match. If an id
     * appears in several categories, the last one checked (spray) wins. Returns null when no list
     * contains the id.
     */
    private RLProductInfo.RLDevice getRLDevice(String id){
        AtomicReference<RLProductInfo.RLDevice> rl = new AtomicReference<>();

        if(ReallinksEventBus.getProductInfo().getHost()!=null)
        ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getFreshAir()!=null)
        ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getHeatExchange()!=null)
        ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getTerminal()!=null)
        ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getSmartHome()!=null)
        ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getSmartCar()!=null)
        ReallinksEventBus.getProductInfo().getSmartCar().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getOther()!=null)
        ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));
        if(ReallinksEventBus.getProductInfo().getSpray()!=null)
        ReallinksEventBus.getProductInfo().getSpray().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(id)).findFirst()
            .ifPresent(e->rl.set(e));

        return rl.get();
    }

}
