/*
 * Controls fresh-air units in heating mode, in three passes over the fresh-air controller's units
 * that are available and not switched off. The first pass sets setSuAirDhSetRate from the supply
 * temperature against its target, with a 2 degree band. The second drives the water valve rate
 * from a per-unit PID held in algos. The third sets setSuAirAhSwitch from the trimmed average
 * humidity of the sensors in the unit's served areas. Each unit in the first two passes has its
 * own catch, while a failure in the humidity pass ends the call.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class FreshAirHePolicy extends Policy{

    /**
     * Holds one PID per device id, reused across calls until the current mode main differs from
     * the condition the PID was created with.
     */
    private final HashMap<String, PIDAlgo> algos = new HashMap<>();

    @Override
    public boolean matches(PolicyMode input) {
        // Matches only a FRESHAIRHE input while the current mode's main is heating; a null mode
        // never matches.
        if(input.getType().equals(PolicyType.FRESHAIRHE) && getCurrentModeType() != null && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())){
            return true;
        }
        return false;
    }

    @Override
    public Boolean process(PolicyMode input) {
        try {
            FreshAirController freshAirController = getFreshAirController();
            //出风口目标温度
            freshAirController.getDevices().values().stream().filter(device -> {
                // Switched off means having a switch property whose value equals false. A missing
                // switch, or one with a null value, keeps the unit in the pass.
                boolean switchedOff = device.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(device.getPropertyMetadataWithId("switch").get().getValue(), false);
                return device.isAvailable(getCurrentModeType().toStr()) && !switchedOff;
            }).forEach(device -> {
                // A parse failure on either value is logged, and only this unit is skipped.
                try {
                    //空调机出风口温度
                    if (device.getPropertyMetadataWithId("suAirTemp").isPresent() && device.getPropertyMetadataWithId("suAirTemp").get().getValue() != null) {
                        //目标温度
                        if (device.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() && device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() != null) {
                            int band = 2;
                            String strTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTemp").get().getValue());
                            BigDecimal current = new BigDecimal(strTemp);
                            String targetTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue());
                            BigDecimal target = new BigDecimal(targetTemp);
                            // Example: with a target of 30, a supply of 33 is above 32, so the
                            // rate is turned off. A supply of 27 is under 28, so it is turned on.
                            // Values from 28 to 32 leave it unchanged.
                            if (current.floatValue() > target.floatValue() + band) {
                                freshAirController.setSuAirDhSetRate(device,false);
                            } else if (current.floatValue() < target.floatValue() - band) {
                                freshAirController.setSuAirDhSetRate(device,true);
                            }
                        }
                    }
                }catch (Exception e){
                    XLog.e("freshAirHePolicy process suAirDhSetRate exception->",e);
                }
            });
            // This pass needs both properties to be present; a null value ends the unit's turn
            // below.
            freshAirController.getDevices().values().stream().filter(device -> {
                boolean switchedOff = device.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(device.getPropertyMetadataWithId("switch").get().getValue(), false);
                return device.isAvailable(getCurrentModeType().toStr())
                        && device.getPropertyMetadataWithId("suAirTemp").isPresent()
                        && device.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() && !switchedOff
                        ;
            }).forEach(device -> {
                //空调机出风口温度
                if (device.getPropertyMetadataWithId("suAirTemp").get().getValue() == null) {
                    return;
                }
                //目标温度
                if (device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() == null) {
                    return;
                }
                //进水阀
                // Per-device catch, as in the first pass, so a bad reading on one device does not
                // stop the others or the humidity pass.
                try {
                    String strTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTemp").get().getValue());
                    BigDecimal current = new BigDecimal(strTemp);
                    String targetTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue());
                    BigDecimal target = new BigDecimal(targetTemp);
                    // The target goes first and the current value second. getAlgo bounds the
                    // output to 0 to 100, and intValue truncates it, so 42.9 becomes 42.
                    int value = getAlgo(getCurrentModeType().getMain(), device.getDeviceId()).execute(target.floatValue(), current.floatValue()).intValue();
                    freshAirController.setWwwSetRate(device,value);
                } catch (Exception e) {
                    XLog.e("freshAirHePolicy process wwwSetRate exception->", e);
                }
            });
            //获取传感器平均值
            freshAirController.getDevices().values().stream().filter(device -> {
                boolean switchedOff = device.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(device.getPropertyMetadataWithId("switch").get().getValue(), false);
                return device.isAvailable(getCurrentModeType().toStr()) && !switchedOff;
            }).forEach(device -> {
                int count = 0;
                float sum = 0;
                float min = 0;
                float max = 0;
                // The sensors counted are HMI devices that are ONLINE, have deviceType
                // tempHumiSensor, and have an areaPath matching an entry of the unit's rolePath. A
                // unit without rolePath has none and returns at count 0.
                Collection<Device> tmp = ReallinksEventBus.hmiController.getDevices().values().stream().filter(d -> {
                    AtomicBoolean inServedArea = new AtomicBoolean(false);
                    device.getDeviceExpand("rolePath").ifPresent(p->{
                        ((ArrayList<String>)p).forEach(id->{
                            d.getDeviceExpand("areaPath").ifPresent(path->{
                                if(Objects.equals(path,id)) {
                                    inServedArea.set(true);
                                }
                            });
                        });
                    });
                    return d.getState().equal(DeviceState.ONLINE) && d.getMetaExpand("deviceType").get().equals("tempHumiSensor") && inServedArea.get();
                }).collect(Collectors.toList());
                for (Device d : tmp) {
                    if (d.getPropertyMetadataWithId("humidity").isPresent()) {
                        PropertyMetadata p = d.getPropertyMetadataWithId("humidity").get();
                        if (p.getValue() != null) {
                            BigDecimal value = new BigDecimal(String.valueOf(p.getValue()));
                            sum = new BigDecimal(sum).add(value).floatValue();
                            // min and max start at 0, are set from the first reading, and then
                            // follow any lower and higher readings.
                            if (min == 0) {
                                min = value.floatValue();
                            }
                            if (max == 0) {
                                max = value.floatValue();
                            }
                            if (value.floatValue() > max) {
                                max = value.floatValue();
                            }
                            if (value.floatValue() < min) {
                                min = value.floatValue();
                            }
                            count++;
                        }
                    }
                }
                if (count == 0) {
                    return;
                }
                // The setpoint defaults to 50. It is replaced by suAirHumi from the unit's setting
                // map when that map exists and has the key.
                AtomicDouble humiditySetpoint = new AtomicDouble(50);
                if (device.getDeviceExpand("setting").isPresent()) {
                    Map<String, Object> map = ((Map<String, Object>)device.getDeviceExpand("setting").get());
                    humiditySetpoint.set(new BigDecimal(String.valueOf(map.getOrDefault("suAirHumi", humiditySetpoint.get()))).floatValue());
                }
                // The mean is taken to one decimal, half-up. From five readings on, the highest
                // and lowest are left out, so 30, 35, 40, 45 and 50 give (200 - 50 - 30) / 3 =
                // 40.0.
                float avgHumidity = new BigDecimal(sum).divide(new BigDecimal(count), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                if (count >= 5) {
                    count -= 2;
                    avgHumidity = new BigDecimal(sum - max - min).divide(new BigDecimal(count), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                }
                // This is the reverse of the refrigeration policy. With a setpoint of 50, an
                // average above 55 turns setSuAirAhSwitch off, an average under 50 turns it on,
                // and 50 to 55 keeps the last state.
                if (avgHumidity > humiditySetpoint.get() + 5) {
                    freshAirController.setSuAirAhSwitch(device,false);
                }
                if (avgHumidity < humiditySetpoint.get()) {
                    freshAirController.setSuAirAhSwitch(device,true);
                }
            });
        } catch (Exception e) {
            XLog.e("freshAirHePolicy process exception->", e);
        }
        // Returns true whether or not an exception was caught.
        return true;
    }

    /**
     * Follows the same scheme as in FreshAirCoPolicy. A new PID bounded to 0 to 100 replaces a
     * missing one, or one whose condition differs from the current mode main, and the old PID's
     * state is lost.
     */
    private PIDAlgo getAlgo(String condition, String key) {
        PIDAlgo algo = this.algos.get(key);
        if (algo != null && !algo.getCondition().equals(getCurrentModeType().getMain())) {
            algo = null;
        }
        if (algo == null) {
            synchronized (PIDAlgo.class) {
                algo = new PIDAlgo();
                algo.setMax(100d);
                algo.setMin(0d);
                algo.setCondition(condition);
                this.algos.put(key, algo);
            }
        }
        return algo;
    }
}
