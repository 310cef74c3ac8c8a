/*
 * Wraps the PolicyType handed to each policy; the engine builds one per type on every pass.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Input of a policy run.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyMode {

    private PolicyType type;

    public static PolicyMode of(PolicyType type) {
        return new PolicyMode(type);
    }
}
