/*
 * Checks PIDAlgo with output limits 0 to 100 and the mode's main condition: cooling gives output
 * only when current is above target, heating only when it is below, and results are clamped to min
 * and max.
 */
package com.jalnedex.edgehvac.hvac.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PIDAlgoTest {

    private static PIDAlgo pid(ModeType mode) {
        PIDAlgo algo = new PIDAlgo();
        algo.setMax(100d);
        algo.setMin(0d);
        algo.setCondition(mode.getMain());
        return algo;
    }

    @Test
    public void coolingOpensAsCurrentRisesAboveTargetHeatingAsItFallsBelow() {
        // execute takes target then current: target 26 with current 24 gives 0 when cooling.
        assertEquals(0, pid(ModeType.REFRIGERATION).execute(26, 24).intValue());
        PIDAlgo cooling = pid(ModeType.REFRIGERATION);
        // Both calls use one instance, so the second output also carries the first call's history;
        // current 30 must still give more than 28.
        double first = cooling.execute(26, 28);
        assertTrue(first > 0 && cooling.execute(26, 30) > first);
        assertEquals(0, pid(ModeType.HEATING).execute(20, 22).intValue());
        assertTrue(pid(ModeType.HEATING).execute(20, 18) > 0);
    }

    @Test
    public void outputIsClampedToMinMax() {
        // Current 80 is far above target 26, which drives the output to the cap of 100.
        assertEquals(100, pid(ModeType.REFRIGERATION).execute(26, 80).intValue());
        PIDAlgo algo = pid(ModeType.REFRIGERATION);
        // With a minimum of 10, a case that would give 0 returns 10.
        algo.setMin(10d);
        assertEquals(10, algo.execute(26, 20).intValue());
    }
}
