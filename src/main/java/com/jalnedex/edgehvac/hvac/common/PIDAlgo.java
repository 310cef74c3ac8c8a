package com.jalnedex.edgehvac.hvac.common;

import lombok.Data;

/**
 * Positional PID with output limits. The error sign follows the condition (main mode): heating
 * opens on current below target, any other mode on current above target.
 */
@Data
public class PIDAlgo {

    private double kp = 5;

    private double ki = 0.5;

    private double kd = 1;

    private double max = 100;

    private double min = 0;

    private String condition;

    private double integral;

    private Double lastError;

    /**
     * Example with the defaults: heating, setpoint 26, measured 24 gives error 2, integral 1,
     * derivative 0 on the first call, output 11.
     */
    public Double execute(float setpoint, float measured) {
        // A null condition takes the non-heating sign.
        double error = ModeType.HEATING.getMain().equals(condition) ? setpoint - measured : measured - setpoint;
        // Anti-windup: the integral is kept within the output range.
        integral = Math.max(min, Math.min(max, integral + ki * error));
        double derivative = lastError == null ? 0 : error - lastError;
        lastError = error;
        return Math.max(min, Math.min(max, kp * error + integral + kd * derivative));
    }
}
