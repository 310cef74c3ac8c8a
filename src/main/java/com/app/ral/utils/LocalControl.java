/*
 * Bridges the user interface and the ReallinksEventBus device runtime through one lazily created
 * shared instance. Read methods pull live device metadata from the event bus controllers and
 * flatten it into display beans: system state, room groups, room detail, per-device property rows
 * and energy totals. Write methods send user changes back, either as edits on
 * ReallinksEventBus.newSysData or as property writes through Controller. Chart and energy history
 * live in one HistoryBean; open() fills it from the "historyRecord" file under the temp path, and
 * getChartData adds per-device entries to it on demand. getAreaGroup rebuilds the room collections
 * on every call, and linkStatusMap keeps the state seen before the first link change so
 * resetLinkStatus can put it back.
 */
package com.app.ral.utils;

import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.ChartBean;
import com.app.devlib.models.HistoryBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.PropertyBaseBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.FileUtil;
import com.elvishew.xlog.XLog;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get the live allGroups map and areaGroups list, not copies, so the next getAreaGroup
 * call clears and refills what earlier callers are holding. Only the creation of the instance is
 * synchronized; nothing else in this class is.
 */
public class LocalControl {

    /**
     * volatile is required by the double-checked locking in getInstance, so that a thread reading
     * a non-null reference also sees a fully constructed object.
     */
    private static volatile LocalControl instance;

    /*全部分组树节点*/
    Map<String, AreaGroupBean> allGroups = new HashMap<>();

    /*房间列表数据*/
    List<AreaGroupBean> areaGroups = new ArrayList<>();

    /**
     * The one history container for the process. open() adds to its energy list and device map
     * without clearing them first, and getChartData hands out entries from the same map, so both
     * see the same ChartBean objects.
     */
    private final HistoryBean historyBean = new HistoryBean();

    public HistoryBean getHistoryBean() {
        return historyBean;
    }

    /**
     * Returns the stored entry for the device, or creates an empty ChartBean and stores it first,
     * so repeated calls for one id return the same object. The return type is Object because
     * deviceData holds Object values.
     */
    public Object getChartData(String deviceId) {
        Object pb = historyBean.deviceData.get(deviceId);
        if (pb == null) {
            pb = new ChartBean();
            historyBean.deviceData.put(deviceId, pb);
        }

        return pb;
    }

    private LocalControl() {
    }

    /**
     * First check without the lock, then a second check under the class lock, so that two threads
     * racing on first use still create only one instance.
     */
    public static LocalControl getInstance() {
        if (instance == null) {
            synchronized (LocalControl.class) {
                if (instance == null) {
                    instance = new LocalControl();
                }
            }
        }
        return instance;
    }

    /**
     * Base directory for runtime files: the event bus path followed by "temp/". open() reads
     * "historyRecord" from here.
     */
    public String getTempPath() {
        return ReallinksEventBus.getPath() + "temp/";
    }

    /**
     * Looks the id up in the combined device map of the event bus and returns null for an unknown
     * id.
     */
    public Device getDeviceWithId(String deviceId) {
        return ReallinksEventBus.getDevices().get(deviceId);
    }

    public Map<String, AreaGroupBean> getAllGroups() {
        return allGroups;
    }

    /**
     * 初始化
     */
    public void open() {

        // Reads the saved history as UTF-8 text. Content that is empty ends loading at once and
        // leaves historyBean at its defaults.
        String json = FileUtil.readFile(getInstance().getTempPath() + "historyRecord", "UTF-8");

        try {
            if (json.isEmpty()) {
                return;
            }
            JSONObject obj = new JSONObject(json);
            // "energy", its "datas" array and later "deviceData" are required keys. getJSONObject
            // or getJSONArray throws JSONException when one is missing, which jumps to the outer
            // catch, and any energy entries already added stay in historyBean.
            JSONObject energyRoot = obj.getJSONObject("energy");
            JSONArray datas = energyRoot.getJSONArray("datas");
            for (int i = 0; i < datas.length(); i++) {
                JSONObject data = datas.getJSONObject(i);
                TempTendBean temp = new TempTendBean();
                temp.time = data.getString("time");
                // The stored double goes through BigDecimal.valueOf and is then narrowed to float,
                // the type TempTendBean.value uses.
                temp.value = BigDecimal.valueOf(data.getDouble("value")).floatValue();

                historyBean.energy.datas.add(temp);
            }

            // lastEnergyValue is required; a missing key aborts the remaining steps through the
            // outer catch.
            historyBean.energy.lastEnergyValue = BigDecimal.valueOf(energyRoot.getDouble("lastEnergyValue")).doubleValue();

            // opt returns null for an absent key, which selects the default branch. When
            // todayValue is present, todayStr must be present too, or getString throws and loading
            // stops. The default period string is today's two-digit day of the month, so day 7
            // gives "07".
            if (energyRoot.opt("todayValue") != null) {
                historyBean.energy.todayValue = energyRoot.getDouble("todayValue");
                historyBean.energy.todayStr = energyRoot.getString("todayStr");
            } else {
                historyBean.energy.todayValue = 0d;
                historyBean.energy.todayStr = new SimpleDateFormat("dd").format(new Date());
            }

            if (energyRoot.opt("yesterdayValue") != null) {
                historyBean.energy.yesterdayValue = energyRoot.getDouble("yesterdayValue");
                historyBean.energy.yesterdayStr = energyRoot.getString("yesterdayStr");
            } else {
                // Unlike the day, month and year defaults, yesterday gets no current-calendar
                // marker, only an empty string.
                historyBean.energy.yesterdayValue = 0d;
                historyBean.energy.yesterdayStr = "";
            }

            if (energyRoot.opt("monthValue") != null) {
                historyBean.energy.monthValue = energyRoot.getDouble("monthValue");
                historyBean.energy.monthStr = energyRoot.getString("monthStr");
            } else {
                historyBean.energy.monthValue = 0d;
                // The default month marker is the two-digit month of the current date, so the
                // third month gives "03"; the year default below is the four-digit year.
                historyBean.energy.monthStr = new SimpleDateFormat("MM").format(new Date());
            }

            if (energyRoot.opt("yearValue") != null) {
                historyBean.energy.yearValue = energyRoot.getDouble("yearValue");
                historyBean.energy.yearStr = energyRoot.getString("yearStr");
            } else {
                historyBean.energy.yearValue = 0d;
                historyBean.energy.yearStr = new SimpleDateFormat("yyyy").format(new Date());
            }

            JSONObject deviceRoot = obj.getJSONObject("deviceData");
            // Each key of deviceData is a device id. The inner try means a malformed entry for one
            // device is logged and skipped while the other devices still load.
            deviceRoot.keys().forEachRemaining(deviceId -> {

                try {
                    JSONObject root = deviceRoot.getJSONObject(deviceId);
                    ChartBean chartBean = new ChartBean();
                    JSONArray itemBeans = root.getJSONArray("itemBeans");
                    for (int i = 0; i < itemBeans.length(); i++) {
                        JSONObject item = itemBeans.getJSONObject(i);
                        // Each chart item becomes a plain HashMap of its keys. Values are stored
                        // as org.json returned them, so nested objects stay JSONObject or
                        // JSONArray and numbers keep their parsed Number type.
                        HashMap<String, Object> hashMap = new HashMap<>();

                        item.keys().forEachRemaining(key -> {
                            try {
                                // get can only throw for a missing key, and the key comes from the
                                // item's own key set, so the catch is left empty.
                                hashMap.put(key, item.get(key));
                            } catch (JSONException ignored) {
                            }
                        });

                        chartBean.itemBeans.add(hashMap);
                    }

                    // The rebuilt ChartBean replaces any entry already stored for this id,
                    // including one created earlier by getChartData.
                    historyBean.deviceData.put(deviceId, chartBean);
                } catch (JSONException e) {
                    XLog.e("deviceRoot for each error，exception->", e);
                }
            });


        } catch (JSONException e) {
            XLog.e("init history failured, exception->", e);
        }
    }

    /**
     * 获取系统ID
     */
    public static String getEdgeMac() {
        // The edge identifier returned to callers is the license key held by the event bus.
        return ReallinksEventBus.getLicenseKey();
    }

    /**
     * 获取当前系统数据
     * @return SystemStateBean
     */
    public SystemStateBean getCurSystemState() {
        // Builds a new bean on each call. Any exception inside the try is logged and the partly
        // filled bean is returned; for example, a failure while copying runtime items leaves
        // status unset because status is assigned after that loop.
        SystemState sys = ReallinksEventBus.getSystemState();
        RLProductInfo productInfo = ReallinksEventBus.getProductInfo();

        SystemStateBean sysBean = new SystemStateBean();
        try {
            sysBean.runtime = new SystemStateBean.Runtime();
            sysBean.runtime.enable = productInfo.getEdge().getRuntime().getEnable();
            sysBean.runtime.list = new ArrayList<>();
            // Each runtime window becomes a map with "startTime" and "endTime" keys, the same
            // shape updateSysRuntime reads back.
            for (RLProductInfo.Edge.RunTime.Item item : productInfo.getEdge().getRuntime().getList()) {
                HashMap<String, String> pair = new HashMap<>();
                pair.put("startTime", item.getStart());
                pair.put("endTime", item.getEnd());
                sysBean.runtime.list.add(pair);
            }

            // status becomes 1 only once the runtime section has been copied without an exception.
            sysBean.status = 1;

            sysBean.systemSwitch = sys.getSystemSwitch();
            // The mode is reported by its main part only, taken from getMain.
            sysBean.mode = sys.getMode().getMain();
            sysBean.scene = sys.getSceneType().getName();
            sysBean.fanSpeed = sys.getFanSpeed();
            // Only the first device on extendController whose deviceType expand is
            // "airQualitySensor" is reported. A device without a deviceType expand makes get()
            // throw NoSuchElementException, which the surrounding catch logs.
            ReallinksEventBus.extendController.getDevices().values().stream()
                    .filter(device -> Objects.equals(device.getMetaExpand("deviceType").get(), "airQualitySensor"))
                    .findFirst()
                    .ifPresent(device -> {
                        // Readings are appended in a fixed order (temperature, humidity, PM25,
                        // co2, tvocLevel, tvocCon), and any property the sensor does not have is
                        // skipped.
                        ArrayList<AirQualityBean> airQualitys = (ArrayList<AirQualityBean>) sysBean.airQualitys;
                        sysBean.deviceNo = device.getDeviceId();
                        device.getPropertyMetadataWithId("temperature").ifPresent(pm -> realAirInfo(airQualitys, "temperature", pm));
                        device.getPropertyMetadataWithId("humidity").ifPresent(pm -> realAirInfo(airQualitys, "humidity", pm));
                        device.getPropertyMetadataWithId("PM25").ifPresent(pm -> realAirInfo(airQualitys, "PM25", pm));
                        device.getPropertyMetadataWithId("co2").ifPresent(pm -> realAirInfo(airQualitys, "co2", pm));
                        device.getPropertyMetadataWithId("tvocLevel").ifPresent(pm -> realAirInfo(airQualitys, "tvocLevel", pm));
                        device.getPropertyMetadataWithId("tvocCon").ifPresent(pm -> realAirInfo(airQualitys, "tvocCon", pm));
                    });

        }catch (Exception e) {
            XLog.e("init SystemState failured, exception->", e);
        }

        return sysBean;
    }
    /**
     * Turns one sensor property into a display row. The unit is taken only from a NumberType and
     * is empty otherwise, and a null value becomes an empty string.
     */
    private void realAirInfo(ArrayList<AirQualityBean> airQualitys, String key, PropertyMetadata p) {
        AirQualityBean ab = new AirQualityBean();
        ab.key = key;
        ab.name = p.getName();

        if (p.getMetaDataType() instanceof NumberType) {
            ab.unit = ((NumberType) p.getMetaDataType()).getUnit();
        }else {
            ab.unit = "";
        }

        ab.value = p.getValue() != null ? String.valueOf(p.getValue()) : "";
        airQualitys.add(ab);
    }

    /**
     * 获取房间列表数据
     *
     * @return 房间列表
     */
    public List<AreaGroupBean> getAreaGroup() {
        // Both collections are cleared first, so each call rebuilds the room tree from the current
        // device data. allGroups only finds an existing bean when the same id appears twice in the
        // combined list below.
        allGroups.clear();
        areaGroups.clear();

        // 温湿度设备
        List<RLProductInfo.RLDevice> list = new ArrayList<>(
                ReallinksEventBus.getProductInfo().getTerminal().stream()
                        .filter(r -> {
                            // Terminal entries are kept only when hmiController knows the id and
                            // its deviceType expand is "tempHumiSensor"; ids unknown to
                            // hmiController are dropped.
                            Device device = ReallinksEventBus.hmiController.getDevices().get(r.getDeviceId());
                            if (device != null) {
                                return Objects.equals(device.getMetaExpand("deviceType").get(), "tempHumiSensor");
                            }

                            return false;
                        }).collect(Collectors.toList())
        );
        // 只处理tempHumiSensor和smartHome类型的设备
        list.addAll(ReallinksEventBus.getProductInfo().getSmartHome());
        for (int i = 0; i < list.size(); ++i) {
            RLProductInfo.RLDevice rl = list.get(i);
            // Configured devices that are missing from the combined device map are skipped
            // entirely and appear in neither allGroups nor areaGroups.
            Device d = ReallinksEventBus.getDevices().get(rl.getDeviceId());
            AreaGroupBean aBean = allGroups.get(rl.getDeviceId());

            if (d != null) {
                if (aBean == null) {
                    aBean = new AreaGroupBean();
                    allGroups.put(rl.getDeviceId(), aBean);
                }

                // Integer.parseInt throws NumberFormatException for a non-numeric id, and nothing
                // here catches it, so the whole call fails.
                aBean.deviceId = Integer.parseInt(rl.getDeviceId());
                aBean.deviceNo = rl.getDeviceId();

                // Copied into a final local so the property lambdas below can assign to the bean.
                AreaGroupBean finalABean = aBean;
                d.getPropertyMetadataWithId("temperature").ifPresent(propertyMetadata -> {
                    if (propertyMetadata.getValue() != null) {
                        finalABean.temperature = String.valueOf(propertyMetadata.getValue());
                    }
                });
                d.getPropertyMetadataWithId("humidity").ifPresent(propertyMetadata -> {
                    if (propertyMetadata.getValue() != null) {
                        finalABean.humidity = String.valueOf(propertyMetadata.getValue());
                    }
                });
                d.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
                    if (propertyMetadata.getValue() != null) {
                        // The value's string form is parsed, so only "true" in any letter case
                        // gives power on; a value such as 1 gives false.
                        finalABean.power = Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()));
                    }
                });

                // Category 4 marks temperature/humidity sensors and 5 marks everything else, which
                // in practice means smartHome entries.
                if(Objects.equals(d.getMetaExpand("deviceType").get(), "tempHumiSensor")) {
                    aBean.categoryId = 4;
                    aBean.categoryName = "舒适家居";
                } else {
                    aBean.categoryId = 5;
                    aBean.categoryName = "智能家居";
                }

                // Keeps only the last path segment of the icon: "img/dev/lamp.png" gives
                // "lamp.png". A null or empty icon gives "".
                if (Objects.isNull(d.getDeviceIcon()) || d.getDeviceIcon().isEmpty()) {
                    aBean.icon = "";
                } else {
                    String[] images = d.getDeviceIcon().split("/");
                    aBean.icon = images[images.length - 1];
                }

                aBean.name = rl.getDeviceName();
                // areaPath is required; requireNonNull throws NullPointerException when the expand
                // is missing.
                Object objAreaPath = Objects.requireNonNull(rl.getExpands().get("areaPath"));
                String[] areaPaths = objAreaPath.toString().split("/");

                // Paths need at least four "/"-separated segments. Segment 2 is the room name, and
                // segment 3 is replaced by "所有房间" so every device of a room falls into one
                // sub-group. For "a/b/Living/Zone1", the room is "Living" and the sub-group key is
                // "所有房间". A leading "/" adds an empty first segment, and shorter paths leave the
                // device in allGroups but out of areaGroups.
                if (areaPaths.length >= 4) {
                    areaPaths[3] = "所有房间";

                    boolean isExist = false;
                    // Rooms are matched by name; beans with no areaName are passed over.
                    for (AreaGroupBean bean : areaGroups) {
                        if (bean.areaName == null) {
                            continue;
                        }

                        if (bean.areaName.equals(areaPaths[2])) {
                            //edge path为四级情况
                            for (AreaGroupBean gb : bean.list) {
                                // Comparing deviceNo keeps each device at most once in the room's
                                // flat list, even if it is listed under both terminal and
                                // smartHome.
                                if (gb.deviceNo.equals(aBean.deviceNo)) {
                                    isExist = true;
                                    break;
                                }
                            }

                            if (!isExist) {
                                bean.list.add(aBean);
                            }

                            List<AreaGroupBean> groups = bean.areaMap.get(areaPaths[3]);
                            if (groups == null) {
                                groups = new ArrayList<>();
                                groups.add(aBean);
                                bean.areaMap.put(areaPaths[3], groups);
                            } else {
                                // The flag is reused for the sub-group check, so it is reset
                                // first; otherwise a device already in the flat list would be
                                // taken as already present in the sub-group.
                                isExist = false;
                                for (AreaGroupBean gb : groups) {
                                    if (gb.deviceNo.equals(aBean.deviceNo)) {
                                        isExist = true;
                                        break;
                                    }
                                }

                                if (!isExist) {
                                    groups.add(aBean);
                                }
                            }

                            // Forcing the flag to true after the matched room has been handled
                            // stops the creation block below from adding a second room with the
                            // same name.
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        // The new room's first constructor argument is its 1-based position, so
                        // the third room created gets 3. It also starts its sub-group map with
                        // this device.
                        AreaGroupBean bean = new AreaGroupBean(areaGroups.size() + 1, areaPaths[2]);
                        bean.areaName = areaPaths[2];
                        bean.list.add(aBean);
                        areaGroups.add(bean);
                        List<AreaGroupBean> eq = new ArrayList<>();
                        eq.add(aBean);
                        bean.areaMap.put(areaPaths[3], eq);
                    }
                }
            }
        }

        // Returns the live field, which the next call will clear and refill.
        return areaGroups;
    }

    /**
     * 获取单个房间信息
     *
     * @param deviceId 设备ID
     * @return 房间信息
     */
    public AreaDetailBean getDetail(String deviceId) {
        // The configuration entry is looked up among terminal devices first, then smartHome. When
        // either the live device or its configuration is missing, an empty AreaDetailBean is
        // returned.
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        RLProductInfo.RLDevice r = null;

        for (RLProductInfo.RLDevice device : ReallinksEventBus.getProductInfo().getTerminal()) {
            if (device.getDeviceId().equals(deviceId)) {
                r = device;
                break;
            }
        }
        if (r == null) {
            for (RLProductInfo.RLDevice device : ReallinksEventBus.getProductInfo().getSmartHome()) {
                if (device.getDeviceId().equals(deviceId)) {
                    r = device;
                    break;
                }
            }
        }

        AreaDetailBean bean = new AreaDetailBean();
        if (d == null || r == null) {
            return bean;
        }

        bean.deviceId = Integer.parseInt(deviceId);
        bean.deviceNo = deviceId;
        bean.name = r.getDeviceName();
        // Both cooling and heating equipment types fall back to "radiant" when the device metadata
        // has no such expand.
        bean.coEquipType = d.getDeviceMetadata().getExpands().get("coEquipType") == null ? "radiant" : String.valueOf(d.getDeviceMetadata().getExpands().get("coEquipType"));
        bean.heEquipType = d.getDeviceMetadata().getExpands().get("heEquipType") == null ? "radiant" : String.valueOf(d.getDeviceMetadata().getExpands().get("heEquipType"));
        bean.runtime = new AreaDetailBean.Runtime();
        bean.runtime.list = new ArrayList<>();
        bean.modeEleList = new ArrayList<>();

        // runtime
        Optional<Object> opObj = d.getDeviceExpand("runtime");
        // The runtime expand must be a map with a Boolean "enable" and a list of string maps under
        // "list"; a missing "list" makes addAll throw NullPointerException.
        if (opObj.isPresent()) {
            @SuppressWarnings("unchecked") Map<String, Object> obj = (Map<String, Object>) opObj.get();
            bean.runtime.enable = (Boolean) obj.get("enable");
            @SuppressWarnings("unchecked") ArrayList<HashMap<String, String>> temp =
                    (ArrayList<HashMap<String, String>>) obj.get("list");
            //noinspection ConstantConditions
            bean.runtime.list.addAll(temp);
        }

        // All enum elements of "mode" are copied first, because searchModeParam looks through
        // modeEleList to pick the current entry.
        d.getPropertyMetadataWithId("mode").ifPresent(propertyMetadata -> {
            EnumType mType = (EnumType) propertyMetadata.getMetaDataType();
            mType.getElements().forEach(me -> {
                ModeEleBean meb = new ModeEleBean();
                meb.key = me.getKey();
                meb.value = me.getValue();
                meb.text = me.getText();

                bean.modeEleList.add(meb);
            });

            // When the device mode has a value, the entry is chosen by the system state's mode
            // string, not the device's own value; with no value, refrigeration is chosen. Either
            // lookup yields null when no element key matches.
            if (propertyMetadata.getValue() != null) {
                bean.mode = searchModeParam(bean, ReallinksEventBus.getSystemState().getMode().toStr());
            } else {
                bean.mode = searchModeParam(bean, ModeType.REFRIGERATION.toStr());
            }
        });

        // The switch is shown through the BooleanType's own true and false values. A null value,
        // or any string that does not parse as true, selects the false value.
        d.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
            BooleanType mType = (BooleanType) propertyMetadata.getMetaDataType();
            bean.switchFalseValue = mType.getFalseValue();
            bean.switchTrueValue = mType.getTrueValue();

            if (propertyMetadata.getValue() != null) {
                if (Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))) {
                    bean.switchValue = mType.getTrueValue();
                } else {
                    bean.switchValue = mType.getFalseValue();
                }
            } else {
                bean.switchValue = mType.getFalseValue();
            }
        });

        d.getPropertyMetadataWithId("temperature").ifPresent(propertyMetadata -> {
            if (propertyMetadata.getValue() != null) {
                bean.temperature = String.valueOf(propertyMetadata.getValue());
            }
        });
        d.getPropertyMetadataWithId("humidity").ifPresent(propertyMetadata -> {
            if (propertyMetadata.getValue() != null) {
                bean.humidity = String.valueOf(propertyMetadata.getValue());
            }
        });

        // tempSet is filled from "tempSet" first, then overwritten below by "heTempSet" in heating
        // mode or "coTempSet" otherwise. The later property's range replaces the earlier one, but
        // its value replaces the earlier value only when it is non-null.
        bean.tempSet = new TempSetBean();
        d.getPropertyMetadataWithId("tempSet").ifPresent(propertyMetadata -> {
            NumberType mType = (NumberType) propertyMetadata.getMetaDataType();
            bean.tempSet.step = mType.getStep();
            bean.tempSet.min = mType.getMin();
            bean.tempSet.max = mType.getMax();
            bean.tempSet.unit = mType.getUnit();
            bean.tempSet.type = mType.getType();
            if (propertyMetadata.getValue() != null) {
                bean.tempSet.value = String.valueOf(propertyMetadata.getValue());
            }
        });

        // The heating check uses the system state's mode, which matches how changeDeviceTemp
        // chooses between heTempSet and coTempSet.
        if(ReallinksEventBus.getSystemState().getMode().equal(ModeType.HEATING)) {
            d.getPropertyMetadataWithId("heTempSet").ifPresent(propertyMetadata -> {
                NumberType mType = (NumberType) propertyMetadata.getMetaDataType();
                bean.tempSet.step = mType.getStep();
                bean.tempSet.min = mType.getMin();
                bean.tempSet.max = mType.getMax();
                bean.tempSet.unit = mType.getUnit();
                bean.tempSet.type = mType.getType();
                if (propertyMetadata.getValue() != null) {
                    bean.tempSet.value = String.valueOf(propertyMetadata.getValue());
                }
            });
        }else {
            d.getPropertyMetadataWithId("coTempSet").ifPresent(propertyMetadata -> {
                NumberType mType = (NumberType) propertyMetadata.getMetaDataType();
                bean.tempSet.step = mType.getStep();
                bean.tempSet.min = mType.getMin();
                bean.tempSet.max = mType.getMax();
                bean.tempSet.unit = mType.getUnit();
                bean.tempSet.type = mType.getType();
                if (propertyMetadata.getValue() != null) {
                    bean.tempSet.value = String.valueOf(propertyMetadata.getValue());
                }
            });
        }

        // The wind-speed structure is always created with EnumType.TYPE and a list, so a device
        // without "windSpeedSet" still returns an empty element list instead of null.
        bean.windSpeedSet = new WindSpeedSetBean();
        bean.windSpeedSet.dataType = new WindSpeedSetBean.Datatype();
        bean.windSpeedSet.dataType.type = EnumType.TYPE;
        bean.windSpeedSet.dataType.elements = new ArrayList<>();
        d.getPropertyMetadataWithId("windSpeedSet").ifPresent(propertyMetadata -> {
            EnumType mType = (EnumType) propertyMetadata.getMetaDataType();
            mType.getElements().forEach(me -> {
                WindSpeedSetBean.Datatype.Element e = new WindSpeedSetBean.Datatype.Element();
                e.key = me.getKey();
                e.value = me.getValue();
                e.text = me.getText();
                bean.windSpeedSet.dataType.elements.add(e);
            });

            if (propertyMetadata.getValue() != null) {
                bean.windSpeedSet.value = String.valueOf(propertyMetadata.getValue());
            }
        });

        return bean;
    }


    /**
     * 获取能耗信息
     */
    public Double getEnergyNum() {
        /*
         When there are multiple devices of type "elec", it will consider operating all of them.
         */
        AtomicDouble ad = new AtomicDouble(0d);
        // Adds up "totalElec" across every "elec" device on extendController. Each value is
        // multiplied by its "formatScale" expand when present: a raw 12345 with scale 0.01 adds
        // 123.45. Values are parsed from their string form, so a non-numeric value throws
        // NumberFormatException. AtomicDouble serves as a mutable total the lambda can add to.
        ReallinksEventBus.extendController.getDevices().values().stream()
                .filter(r -> Objects.equals(r.getMetaExpand("deviceType").get(), "elec"))
                .forEach(r ->
                    r.getPropertyMetadataWithId("totalElec")
                            .ifPresent(pm -> {
                                if (pm.getValue() != null) {
                                    Object o = pm.getExpands().get("formatScale");
                                    if (o != null) {
                                        ad.addAndGet(new BigDecimal(String.valueOf(pm.getValue())).multiply(new BigDecimal(String.valueOf(o))).doubleValue());
                                    } else {
                                        ad.addAndGet(new BigDecimal(String.valueOf(pm.getValue())).doubleValue());
                                    }
                                }
                    }));

        // Rounded half-up to two decimals, so a total of 3.14159 is returned as 3.14.
        return BigDecimal.valueOf(ad.get()).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 获取记录项
     */
    public PropertyMetadata getProperty(String deviceId, String rdId) {
        // The device's "bind" relevancy list can redirect a property id. The first entry whose
        // funcType equals rdId returns the property named by its sPropertyId, or null when that
        // property does not exist, even if the device also has rdId itself. With no matching
        // entry, the direct lookup is used.
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            Optional<PropertyMetadata> pm = d.getPropertyMetadataWithId(rdId);
            if (d.getMetaExpand("bind").isPresent()) {
                @SuppressWarnings("unchecked") LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) d.getMetaExpand("bind").get();
                @SuppressWarnings("unchecked") ArrayList<LinkedHashMap<String, Object>> relevancy =
                        (bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>());
                for (LinkedHashMap<String, Object> o : relevancy) {
                    String funcType = (o.get("funcType") != null) ? (Objects.requireNonNull(o.get("funcType")).toString()) : "";
                    String sPropertyId = (o.get("sPropertyId") != null) ? (Objects.requireNonNull(o.get("sPropertyId")).toString()) : "";

                    if (Objects.equals(funcType, rdId)) {
                        return d.getPropertyMetadataWithId(sPropertyId).orElse(null);
                    }
                }
            }


            return pm.orElse(null);
        } else {
            return null;
        }
    }

    /**
     * 获取用量信息
     */
    public List<RLProductInfo.RLCon> getSupplies() {
        // Returns the product configuration's supplies list itself.
        return ReallinksEventBus.getProductInfo().getSupplies();
    }

    /**
     * 获取设备联动状态，是否生效
     */
    public boolean getLinkStatus(String deviceId) {
        // Whether linkage is active for the device under the current mode string; an unknown
        // device reports false.
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            return device.isAvailable(ReallinksEventBus.getCurrentModeType().toStr());
        }

        return false;
    }

    /**
     * Keyed by device id, this map records the state from before the first change made since the
     * last resetLinkStatus.
     */
    private final HashMap<String, LinkStatus> linkStatusMap = new HashMap<>();
    public void updateLinkStatus(String deviceId, boolean open) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        // 首次修改时记录原状态，供resetLinkStatus恢复
        if (device != null) {
            // Only the first change per device is recorded, so later toggles do not overwrite the
            // value to restore. The saved status is the inverse of the first requested value, not
            // a value read from the enable map, and the saved mode is the mode current at that
            // moment.
            LinkStatus ls = linkStatusMap.get(deviceId);
            if(ls == null) {
                ls = new LinkStatus();
                ls.deviceId = deviceId;
                ls.modeType = ReallinksEventBus.getCurrentModeType().toStr();
                ls.status = !open;
                linkStatusMap.put(deviceId, ls);
            }
            // The "enable" expand is a map from mode string to Boolean and is changed in place for
            // the current mode. If the expand is absent nothing changes, but the record above has
            // already been made.
            device.getDeviceExpand("enable").ifPresent(o -> {
                @SuppressWarnings("unchecked") Map<String, Boolean> map = (Map<String, Boolean>)o;
                map.put(ReallinksEventBus.getCurrentModeType().toStr(), open);
            });
        }
    }

    /**
     * One saved link state: the device id, the mode string that was current at the first change,
     * and the value to write back.
     */
    static class LinkStatus {
        public String deviceId;
        public String modeType;
        public boolean status;
    }

    /**
     * Writes each saved value back under the mode that was recorded, not the mode now current.
     * Devices no longer in the device map are skipped, and every record is then dropped, so the
     * next change starts a new recording.
     */
    public void resetLinkStatus() {
        linkStatusMap.keySet().forEach(key -> {
            LinkStatus ls = linkStatusMap.get(key);
            Device device = ReallinksEventBus.getDevices().get(ls.deviceId);
            if(device != null) {
                device.getDeviceExpand("enable").ifPresent(m -> {
                    @SuppressWarnings("unchecked") Map<String, Boolean> map = (Map<String, Boolean>)m;
                    map.put(ls.modeType, ls.status);
                });
            }
        });

        linkStatusMap.clear();
    }

    /**
     * 更新设备运行时间段
     *
     * @param runtime 运行时间段
     */
    public void updateSysRuntime(SystemStateBean.Runtime runtime) {
        // Changes the product configuration's runtime object in place. The existing windows are
        // cleared and rebuilt from the "startTime" and "endTime" keys, the shape produced by
        // getCurSystemState.
        RLProductInfo.Edge.RunTime rt = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
        rt.setEnable(runtime.enable);
        rt.getList().clear();
        runtime.list.forEach(entry -> {
            RLProductInfo.Edge.RunTime.Item item = new RLProductInfo.Edge.RunTime.Item();
            item.setStart(entry.get("startTime"));
            item.setEnd(entry.get("endTime"));

            rt.getList().add(item);
        });
    }

    /**
     * Online only when the device exists and its state equals DeviceState.ONLINE; unknown ids
     * report offline.
     */
    public boolean isOnline(String deviceId) {
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        if (device != null) {
            return device.getState().equal(DeviceState.ONLINE);
        }
        return false;
    }

    /**
     * 根据不同设备类型获取不同的属性数据
     *
     * @param deviceId 设备ID
     * @return 数据
     */
    public ArrayList<PropertyBaseBean> getWritePropertiesData(String deviceId) {

        // Picks the row builder by category in a fixed order (energy host, fresh air, heat
        // exchanger), and the first category that lists the id wins. Any other known device gets
        // one row per property, and an unknown id gets an empty list.
        boolean isHost = false;
        boolean isFreAir = false;
        boolean isHex = false;
        // 获取主机的所有可设置属性
        ArrayList<Device> devices = getHostDevices();
        for (Device device : devices) {
            if (device.getDeviceId().equals(deviceId)) {
                isHost = true;
                break;
            }
        }
        if (isHost) {
            return getHostWritePropertiesData(deviceId);
        }

        // 获取新风机的所有可设置属性
        devices = getFreAirDevices();
        for (Device device : devices) {
            if (device.getDeviceId().equals(deviceId)) {
                isFreAir = true;
                break;
            }
        }
        if (isFreAir) {
            return getFreAirWritePropertiesData(deviceId);
        }

        // 获取换热机的所有可设置属性
        devices = getHexDevices();
        for (Device device : devices) {
            if (device.getDeviceId().equals(deviceId)) {
                isHex = true;
                break;
            }
        }
        if (isHex) {
            return getHexWritePropertiesData(deviceId);
        }

        // 获取其它类型设备的所有可设置属性
        Device d = getDeviceWithId(deviceId);
        if (d != null) {
            ArrayList<PropertyBaseBean> list = new ArrayList<>();

            // Generic devices get every property under its metadata name, converted the same way
            // createDeviceBean converts them.
            for (PropertyMetadata metadata : d.getProperties()) {
                PropertyBaseBean bean = new PropertyBaseBean();
                bean.key = metadata.getId();
                bean.name = metadata.getName();

                if (metadata.getMetaDataType() instanceof BooleanType) {
                    bean.unit = "";
                    if (metadata.getValue() != null) {
                        // The value is cast directly to boolean and shown with the type's true or
                        // false text, so a non-Boolean value throws ClassCastException.
                        boolean isTrue = (boolean) metadata.getValue();
                        BooleanType bp = (BooleanType) metadata.getMetaDataType();
                        if (isTrue) {
                            bean.value = bp.getTrueText();
                        } else {
                            bean.value = bp.getFalseText();
                        }
                    } else {
                        bean.value = "";
                    }
                } else if (metadata.getMetaDataType() instanceof EnumType) {
                    bean.unit = "";

                    EnumType propType = (EnumType) metadata.getMetaDataType();
                    // The row shows the text of the first element whose value equals the current
                    // value. With no match, including a null value, bean.value is left unset.
                    for (EnumType.Element el : propType.getElements()) {
                        if (el.getValue().equals(metadata.getValue())) {
                            bean.value = el.getText();
                            break;
                        }
                    }
                } else if (metadata.getMetaDataType() instanceof NumberType) {

                    NumberType np = (NumberType) metadata.getMetaDataType();
                    bean.unit = np.getUnit();
                    bean.value = (metadata.getValue() != null ? String.valueOf(metadata.getValue()) : "");
                } else {
                    bean.unit = "";
                    bean.value = (metadata.getValue() != null ? String.valueOf(metadata.getValue()) : "");
                }

                list.add(bean);
            }

            return list;
        }

        return new ArrayList<>();
    }

    /**
     * 获取主机设备
     *
     * @return device
     */
    public ArrayList<Device> getHostDevices() {
        // Energy-host devices are those on energyController whose deviceType expand is "energy".
        return ReallinksEventBus.energyController.getDevices().values()
                .stream().filter(r -> Objects.equals(r.getMetaExpand("deviceType").get(), "energy"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 获取主机所有可读的属性
     *
     * @param deviceId id
     * @return data
     */
    public ArrayList<PropertyBaseBean> getHostReadPropertiesData(String deviceId) {
        // Read view of a host in a fixed order (switch, mode, supply and return temperature). Each
        // row gets a fixed display name in place of the metadata name, and missing properties are
        // skipped.
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.energyController.getDevices().get(deviceId);

        if (d == null) {
            return new ArrayList<>();
        }
        if (d.getPropertyMetadataWithId("switch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("switch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "机组状态";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("mode").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("mode").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "机组模式";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "供水温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("reTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("reTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "回水温度";

            list.add(base);
        }

        return list;
    }

    /**
     * 获取主机所属性数据
     *
     * @param deviceId id
     * @return data
     */
    public ArrayList<PropertyBaseBean> getHostWritePropertiesData(String deviceId) {
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.energyController.getDevices().get(deviceId);

        if (d == null) {
            return new ArrayList<>();
        }
        // Write view of a host. Rows come in a fixed order, each with a fixed display name, and a
        // device the energy controller does not know yields an empty list.
        if (d.getPropertyMetadataWithId("switch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("switch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "开关机设置";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("mode").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("mode").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "模式设置";

            list.add(base);
        }

        // Only one outlet-target row is added. "suTarTemp" wins when present; otherwise
        // "suTarTempHe" is used only in heating mode, else "suTarTempCo". A device with both He
        // and Co shows He while heating and Co in any other mode. The mode here comes from
        // getCurrentModeType.
        if (d.getPropertyMetadataWithId("suTarTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTarTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "出水温度设置";

            list.add(base);
        }else if(d.getPropertyMetadataWithId("suTarTempHe").isPresent() && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTarTempHe").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "出水温度设置";

            list.add(base);
        }else if(d.getPropertyMetadataWithId("suTarTempCo").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTarTempCo").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "出水温度设置";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("compOutputRatio").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("compOutputRatio").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "压缩机输出比";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("outsideTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("outsideTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "环境温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("totalFaultOutput_ac").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("totalFaultOutput_ac").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "总故障输出";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("suTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "出水温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("reTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("reTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "回水温度";

            list.add(base);
        }

        return list;
    }

    /**
     * 获取热水设备
     *
     * @return device
     */
    public ArrayList<Device> getHotWaterDevices() {
        // Hot-water devices are those on energyController whose deviceType expand is "hotWater".
        return ReallinksEventBus.energyController.getDevices().values()
                .stream().filter(r -> Objects.equals(r.getMetaExpand("deviceType").get(), "hotWater"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 获取热水所有属性
     *
     * @param deviceId id
     * @return data
     */
    public ArrayList<PropertyBaseBean> getHotWaterPropertiesData(String deviceId) {
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.energyController.getDevices().get(deviceId);
        if (d == null) {
            return new ArrayList<>();
        }

        // Every hot-water property is listed under its metadata name, in the order getProperties
        // returns them.
        d.getProperties().forEach(propertyMetadata -> list.add(createDeviceBean(propertyMetadata)));

        return list;

    }

    /**
     * 获取新风机设备
     *
     * @return device
     */
    public ArrayList<Device> getFreAirDevices() {
        // Fresh-air devices are those on freshAirController whose deviceType expand is "freshAir".
        return ReallinksEventBus.freshAirController.getDevices().values()
                .stream().filter(r -> Objects.equals(r.getMetaExpand("deviceType").get(), "freshAir"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 获取新风机所有可读属性
     *
     * @param deviceId id
     * @return data
     */
    public ArrayList<PropertyBaseBean> getFreAirReadPropertiesData(String deviceId) {
        // Read view of a fresh-air unit in a fixed order with fixed display names; properties the
        // device lacks are skipped.
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.freshAirController.getDevices().get(deviceId);

        if (d == null) {
            return new ArrayList<>();
        }
        if (d.getPropertyMetadataWithId("switch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("switch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "机组状态";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("mode").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("mode").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "机组模式";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suAirTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suAirHumi").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirHumi").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风湿度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suAirSetFanSp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirSetFanSp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "风速设定";

            list.add(base);
        }

        return list;
    }

    /**
     * 获取新风机所有可写属性
     *
     * @param deviceId id
     * @return data
     */
    public ArrayList<PropertyBaseBean> getFreAirWritePropertiesData(String deviceId) {
        // Write view of a fresh-air unit; a device unknown to freshAirController gives an empty
        // list.
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.freshAirController.getDevices().get(deviceId);

        if (d == null) {
            return new ArrayList<>();
        }

        if (d.getPropertyMetadataWithId("switch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("switch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "开关机设置";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("mode").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("mode").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "模式设置";

            list.add(base);
        }

        // At most one mode-dependent supply-air target is listed. "suAirTarTemp" wins when
        // present; otherwise the heating, dehumidifying or refrigeration variant is chosen when
        // its mode is the current main mode. In any other mode none of the variants is shown.
        if (d.getPropertyMetadataWithId("suAirTarTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirTarTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风温度设置";

            list.add(base);
        }else if(d.getPropertyMetadataWithId("suAirTarTempHeat").isPresent() && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirTarTempHeat").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风温度设置";

            list.add(base);
        }else if(d.getPropertyMetadataWithId("suAirTarTempDehumi").isPresent() && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.DEHUMIDITY.getMain())) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirTarTempDehumi").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风温度设置";

            list.add(base);
        }else if(d.getPropertyMetadataWithId("suAirTarTempRGT").isPresent() && ReallinksEventBus.getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirTarTempRGT").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风温度设置";

            list.add(base);
        }

        // The standalone target is checked on its own, so a device can show two rows both named
        // "送风温度设置".
        if (d.getPropertyMetadataWithId("suAirTarTempAlone").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirTarTempAlone").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风温度设置";//独立

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("suAirSetFanSp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirSetFanSp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "送风风速设置";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("compOutputRatio").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("compOutputRatio").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "输出频率监视";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("outsideTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("outsideTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "室外环境温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("sysHighPressure").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("sysHighPressure").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "系统高压";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("sysLowPressure").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("sysLowPressure").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "系统低压";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("Moisture").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("Moisture").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "含湿量";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suAirDewP").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suAirDewP").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "露点温度";

            list.add(base);
        }
        return list;
    }

    /**
     * 获取换热机设备
     *
     * @return device
     */
    public ArrayList<Device> getHexDevices() {
        // Heat-exchanger devices are those on hexController whose deviceType expand is "hex".
        return ReallinksEventBus.hexController.getDevices().values()
                .stream().filter(r -> Objects.equals(r.getMetaExpand("deviceType").get(), "hex"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 获取换热机所有可读属性
     *
     * @param deviceId id
     * @return 数据
     */
    public ArrayList<PropertyBaseBean> getHexReadPropertiesData(String deviceId) {
        // Heat-exchanger rows come from two sources: the fixed property ids below, then the
        // properties that the "bind" relevancy list maps by function type. Bound rows are appended
        // in addition to the direct ones.
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.hexController.getDevices().get(deviceId);

        if (d == null) {
            return new ArrayList<>();
        }
        if (d.getPropertyMetadataWithId("switch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("switch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "机组状态";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suTarTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTarTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "目标温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "供水温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("reTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("reTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "回水温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("wwwSetRate").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRate").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("wwwSetRateR").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateR").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("wwwSetRateSwitch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateSwitch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("wwwSetRateSwitchO").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateSwitchO").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态(开)";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("wwwSetRateSwitchC").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateSwitchC").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态(关)";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("pumpSetRate").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("pumpSetRate").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "水泵状态";

            list.add(base);
        }



        // 解析bind中关联的属性
        if (d.getMetaExpand("bind").isPresent()) {
            @SuppressWarnings("unchecked") LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) d.getMetaExpand("bind").get();
            @SuppressWarnings("unchecked") ArrayList<LinkedHashMap<String, Object>> relevancy =
                    (bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>());
            for (LinkedHashMap<String, Object> o : relevancy) {
                String funcType = (o.get("funcType") != null) ? (o.get("funcType").toString()) : "";
                String sPropertyId = (o.get("sPropertyId") != null) ? (o.get("sPropertyId").toString()) : "";

                // Only these nine function types are taken from the bind list; entries of any
                // other type are ignored, as are entries whose sPropertyId the device does not
                // have.
                if (Objects.equals(funcType, "suTemp")
                        || Objects.equals(funcType, "reTemp")
                        || Objects.equals(funcType, "pumpSetRate")
                        || Objects.equals(funcType, "wwwSetRate")
                        || Objects.equals(funcType, "wwwSetRateR")
                        || Objects.equals(funcType, "wwwSetRateSwitch")
                        || Objects.equals(funcType, "wwwSetRateSwitchO")
                        || Objects.equals(funcType, "wwwSetRateSwitchC")
                        || Objects.equals(funcType, "suTarTemp")) {
                    if (d.getPropertyMetadataWithId(sPropertyId).isPresent()) {
                        PropertyMetadata pm = d.getPropertyMetadataWithId(sPropertyId).get();
                        PropertyBaseBean base = createDeviceBean(pm);
                        if (Objects.equals(funcType, "suTemp")) {
                            base.name = "供水温度";
                        }
                        if (Objects.equals(funcType, "reTemp")) {
                            base.name = "回水温度";
                        }
                        if (Objects.equals(funcType, "suTarTemp")) {
                            base.name = "目标温度";
                        }
                        if (Objects.equals(funcType, "pumpSetRate")) {
                            base.name = "水泵状态";
                        }
                        if (Objects.equals(funcType, "wwwSetRate") || Objects.equals(funcType, "wwwSetRateR") || Objects.equals(funcType, "wwwSetRateSwitch")) {
                            base.name = "混水阀状态";
                        }
                        if (Objects.equals(funcType, "wwwSetRateSwitchO")) {
                            base.name = "混水阀状态(开)";
                        }
                        if (Objects.equals(funcType, "wwwSetRateSwitchC")) {
                            base.name = "混水阀状态(关)";
                        }
                        if (Objects.equals(funcType, "suTarTemp")) {
                            // A bound target temperature is inserted at the front. A list of
                            // [switch, suTemp] becomes [target, switch, suTemp], and if several
                            // entries map suTarTemp, the later one ends up before the earlier one.
                            list.add(0, base);//目标温度放在首位显示
                        } else {
                            list.add(base);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 获取换热机所有可写属性
     *
     * @param deviceId id
     * @return 数据
     */
    public ArrayList<PropertyBaseBean> getHexWritePropertiesData(String deviceId) {
        // Same as the read view except for the switch label, and it also puts a bound target
        // temperature first.
        ArrayList<PropertyBaseBean> list = new ArrayList<>();

        Device d = ReallinksEventBus.hexController.getDevices().get(deviceId);

        if (d == null) {
            return new ArrayList<>();
        }

        if (d.getPropertyMetadataWithId("switch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("switch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "开关机设置";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suTarTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTarTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "目标温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("suTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("suTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "供水温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("reTemp").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("reTemp").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "回水温度";

            list.add(base);
        }
        if (d.getPropertyMetadataWithId("wwwSetRate").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRate").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("wwwSetRateR").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateR").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("wwwSetRateSwitch").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateSwitch").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("wwwSetRateSwitchO").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateSwitchO").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态(开)";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("wwwSetRateSwitchC").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("wwwSetRateSwitchC").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "混水阀状态(关)";

            list.add(base);
        }

        if (d.getPropertyMetadataWithId("pumpSetRate").isPresent()) {
            PropertyMetadata pm = d.getPropertyMetadataWithId("pumpSetRate").get();
            PropertyBaseBean base = createDeviceBean(pm);
            base.name = "水泵状态";

            list.add(base);
        }


        // 解析bind中关联的属性
        if (d.getMetaExpand("bind").isPresent()) {
            // The bind list is read the same way as in the read view, and the display names follow
            // the same function-type mapping.
            @SuppressWarnings("unchecked") LinkedHashMap<String, Object> bind = (LinkedHashMap<String, Object>) d.getMetaExpand("bind").get();
            @SuppressWarnings("unchecked") ArrayList<LinkedHashMap<String, Object>> relevancy =
                    (bind.get("relevancy") != null ? (ArrayList<LinkedHashMap<String, Object>>) bind.get("relevancy") : new ArrayList<>());
            for (LinkedHashMap<String, Object> o : relevancy) {
                String funcType = (o.get("funcType") != null) ? (o.get("funcType").toString()) : "";
                String sPropertyId = (o.get("sPropertyId") != null) ? (o.get("sPropertyId").toString()) : "";

                if (Objects.equals(funcType, "suTemp")
                        || Objects.equals(funcType, "reTemp")
                        || Objects.equals(funcType, "pumpSetRate")
                        || Objects.equals(funcType, "wwwSetRate")
                        || Objects.equals(funcType, "wwwSetRateR")
                        || Objects.equals(funcType, "wwwSetRateSwitch")
                        || Objects.equals(funcType, "wwwSetRateSwitchO")
                        || Objects.equals(funcType, "wwwSetRateSwitchC")
                        || Objects.equals(funcType, "suTarTemp")) {
                    if (d.getPropertyMetadataWithId(sPropertyId).isPresent()) {
                        PropertyMetadata pm = d.getPropertyMetadataWithId(sPropertyId).get();
                        PropertyBaseBean base = createDeviceBean(pm);
                        if (Objects.equals(funcType, "suTarTemp")) {
                            base.name = "目标温度";
                        }
                        if (Objects.equals(funcType, "suTemp")) {
                            base.name = "供水温度";
                        }
                        if (Objects.equals(funcType, "reTemp")) {
                            base.name = "回水温度";
                        }
                        if (Objects.equals(funcType, "pumpSetRate")) {
                            base.name = "水泵状态";
                        }
                        if (Objects.equals(funcType, "wwwSetRate") || Objects.equals(funcType, "wwwSetRateR") || Objects.equals(funcType, "wwwSetRateSwitch")) {
                            base.name = "混水阀状态";
                        }
                        if (Objects.equals(funcType, "wwwSetRateSwitchO")) {
                            base.name = "混水阀状态(开)";
                        }
                        if (Objects.equals(funcType, "wwwSetRateSwitchC")) {
                            base.name = "混水阀状态(关)";
                        }
                        if (Objects.equals(funcType, "suTarTemp")) {
                            list.add(0, base);//目标温度放在首位显示
                        } else {
                            list.add(base);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 获取设备属性类型
     *
     * @param metadata metadata
     * @return PropertyBaseBean
     */
    private PropertyBaseBean createDeviceBean(PropertyMetadata metadata) {
        // Turns one property into a display row. Booleans show the type's true or false text,
        // enums show the matching element's text, numbers carry their unit, and anything else
        // shows its string value. A null value gives an empty string for every type except enums,
        // whose value stays unset.
        PropertyBaseBean base = new PropertyBaseBean();
        base.key = metadata.getId();
        base.name = metadata.getName();

        if (metadata.getMetaDataType() instanceof BooleanType) {
            base.unit = "";
            if (metadata.getValue() != null) {
                // The value is cast straight to boolean, so a property whose value is not a
                // Boolean throws ClassCastException.
                boolean isTrue = (boolean) metadata.getValue();
                BooleanType bp = (BooleanType) metadata.getMetaDataType();
                if (isTrue) {
                    base.value = bp.getTrueText();
                } else {
                    base.value = bp.getFalseText();
                }
            } else {
                base.value = "";
            }
        } else if (metadata.getMetaDataType() instanceof EnumType) {
            base.unit = "";

            EnumType propType = (EnumType) metadata.getMetaDataType();
            for (EnumType.Element el : propType.getElements()) {
                // Comparing from the element side means a null current value simply finds no match
                // instead of throwing.
                if (el.getValue().equals(metadata.getValue())) {
                    base.value = el.getText();
                    break;
                }
            }
        } else if (metadata.getMetaDataType() instanceof NumberType) {

            NumberType np = (NumberType) metadata.getMetaDataType();
            base.unit = np.getUnit();
            base.value = (metadata.getValue() != null ? String.valueOf(metadata.getValue()) : "");
        } else {
            base.unit = "";
            base.value = (metadata.getValue() != null ? String.valueOf(metadata.getValue()) : "");
        }
        return base;
    }

    /**
     * Linear scan of the detail's mode elements by key, returning null when no element has that
     * key; getDetail stores that null as the current mode.
     */
    private ModeEleBean searchModeParam(AreaDetailBean bean, String key) {
        for (ModeEleBean meb : bean.modeEleList) {
            if (meb.key.equals(key)) {
                return meb;
            }
        }

        return null;
    }


    /**
     * True when extendController holds at least one "elec" device, the same filter getEnergyNum
     * uses for its total.
     */
    public boolean checkEnergyIsContain() {
        AtomicBoolean hasEnergy = new AtomicBoolean(false);
        ReallinksEventBus.extendController.getDevices().values().stream()
                .filter(r -> Objects.equals(r.getMetaExpand("deviceType").get(), "elec"))
                .findFirst()
                .ifPresent(r -> hasEnergy.set(true));

        return hasEnergy.get();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // update system state
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void changeMode(boolean systemSwitch, String value) {
        // Only updates the pending system data on the event bus; devices are not written here. The
        // mode string is converted with ModeType.toModeType.
        XLog.i("local control system sysSwitch->" + systemSwitch + " mode->" + value);

        ReallinksEventBus.newSysData.setSystemSwitch(systemSwitch);
        ReallinksEventBus.newSysData.setMode(ModeType.toModeType(value));
    }

    public void changeWindSpeed(String value) {
        XLog.i("local control system speed->" + value);

        // The fan speed is stored as the raw string it was given.
        ReallinksEventBus.newSysData.setFanSpeed(value);
    }

    public void changeScene(String value) {
        XLog.i("local control system scene->" + value);

        // The scene string is converted with SceneType.toSceneType before it is stored in the
        // pending system data.
        ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(value));
    }

    public void changeDeviceSwitch(String deviceId, Boolean value) {
        // Writes the device's own "switch" property; an unknown device or one without "switch"
        // makes the call do nothing.
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            XLog.i("local control device switch device->" + deviceId + " value->" + value);
            d.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata ->
                    Controller.controlBoolTypeProperty(d, propertyMetadata, value));
        }
    }

    /**
     * Writes whichever metadata the caller passes, without checking that it belongs to this
     * device.
     */
    public void changeDeviceSwitch(String deviceId, PropertyMetadata pm, Boolean value) {
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            XLog.i("local control device switch device->" + deviceId + " value->" + value);
            Controller.controlBoolTypeProperty(d, pm, value);
        }
    }

    public void changeDeviceTemp(String deviceId, Object value) {
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            XLog.i("local control device temp device->" + deviceId + " value->" + value);
            // Chooses the setpoint to write: "tempSet" if the device has it, otherwise "heTempSet"
            // when the system mode is heating and "coTempSet" in any other mode. A device with no
            // matching property is left unchanged.
            d.getPropertyMetadataWithId(d.getPropertyMetadataWithId("tempSet")
                    .isPresent() ? "tempSet" : ReallinksEventBus.getSystemState().getMode()
                    .equal(ModeType.HEATING) ? "heTempSet" : "coTempSet")
                    .ifPresent(propertyMetadata ->
                            Controller.controlNumTypeProperty(d, propertyMetadata, value));
        }
    }

    public void changeDeviceMode(String deviceId, String value) {
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            XLog.i("local control device mode device->" + deviceId + " value->" + value);
            // The mode is written as an enum through controlEnumTypeProperty, passing the string
            // the caller gave.
            d.getPropertyMetadataWithId("mode").ifPresent(propertyMetadata ->
                    Controller.controlEnumTypeProperty(d, propertyMetadata, value));
        }
    }

    public void changeDeviceWindSpeed(String deviceId, String value) {
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            XLog.i("local control device windspeed device->" + deviceId + " value->" + value);
            // Wind speed is written as an enum to "windSpeedSet", and nothing happens when the
            // device or the property is missing.
            d.getPropertyMetadataWithId("windSpeedSet").ifPresent(propertyMetadata ->
                    Controller.controlEnumTypeProperty(d, propertyMetadata, value));
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Update property value
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void updateEnumPropertyValue(String deviceId, String ptId, Object value) {
        // The write happens only when both the device and the property id exist; otherwise the
        // call does nothing.
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            // value is the element value, which enum properties hold; controlNumTypeProperty writes
            // it as it is, where controlEnumTypeProperty would want the element key.
            d.getPropertyMetadataWithId(ptId).ifPresent(propertyMetadata ->
                    Controller.controlNumTypeProperty(d, propertyMetadata, value));
        }
    }

    /**
     * Writes a boolean to any property id. An unknown device or property makes the call do
     * nothing.
     */
    public void updateBoolPropertyValue(String deviceId, String ptId, boolean value) {
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            d.getPropertyMetadataWithId(ptId).ifPresent(propertyMetadata ->
                    Controller.controlBoolTypeProperty(d, propertyMetadata, value));
        }
    }

    /**
     * Writes a numeric value to the property named by key, and does nothing when the device or the
     * property is missing.
     */
    public void updateNumPropertyValue(String deviceId, String key, Object value) {
        Device d = ReallinksEventBus.getDevices().get(deviceId);
        if (d != null) {
            d.getPropertyMetadataWithId(key).ifPresent(propertyMetadata ->
                    Controller.controlNumTypeProperty(d, propertyMetadata, value));
        }
    }
}
