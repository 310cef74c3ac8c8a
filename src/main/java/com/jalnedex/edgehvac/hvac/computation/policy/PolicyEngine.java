/*
 * Runs one pass of the control policies. For each PolicyType in declaration order, it builds a
 * PolicyMode and offers it to each policy in list order, calling process wherever matches accepts.
 * The three policies are created once with the engine, so any state they keep carries over between
 * run calls on the same engine.
 */
package com.jalnedex.edgehvac.hvac.computation.policy;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.hvac.computation.policy.action.EnergyPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirCoPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirHePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.Policy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps one instance of each policy (they hold state between runs) and runs every policy that
 * matches each policy mode.
 */
public class PolicyEngine {

    private final List<Policy> policies = Arrays.asList(new EnergyPolicy(), new FreshAirCoPolicy(), new FreshAirHePolicy());

    public void run() {
        for (PolicyType type : PolicyType.values()) {
            PolicyMode mode = PolicyMode.of(type);
            for (Policy policy : policies) {
                // The try wraps each policy and type separately, so an exception is logged and the
                // remaining policies and types still run. The Boolean returned by process is not
                // used.
                try {
                    if (policy.matches(mode)) {
                        policy.process(mode);
                    }
                } catch (Exception e) {
                    XLog.e("policy " + policy.getClass().getSimpleName() + " failure, exception->", e);
                }
            }
        }
    }
}
