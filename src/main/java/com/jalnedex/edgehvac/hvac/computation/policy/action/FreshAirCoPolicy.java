/*
 * Controls fresh-air units in refrigeration mode, in three passes over the fresh-air controller's
 * units that are available and not switched off. The first pass sets setSuAirDhSetRate and
 * setSuAirRhSwitch from the supply dew point, which is either read directly or derived. When
 * neither source exists it uses the supply temperature instead. Every two minutes per unit, it
 * also sets the return-air and fresh-air valves from the dew points of the areas that unit serves.
 * The second pass drives each unit's water valve rate from a per-unit PID held in algos. The third
 * sets setSuAirDhSwitch from the trimmed average humidity of the sensors in the served areas.
 * lockMap, timestamps and algos keep per-unit state between calls.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class FreshAirCoPolicy extends Policy {

    /**
     * Per device id; worked out afresh on each return-air check.
     */
    private final HashMap<String, Boolean> lockMap = new HashMap<>();
    /**
     * Holds one PID per device id, created by getAlgo. It is reused across calls while the mode
     * main stays the same, so its internal state carries from one call to the next.
     */
    private final HashMap<String, PIDAlgo> algos = new HashMap<>();
    // Last return-air check per device id.
    private final HashMap<String, Long> timestamps = new HashMap<>();

    @Override
    public boolean matches(PolicyMode input) {
        // Needs a non-null current mode. Any input type other than FRESHAIRCO, or any main mode
        // other than refrigeration, leaves this policy out.
        if (input.getType().equals(PolicyType.FRESHAIRCO) && getCurrentModeType() != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
            return true;
        }
        return false;
    }

    @Override
    public Boolean process(PolicyMode input) {
        try {
            HashMap<String,Object> freshAir = getProductService().getProperties().getFreshAir();
            FreshAirController freshAirController = getFreshAirController();
            HMIController hmiController = getHMIController();
            // Global target read from the product's fresh-air properties; the switching below uses
            // this value and the value 2 under it. If the key is missing, the text "null" fails to
            // parse, and the outer catch logs the error, which ends this call.
            float targetDewPoint = new BigDecimal(String.valueOf(freshAir.get("suAirTarDewP"))).floatValue();
            //送风露点
            freshAirController.getDevices().values().stream().filter(device -> {
                // A unit counts as switched off only when it has a switch property whose value
                // equals false. A missing switch, or one with a null value, keeps the unit in the
                // pass.
                boolean switchedOff = device.getPropertyMetadataWithId("switch").isPresent() && Objects.equals(device.getPropertyMetadataWithId("switch").get().getValue(), false);
                return device.isAvailable(getCurrentModeType().toStr()) && !switchedOff;
            }).forEach(device -> {
                // This is set as soon as any dew-point source exists, even one with a null value.
                // As a result, the temperature-only fallback below runs only for units that have
                // neither suAirDewP nor both suAirTemp and suAirHumi.
                AtomicBoolean hasDewPointInput = new AtomicBoolean(false);
                //送风露点
                device.getPropertyMetadataWithId("suAirDewP").ifPresent(prop -> {
                    hasDewPointInput.set(true);
                    // Not read yet: the valves stay as they are.
                    if (prop.getValue() == null) {
                        // A return inside these lambdas ends only the current property or the
                        // current unit's turn, not the whole pass.
                        return;
                    }
                    // Hysteresis with a 2 degree band. Example with a target of 12: a reading
                    // above 12 turns setSuAirDhSetRate on and setSuAirRhSwitch off. A reading of
                    // 10 or below does the reverse. Readings in between leave both as they were
                    // set last time.
                    if (new BigDecimal(String.valueOf(prop.getValue())).floatValue() > targetDewPoint) {
                        //打开再冷阀及其闭再热阀
                        freshAirController.setSuAirDhSetRate(device,true);
                        freshAirController.setSuAirRhSwitch(device,false);
                    } else if (new BigDecimal(String.valueOf(prop.getValue())).floatValue() <= targetDewPoint - 2) {
                        //打开再热阀及其闭再冷阀
                        freshAirController.setSuAirDhSetRate(device,false);
                        freshAirController.setSuAirRhSwitch(device,true);
                    }
                });
                //温度或者湿度计算出露点
                if (!device.getPropertyMetadataWithId("suAirDewP").isPresent()) {
                    device.getPropertyMetadataWithId("suAirTemp").ifPresent(t -> {
                        device.getPropertyMetadataWithId("suAirHumi").ifPresent(h -> {
                            hasDewPointInput.set(true);
                            Object temp = t.getValue();
                            Object humi = h.getValue();
                            if (temp == null || humi == null) {
                                return;
                            }
                            // The dew point is derived by CommonUtils.getDewpoint from the supply
                            // temperature and humidity, then switched with the same 2 degree band
                            // as a directly read dew point.
                            float value = CommonUtils.getDewpoint(new BigDecimal(String.valueOf(temp)).doubleValue(), new BigDecimal(String.valueOf(humi)).doubleValue()).floatValue();
                            if (value > targetDewPoint) {
                                //打开露点
                                freshAirController.setSuAirDhSetRate(device,true);
                                //关闭控温
                                freshAirController.setSuAirRhSwitch(device,false);
                            } else if (value <= targetDewPoint - 2) {
                                //关闭露点
                                freshAirController.setSuAirDhSetRate(device,false);
                                //打开控温
                                freshAirController.setSuAirRhSwitch(device,true);
                            }
                        });
                    });
                }
                //都没有则只认为是点控温
                if (!hasDewPointInput.get()) {
                    //空调机出风口温度或目标温度缺失时跳过该设备
                    if (!device.getPropertyMetadataWithId("suAirTemp").isPresent() || device.getPropertyMetadataWithId("suAirTemp").get().getValue() == null
                            || !device.getPropertyMetadataWithId("suAirTarTempAlone").isPresent() || device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue() == null) {
                        // A unit with no dew-point input and no usable supply temperature and
                        // target gets no change in this step. It also skips the two-minute valve
                        // check further down.
                        return;
                    }
                    int band = 2;
                    String strTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTemp").get().getValue());
                    BigDecimal current = new BigDecimal(strTemp);
                    String targetTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue());
                    BigDecimal target = new BigDecimal(targetTemp);
                    // Example: with a target of 18, a supply of 21 is above 20, so the rate is
                    // turned on and the switch off. A supply of 15 is under 16, so the reverse
                    // happens. Values from 16 to 20 change nothing.
                    if (current.floatValue() > target.floatValue() + band) {
                        freshAirController.setSuAirDhSetRate(device,true);
                        freshAirController.setSuAirRhSwitch(device,false);
                    } else if (current.floatValue() < target.floatValue() - band) {
                        freshAirController.setSuAirDhSetRate(device,false);
                        freshAirController.setSuAirRhSwitch(device,true);
                    }
                }
                //每隔2分钟进行回风系统风阀检测
                Long timestamp = timestamps.get(device.getDeviceId());
                // On a unit's first visit, the time is stored and the check runs straight away. On
                // later visits, the check runs only once 120 seconds have passed since the stored
                // time, and the stored time is then renewed.
                if (timestamp == null) {
                    timestamps.put(device.getDeviceId(), System.currentTimeMillis());
                } else {
                    //未到间隔时间跳出
                    if (System.currentTimeMillis() - timestamp < 120 * 1000) {
                        return;
                    } else {
                        timestamps.put(device.getDeviceId(), System.currentTimeMillis());
                    }
                }
                //温感
                if (device.getDeviceExpand("rolePath").isPresent()) {
                    //锁定露点温度
                    float proDewpoint = 22;
                    // rolePath is cast to the list of area paths this unit serves. A value of
                    // another type throws, and the outer catch ends the call.
                    ArrayList<String> areaPath = ((ArrayList<String>) device.getDeviceExpand("rolePath").get());
                    if (device.getDeviceExpand("setting").isPresent()) {
                        String strProDewpoint = String.valueOf(((Map) device.getDeviceExpand("setting").get()).getOrDefault("proDewpoint", proDewpoint));
                        // Per-device proDewpoint overrides the default of 22, which a setting map
                        // without that key keeps.
                        proDewpoint = new BigDecimal(strProDewpoint).floatValue();
                    }
                    //遍历区域,存在任一区域露点温度大于锁定值时,都将使风阀处于开启回风系统状态
                    float finalProDewpoint = proDewpoint;
                    // Reset before the scan, so the lock reflects only this check. Any HMI device
                    // in a served area whose dew point exceeds finalProDewpoint sets it to true.
                    lockMap.put(device.getDeviceId(), false);
                    areaPath.forEach(path -> {
                        //锁定温感
                        hmiController.getDevices().values().stream().filter(dt -> Objects.equals(dt.getDeviceExpand("areaPath").orElse(null), path)).forEach(dt -> {
                            boolean hasDewPoint = dt.getPropertyMetadataWithId("dewPoint").isPresent();
                            boolean hasTem = dt.getPropertyMetadataWithId("temperature").isPresent();
                            boolean hasHum = dt.getPropertyMetadataWithId("humidity").isPresent();
                            AtomicReference<Object> dew = new AtomicReference<Object>();
                            //有露点,直接使用,不做多余运算
                            if (hasDewPoint) {
                                dew.set(dt.getPropertyMetadataWithId("dewPoint").get().getValue());
                            } else if (hasTem && hasHum) {
                                Object temp = dt.getPropertyMetadataWithId("temperature").get().getValue();
                                Object humi = dt.getPropertyMetadataWithId("humidity").get().getValue();
                                if (temp == null || humi == null) {
                                    return;
                                }
                                // These readings are parsed with Float.parseFloat, unlike the
                                // BigDecimal parsing used for the unit's own supply air values.
                                dew.set(CommonUtils.getDewpoint(Float.parseFloat(String.valueOf(temp)), Float.parseFloat(String.valueOf(humi))));
                            }
                            if (dew.get() == null) {
                                return;
                            }
                            BigDecimal value = new BigDecimal(String.valueOf(dew));
                            //存在任一区域大于锁定值
                            if (value.floatValue() > finalProDewpoint) {
                                lockMap.put(device.getDeviceId(), true);
                            }
                        });
                    });
                    //是否锁定状态
                    if (lockMap.getOrDefault(device.getDeviceId(), false)) {
                        freshAirController.setReAirValStat(device,true);
                        freshAirController.setFrAirValStat(device,false);
                    } else {
                        //关闭回风系统
                        freshAirController.setReAirValStat(device,false);
                        freshAirController.setFrAirValStat(device,true);
                    }

                }
            });
            //出风口目标温度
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
                //冷冻水进水阀
                // Per-device catch, so a bad reading on one device does not stop the others.
                try {
                    String strTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTemp").get().getValue());
                    BigDecimal current = new BigDecimal(strTemp);
                    String targetTemp = String.valueOf(device.getPropertyMetadataWithId("suAirTarTempAlone").get().getValue());
                    BigDecimal target = new BigDecimal(targetTemp);
                    // execute takes the target first and the current value second. getAlgo bounds
                    // the output to 0 to 100, and intValue truncates it, so 42.9 is sent as a
                    // water valve rate of 42.
                    int value = getAlgo(getCurrentModeType().getMain(), device.getDeviceId()).execute(target.floatValue(), current.floatValue()).intValue();
                    freshAirController.setWwwSetRate(device,value);
                } catch (Exception e) {
                    XLog.e("freshAirCoPolicy process wwwSetRate exception->", e);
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
                // tempHumiSensor, and sit in an area listed in the unit's rolePath. A unit without
                // rolePath matches none of them and returns at count 0.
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
                            // min and max start at 0, take the first reading, and then follow any
                            // lower and higher readings.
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
                if(count == 0){
                    return;
                }
                // The setpoint defaults to 50. It is replaced by suAirHumi from the unit's setting
                // map when that map exists and holds the key.
                AtomicDouble humiditySetpoint = new AtomicDouble(50);
                if (device.getDeviceExpand("setting").isPresent()) {
                    Map<String, Object> map = ((Map<String, Object>) device.getDeviceExpand("setting").get());
                    humiditySetpoint.set(new BigDecimal(String.valueOf(map.getOrDefault("suAirHumi", humiditySetpoint.get()))).floatValue());
                }
                // The mean is rounded half-up to one decimal. With five or more readings, the
                // highest and lowest are dropped: 40, 45, 50, 55 and 60 give (250 - 60 - 40) / 3 =
                // 50.0. With four or fewer readings, the plain mean is used.
                float avgHumidity = new BigDecimal(sum).divide(new BigDecimal(count), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                if (count >= 5) {
                    count -= 2;
                    avgHumidity = new BigDecimal(sum - max - min).divide(new BigDecimal(count), 1, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP).floatValue();
                }
                // Band of 5 above the setpoint. With a setpoint of 50, an average under 50 turns
                // setSuAirDhSwitch off, an average over 55 turns it on, and 50 to 55 keeps the
                // last state.
                if (avgHumidity < humiditySetpoint.get()) {
                    freshAirController.setSuAirDhSwitch(device,false);
                }
                if (avgHumidity > humiditySetpoint.get() + 5) {
                    freshAirController.setSuAirDhSwitch(device,true);
                }
            });
        } catch (Exception e) {
            XLog.e("freshAirCoPolicy process exception->", e);
        }
        // Returns true whether or not an exception was caught. An exception caught by the outer
        // handler skips the rest of this call's passes.
        return true;
    }

    /**
     * Returns the unit's PID. A fresh one, bounded to 0 to 100 and tagged with the condition,
     * replaces it when none exists or when its condition differs from the current mode main, which
     * drops the earlier PID state after a mode change.
     */
    private PIDAlgo getAlgo(String condition, String key) {
        PIDAlgo algo = this.algos.get(key);
        if (algo != null && !algo.getCondition().equals(getCurrentModeType().getMain())) {
            algo = null;
        }
        if (algo == null) {
            // The monitor is the PIDAlgo class object, the same one that FreshAirHePolicy's
            // getAlgo synchronizes on.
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
