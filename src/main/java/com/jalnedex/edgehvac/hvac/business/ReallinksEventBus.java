/*
 * Loads the product info (required) and the product service (optional) from the edge folder on a
 * background thread. It builds one Device per configured entry and swaps them into the shared
 * device map and the five static controller fields. It then starts device I/O, the system loop and
 * the MQTT client, and posts one INIT_INITCONFIG stage message with the outcome. All state is
 * static and other classes read it through the getters. The swap runs under the SystemManage
 * monitor, which the loop's tasks also take. An instance only carries the MAC from setDefaultMac
 * until open copies it.
 */
package com.jalnedex.edgehvac.hvac.business;

import android.content.Context;
import android.os.Environment;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceIO;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;
import com.jalnedex.edgehvac.core.metadata.OperatorProtocol;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.others.OthersManage;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.model.ProductService;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The edge runtime hub: loads the installation from getPath(), builds the devices and
 * controllers, and holds the shared state. Started with of().setIp(..).setDefaultMac(..).open(ctx).
 */
public class ReallinksEventBus {

    /**
     * Empty placeholder controllers, so getControllers and the loop never see null before the
     * first load replaces them. The fields are volatile so the loop thread sees each new
     * reference.
     */
    public static volatile HMIController hmiController = HMIController.of(new LinkedHashMap<>());
    public static volatile EnergyController energyController = EnergyController.of(new LinkedHashMap<>());
    public static volatile FreshAirController freshAirController = FreshAirController.of(new LinkedHashMap<>());
    public static volatile HexController hexController = HexController.of(new LinkedHashMap<>());
    public static volatile ExtendController extendController = ExtendController.of(new LinkedHashMap<>());

    // 待应用的系统数据, staged by the UI and the cloud
    public static volatile SystemState newSysData = new SystemState();

    /**
     * Replaced with a fresh SystemState by each load; between loads, SystemManage.apply updates
     * its fields in place.
     */
    private static volatile SystemState systemState = new SystemState();
    private static volatile RLProductInfo productInfo = new RLProductInfo();
    /**
     * Stays null until a load runs, and is set back to null by a load that finds no service file.
     */
    private static volatile ProductService productService;
    /**
     * Final and cleared and refilled in place by load, so the map returned by getDevices to other
     * holders stays the same object across reloads. It is concurrent because other threads read it
     * while load rewrites it.
     */
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();

    /**
     * Static copy of the instance MAC, written by open so static callers can read it.
     */
    private static volatile String defaultMac;

    private String instanceMac;

    private ReallinksEventBus() {
    }

    public static ReallinksEventBus of() {
        return new ReallinksEventBus();
    }

    /**
     * The panel's ip; the runtime does not use it.
     */
    public ReallinksEventBus setIp(String ip) {
        // The argument is ignored; returning this only keeps the call chain working.
        return this;
    }

    public ReallinksEventBus setDefaultMac(String mac) {
        this.instanceMac = mac;
        return this;
    }

    /**
     * Initialises on a background thread and ends with a SystemStageMessage INIT_INITCONFIG:
     * HVACError.NONE on success, an error code when a file is missing or broken.
     */
    public void open(Context ctx) {
        // Copied before the thread starts, so init and anything it starts already see the MAC.
        defaultMac = instanceMac;
        // Init runs off the caller's thread, so open returns at once and the result arrives only
        // as the stage message.
        new Thread(ReallinksEventBus::init, "edgehvac-init").start();
    }

    /**
     * Static synchronized on the class, so two opens run their inits one after the other, never at
     * the same time.
     */
    private static synchronized void init() {
        HVACError error = HVACError.NONE;
        String message = "";
        try {
            File infoFile = new File(getPath() + RLProductInfo.FILE_NAME);
            if (!infoFile.exists()) {
                error = HVACError.ERROR_CONFIG_NOT_FOUND;
                message = infoFile + " not found";
            } else {
                File serviceFile = new File(getPath() + ProductService.FILE_NAME);
                ProductService service = serviceFile.exists() ? ProductService.fromFile(serviceFile) : null;
                // Both files are parsed before the lock is taken. A parse failure jumps to the
                // catch, load never runs, and the previous devices and controllers stay in place.
                RLProductInfo info = RLProductInfo.fromFile(infoFile);
                // the system loop waits, so it never runs the old controllers on a half-built model
                synchronized (SystemManage.getInstance()) {
                    load(info, service);
                }
            }
        } catch (Exception e) {
            XLog.e("init config failure, exception->", e);
            // Any exception lands here, whether from parsing or from a step inside load, and is
            // reported as an invalid config with the exception text as the message.
            error = HVACError.ERROR_CONFIG_INVALID;
            message = String.valueOf(e);
        }
        // Posted exactly once per init. Success sends code 0 with an empty message; a missing info
        // file sends 2001 with the file path.
        EventBusUtil.post(SystemStageMessage.of(RLEventType.INIT_INITCONFIG, error.code, message));
    }

    /**
     * Builds one device per configured entry, then puts them in place of the old ones and groups
     * them into the controllers by category.
     */
    private static void load(RLProductInfo info, ProductService service) {
        // Operators read the edge expands while the devices are built.
        productInfo = info;
        productService = service;
        // All groups are built before any shared map or controller changes, so a failing Device.of
        // leaves the running model untouched. The four extra categories are merged into extend,
        // and a later duplicate id overwrites an earlier one.
        Map<String, Device> host = build(info.getHost());
        Map<String, Device> freshAir = build(info.getFreshAir());
        Map<String, Device> heatExchange = build(info.getHeatExchange());
        Map<String, Device> terminal = build(info.getTerminal());
        Map<String, Device> extend = build(info.getOther());
        extend.putAll(build(info.getSmartHome()));
        extend.putAll(build(info.getSmartCar()));
        extend.putAll(build(info.getSpray()));
        // The new state starts from SystemState defaults, so the scene given to each controller
        // below comes from those defaults, not from the previous run.
        systemState = new SystemState();
        newSysData = new SystemState();
        // Must run before the fields are replaced, because getControllers reads the fields. Once
        // replaced, the old controllers can no longer be reached to be unregistered.
        unregisterControllers();
        // If an id appears in two groups, the later group's device wins here, while both
        // controllers still hold their own copy.
        devices.clear();
        for (Map<String, Device> group : Arrays.asList(host, freshAir, heatExchange, terminal, extend)) {
            devices.putAll(group);
        }
        energyController = EnergyController.of(host);
        freshAirController = FreshAirController.of(freshAir);
        hexController = HexController.of(heatExchange);
        hmiController = HMIController.of(terminal);
        extendController = ExtendController.of(extend);
        // Each new controller gets the scene of the fresh state and is registered for bus events,
        // so it receives messages only after its devices are in place.
        for (Controller controller : getControllers()) {
            controller.setCurrentScene(Scene.of(systemState.getSceneType(), systemState.getMode()));
            EventBusUtil.register(controller);
        }
        // Order matters: the devices are handed out first, then I/O starts. SystemManage.start
        // reopens the slave server with a register map rebuilt from these devices and starts the
        // loop only on the first load. MQTT starts last.
        OthersManage.getInstance().setDevices(getDevices());
        DeviceIO.start(getDevices());
        SystemManage.getInstance().start();
        Mqtt5Client.getInstance().start();
        XLog.i("init config done, devices->" + devices.keySet());
    }

    /**
     * A null list gives an empty map. Entries are keyed by device id in list order, and a later
     * duplicate id replaces the earlier one. The expands map is copied into a new map for each
     * device.
     */
    private static Map<String, Device> build(List<RLProductInfo.RLDevice> list) {
        Map<String, Device> group = new LinkedHashMap<>();
        if (list == null) {
            return group;
        }
        for (RLProductInfo.RLDevice rl : list) {
            Device device = Device.of(rl.getDeviceId(), rl.getDeviceName(), rl.getDeviceIcon(),
                    DeviceMetadata.of(rl.getModel()), OperatorProtocol.of(rl.getProtocol()),
                    new LinkedHashMap<>(rl.getExpands() != null ? rl.getExpands() : Collections.emptyMap()));
            group.put(device.getDeviceId(), device);
        }
        return group;
    }

    private static void unregisterControllers() {
        // On the first load these are the empty placeholders from the field initialisers.
        for (Controller controller : getControllers()) {
            try {
                EventBusUtil.unregister(controller);
            } catch (IllegalArgumentException ignored) {
                // never registered
            }
        }
    }

    public static List<Controller> getControllers() {
        // Fixed order: energy, fresh air, hex, HMI, extend. Each call reads the volatile fields at
        // that moment, so the list is a snapshot.
        return Arrays.asList(energyController, freshAirController, hexController, hmiController, extendController);
    }

    public static Map<String, Device> getDevices() {
        return devices;
    }

    public static RLProductInfo getProductInfo() {
        return productInfo;
    }

    /**
     * Null when productService.json is absent.
     */
    public static ProductService getProductService() {
        return productService;
    }

    public static SystemState getSystemState() {
        return systemState;
    }

    public static ModeType getCurrentModeType() {
        return systemState.getMode();
    }

    /**
     * The edge id (system id) given to setDefaultMac.
     */
    public static String getDefaultMac() {
        return defaultMac;
    }

    /**
     * Edge folder, with a trailing "/": productInfo.json, productService.json, scene/, temp/.
     */
    public static String getPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/edgehvac/";
    }

    /**
     * 系统ID: the MAC of the first up, non-loopback interface that has one, as "AA:BB:..";
     * null when there is none.
     */
    public static String getLicenseKey() {
        try {
            List<NetworkInterface> interfaces = new ArrayList<>(Collections.list(NetworkInterface.getNetworkInterfaces()));
            // Sorting by interface index makes the choice depend on that index, not on the order
            // the system enumerates interfaces.
            interfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface ni : interfaces) {
                // Down and loopback interfaces are skipped, and so are interfaces that report no
                // hardware address.
                byte[] mac = ni.isUp() && !ni.isLoopback() ? ni.getHardwareAddress() : null;
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two uppercase hex digits with a colon before every byte
                    // but the first; bytes 0x0A, 0xFF give "0A:FF".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure is logged and the method falls through to return null, the same result
            // as finding no interface.
            XLog.e("get license key failure, exception->", e);
        }
        return null;
    }
}
