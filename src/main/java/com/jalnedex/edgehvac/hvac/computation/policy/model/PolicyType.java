package com.jalnedex.edgehvac.hvac.computation.policy.model;

/**
 * Policy kinds: energy hosts, fresh air in refrigeration, fresh air in heating.
 */
public enum PolicyType {
    /**
     * PolicyEngine runs the types in this declaration order.
     */
    ENERGY,
    FRESHAIRCO,
    FRESHAIRHE,
}
