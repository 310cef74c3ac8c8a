/*
 * Switches energy devices on or off once per process call, using the mode from getCurrentModeType.
 * Outside refrigeration, every available device has its main switch, other switch and pump rate
 * turned on. In refrigeration, a lock driven by each device's suTemp reading decides whether those
 * three are turned off or on. The lock and its timestamp persist across calls, which gives a
 * low-temperature cutoff with a band from 6 to 7 and a five-minute hold.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

public class EnergyPolicy extends Policy{

    /**
     * One lock serves all devices. A reading below 6 on any device sets it for that device and for
     * every device handled after it, in this call and in later ones.
     */
    AtomicBoolean lock = new AtomicBoolean(false);

    private Long timestamp = null;

    @Override
    public boolean matches(PolicyMode input) {
        if(input.getType().equals(PolicyType.ENERGY) && !getCurrentModeType().getMain().equals(ModeType.VENTILATE.getMain())){
            return true;
        }
        return false;
    }

    @Override
    public Boolean process(PolicyMode input) {
        try {
            getEnergyController().getDevices().values()
                    .forEach(device -> {
                        if (!device.isAvailable(getCurrentModeType().toStr())) {
                            return;
                        }
                        if(!getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            //不在制冷模式下全部打开
                            getEnergyController().setSwitch(device, true);
                            getEnergyController().setOtherSwitch(device, true);
                            getEnergyController().setPumpSetRate(device, true);
                            return;
                        }
                        device.getPropertyMetadataWithId("suTemp").ifPresent((p) -> {
                            if(p.getValue() != null && new BigDecimal(String.valueOf(p.getValue())).floatValue() < 6) {
                                // Example: a reading of 5.5 at t=0 sets the lock and stamps the
                                // time. A reading of 7.5 at t=4 min keeps the lock, because fewer
                                // than 300000 ms have passed. A reading of 7.5 at t=6 min releases
                                // it. Readings from 6 to 7 leave the lock as it is.
                                timestamp = System.currentTimeMillis();
                                lock.set(true);
                            } else if (p.getValue() != null && new BigDecimal(String.valueOf(p.getValue())).floatValue() > 7 && timestamp != null && System.currentTimeMillis() - timestamp > 5 * 60000) {
                                lock.set(false);
                            }
                        });
                        if(lock.get()) {
                            //在小于6度后的5分钟内关闭
                            getEnergyController().setSwitch(device, false);
                            getEnergyController().setOtherSwitch(device, false);
                            getEnergyController().setPumpSetRate(device, false);
                        }else {
                            getEnergyController().setSwitch(device, true);
                            getEnergyController().setOtherSwitch(device, true);
                            getEnergyController().setPumpSetRate(device, true);
                        }

                    });
        }catch (Exception e){
            XLog.e("EnergyPolicy process exception->",e);
        }
        // Returns true whether or not an exception was caught.
        return true;
    }
}
