package com.jalnedex.edgehvac.hvac.common.utils;

/**
 * Shared helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Dew point (Magnus, a=17.62, b=243.12) in ℃. Humidity is clamped to 1..100 so the result is
     * always finite; a non-finite humidity gives the temperature, a non-finite temperature 0.
     */
    public static Double getDewpoint(double tempC, double rhPercent) {
        if (!Double.isFinite(tempC) || !Double.isFinite(rhPercent)) {
            return Double.isFinite(tempC) ? tempC : 0d;
        }
        double a = 17.62;
        double b = 243.12;
        double rh = Math.max(1d, Math.min(100d, rhPercent));
        // Example: 25 ℃ at 60 % gives gamma ≈ -0.511 + 1.643 = 1.132, so the dew point is ≈ 16.7
        // ℃.
        double gamma = Math.log(rh / 100d) + a * tempC / (b + tempC);
        double dew = b * gamma / (a - gamma);
        // At tempC = -243.12 the division by b + tempC makes dew NaN, and the temperature is
        // returned instead.
        return Double.isFinite(dew) ? dew : tempC;
    }

    /**
     * Inclusive range test; false when any argument is null.
     */
    public static boolean rangeInDefined(Integer current, Integer min, Integer max) {
        if (current == null || min == null || max == null) {
            return false;
        }
        // When min > max the result is always false.
        return current >= min && current <= max;
    }
}
