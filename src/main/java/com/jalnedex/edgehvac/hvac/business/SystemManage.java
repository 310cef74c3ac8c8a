/*
 * Runs four fixed-delay tasks on one daemon thread. Apply runs every 500 ms, the schedule check
 * every second, the policies every 5 s and the run/stop property sync every 30 s. The tasks and
 * runSchedule are synchronized on this singleton, and ReallinksEventBus.init takes the same
 * monitor while it swaps devices and controllers in. UI or cloud changes reach the controllers
 * only when apply compares the staged newSysData with the system state. start expects the product
 * info and devices to be loaded already.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.slave.SlaveManage;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.computation.policy.PolicyEngine;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The system loop, on one thread: applies the staged newSysData to the controllers, keeps run or
 * stop properties in sync, runs the policies while on, and the edge and device run schedules.
 */
public class SystemManage {

    /**
     * All periods are fixed delays measured from the end of the previous run, so a slow task
     * pushes its next run back instead of piling up runs.
     */
    private static final long APPLY_MS = 500;

    private static final long SCHEDULE_MS = 1000;

    private static final long POLICY_MS = 5_000;

    private static final long SYNC_MS = 30_000;

    private static final SystemManage INSTANCE = new SystemManage();

    private final PolicyEngine policyEngine = new PolicyEngine();

    /**
     * Stays null until the first start; once set, later starts only reopen the slave server.
     */
    private ScheduledExecutorService executor;

    /**
     * The "H:m" key of the last minute handled, so the one-second tick acts only once per minute.
     */
    private String lastMinute;

    private SystemManage() {
    }

    public static SystemManage getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the loop once and (re)opens the slave server with a fresh register map.
     */
    public synchronized void start() {
        try {
            // needReset forces the register map to be rebuilt from the current devices on every
            // start, even when the slave is already open.
            SlaveManage.getInstance().setNeedReset(true);
            SlaveManage.getInstance().open();
        } catch (Exception e) {
            // A slave server failure is only logged; the loop below still starts.
            XLog.e("slave server open failure, exception->", e);
        }
        if (executor != null) {
            return;
        }
        // A daemon thread, so the loop does not keep the process alive on its own.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "edgehvac-system");
            thread.setDaemon(true);
            return thread;
        });
        // The first run of each task comes one period after start, not at once.
        schedule(this::apply, APPLY_MS);
        schedule(() -> {
            Calendar now = Calendar.getInstance();
            runSchedule(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }, SCHEDULE_MS);
        schedule(this::runPolicies, POLICY_MS);
        schedule(this::sync, SYNC_MS);
    }

    private void schedule(Runnable task, long periodMs) {
        // Every task is wrapped in a catch. An exception escaping a scheduleWithFixedDelay task
        // would stop all its later runs.
        executor.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (Exception e) {
                XLog.e("system task failure, exception->", e);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Applies newSysData when it differs from the system state (null fields keep the current
     * value), then posts the whole state.
     */
    synchronized void apply() {
        SystemState current = ReallinksEventBus.getSystemState();
        SystemState next = ReallinksEventBus.newSysData;
        // Unlike the other fields, a null switch is not kept from the current state: only TRUE
        // counts as on, and null or false count as off.
        boolean on = Boolean.TRUE.equals(next.getSystemSwitch());
        ModeType mode = next.getMode() != null ? next.getMode() : current.getMode();
        SceneType sceneType = next.getSceneType() != null ? next.getSceneType() : current.getSceneType();
        String fanSpeed = next.getFanSpeed() != null ? next.getFanSpeed() : current.getFanSpeed();
        boolean switched = on != current.getSystemSwitch();
        boolean modeChanged = mode != current.getMode();
        boolean sceneChanged = sceneType != current.getSceneType();
        boolean fanChanged = !Objects.equals(fanSpeed, current.getFanSpeed());
        // Nothing differs from the current state, so nothing runs and nothing is posted.
        if (!switched && !modeChanged && !sceneChanged && !fanChanged) {
            return;
        }
        XLog.i("apply system switch->" + on + " mode->" + mode + " scene->" + sceneType + " fanSpeed->" + fanSpeed);
        current.setSystemSwitch(on);
        current.setMode(mode);
        current.setSceneType(sceneType);
        current.setFanSpeed(fanSpeed);
        Scene scene = Scene.of(sceneType, mode);
        // The system turning on, or a mode change while on, reopens every controller with the new
        // mode. Turning off closes them. A mode change while off, or a scene change alone, only
        // changes the scene. For example, going from HEATING to REFRIGERATION while on takes the
        // first branch.
        if (on && (switched || modeChanged)) {
            each(c -> {
                c.open(mode);
                c.changeScene(scene);
                c.syncRunProperties();
            });
        } else if (switched) {
            each(c -> {
                c.changeScene(scene);
                c.close();
                c.syncStopProperties();
            });
        } else if (modeChanged || sceneChanged) {
            each(c -> c.changeScene(scene));
        }
        // Fan speed goes only to the fresh-air controller, and only while on. A speed staged while
        // off is stored in the state but not sent here.
        if (on && fanChanged) {
            ReallinksEventBus.freshAirController.setSuAirFanSp(fanSpeed);
        }
        // The whole resulting state is posted, once per apply that changed something.
        EventBusUtil.post(SystemStateMessage.of(on, mode.getMain(), fanSpeed, sceneType.getName()));
    }

    private synchronized void sync() {
        // Every 30 s this repeats the run or stop properties that match the current switch, on
        // every controller.
        boolean on = ReallinksEventBus.getSystemState().getSystemSwitch();
        each(c -> {
            if (on) {
                c.syncRunProperties();
            } else {
                c.syncStopProperties();
            }
        });
    }

    private synchronized void runPolicies() {
        // The policy engine runs only while the system is on.
        if (ReallinksEventBus.getSystemState().getSystemSwitch()) {
            policyEngine.run();
        }
    }

    /**
     * Once per minute of the day: the edge runtime (enable, items start/end) stages the system
     * switch, and each device's "runtime" expand (enable, list of startTime/endTime) switches that
     * device through its controller.
     */
    public synchronized void runSchedule(int hour, int minute) {
        // Hours and minutes are not padded, so 08:05 becomes "8:5". The key only serves to detect
        // a repeated minute.
        String key = hour + ":" + minute;
        if (key.equals(lastMinute)) {
            return;
        }
        lastMinute = key;
        RLProductInfo.Edge.RunTime runtime = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
        if (Boolean.TRUE.equals(runtime.getEnable())) {
            // Only newSysData is staged here; the next apply tick passes it on. When several items
            // match the same minute, the last one wins. Within one item, a matching start wins
            // over a matching end.
            for (RLProductInfo.Edge.RunTime.Item item : runtime.getList()) {
                if (at(item.getStart(), hour, minute)) {
                    ReallinksEventBus.newSysData.setSystemSwitch(true);
                } else if (at(item.getEnd(), hour, minute)) {
                    ReallinksEventBus.newSysData.setSystemSwitch(false);
                }
            }
        }
        // Device schedules are checked for every controller's devices, whether the system switch
        // is on or off.
        each(c -> c.getDevices().values().forEach(device -> runDeviceSchedule(c, device, hour, minute)));
    }

    private static void runDeviceSchedule(Controller controller, Device device, int hour, int minute) {
        Object runtime = device.getDeviceExpand("runtime").orElse(null);
        // The expand must be a map whose "enable" reads as true by parseBoolean and whose "list"
        // is a List. Both Boolean true and the text "TRUE" pass.
        if (!(runtime instanceof Map) || !Boolean.parseBoolean(String.valueOf(((Map<?, ?>) runtime).get("enable")))
                || !(((Map<?, ?>) runtime).get("list") instanceof List)) {
            return;
        }
        // Items that are not maps are skipped. A matching item switches the device directly
        // through its controller, not through newSysData, and start wins over end within one item.
        for (Object item : (List<?>) ((Map<?, ?>) runtime).get("list")) {
            if (!(item instanceof Map)) {
                continue;
            }
            if (at(((Map<?, ?>) item).get("startTime"), hour, minute)) {
                XLog.i("device->" + device.getDeviceId() + " runtime start");
                controller.updateDeviceState(device, true);
            } else if (at(((Map<?, ?>) item).get("endTime"), hour, minute)) {
                XLog.i("device->" + device.getDeviceId() + " runtime end");
                controller.updateDeviceState(device, false);
            }
        }
    }

    /**
     * Whether an "H:mm" time is the given hour and minute.
     */
    private static boolean at(Object time, int hour, int minute) {
        // A null time gives the text "null" and so does not match. "8:05" and "08:05" both match
        // hour 8, minute 5. "8:05:00" has three parts and never matches.
        String[] parts = String.valueOf(time).trim().split(":");
        try {
            return parts.length == 2 && Integer.parseInt(parts[0]) == hour && Integer.parseInt(parts[1]) == minute;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Runs the action on every controller; one failing controller does not stop the others.
     */
    private static void each(Consumer<Controller> action) {
        for (Controller controller : ReallinksEventBus.getControllers()) {
            try {
                action.accept(controller);
            } catch (Exception e) {
                // The log line names the failing controller by its type, such as "hex".
                XLog.e(controller.getControllerType() + " controller failure, exception->", e);
            }
        }
    }
}
