/*
 * Base of the control policies: a subclass decides in matches whether a PolicyMode applies and
 * does its work in process. The static helpers read the current mode, the product service and the
 * controllers from the event bus on every call. A subclass therefore sees whatever the bus holds
 * at that moment rather than a copy taken earlier.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.model.ProductService;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;

/**
 * A control policy: process runs only when matches accepts the input. Instances keep state
 * between runs, so the engine reuses them.
 */
public abstract class Policy {

    public abstract boolean matches(PolicyMode input);

    /**
     * PolicyEngine calls this only after matches returned true for the same input.
     */
    public abstract Boolean process(PolicyMode input);

    protected static ModeType getCurrentModeType() {
        return ReallinksEventBus.getCurrentModeType();
    }

    protected static ProductService getProductService() {
        return ReallinksEventBus.getProductService();
    }

    protected static FreshAirController getFreshAirController() {
        return ReallinksEventBus.freshAirController;
    }

    protected static HMIController getHMIController() {
        return ReallinksEventBus.hmiController;
    }

    protected static EnergyController getEnergyController() {
        return ReallinksEventBus.energyController;
    }
}
