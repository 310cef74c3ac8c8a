/*
 * Drives HomeFragment's private hourly energy pass by reflection against one opened edge, stepping
 * the totalElec meter of device 5002, and checks the year, month, today and yesterday totals held
 * in the history's EnergyBean. Each pass adds the meter's rise since lastEnergyValue to the open
 * periods. Setting a day, month or year marker to a value unlike the current one makes the next
 * pass roll that period over.
 */
package com.app.ral.home;

import static org.junit.Assert.assertEquals;

import com.app.devlib.models.EnergyBean;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentEnergyTest {

    @Test
    public void hourlySampleCountsOnceAcrossDayMonthAndYearChanges() throws Exception {
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        // meter 5002 reads totalElec with formatScale 0.01: 10000 is 100 kWh
        PropertyMetadata meter = ReallinksEventBus.getDevices().get("5002").getPropertyMetadataWithId("totalElec").get();
        meter.setValue(10000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // runEnergyTask is private, so it is looked up and opened with setAccessible; each invoke
        // below is one hourly pass.
        Method hourlyPass = HomeFragment.class.getDeclaredMethod("runEnergyTask");
        hourlyPass.setAccessible(true);
        EnergyBean energy = LocalControl.getInstance().getHistoryBean().energy;
        // Baseline in kWh: with the meter at 11000, which is 110 kWh, the first pass adds 110 −
        // 100 = 10.
        energy.lastEnergyValue = 100;

        meter.setValue(11000); // first sample of a new install: every period starts at it
        hourlyPass.invoke(home);
        assertTotals(energy, 10, 10, 10, 0);
        meter.setValue(11500);
        hourlyPass.invoke(home);
        assertTotals(energy, 15, 15, 15, 0);
        energy.todayStr = "00"; // a new day
        meter.setValue(12000);
        hourlyPass.invoke(home);
        // Day rollover: yesterday takes the old today of 15, today restarts with this pass's 5,
        // and month and year grow to 20.
        assertTotals(energy, 20, 20, 5, 15);
        energy.monthStr = "00"; // a new month
        meter.setValue(12500);
        hourlyPass.invoke(home);
        // Month rollover: month restarts at 5, while today (10) and year (25) keep adding and
        // yesterday stays 15.
        assertTotals(energy, 25, 5, 10, 15);
        energy.yearStr = "1999"; // a new year
        meter.setValue(13000);
        hourlyPass.invoke(home);
        // Year rollover: year restarts at 5, month reaches 10 and today 15.
        assertTotals(energy, 5, 10, 15, 15);
        meter.setValue(20000); // a jump over 50 is bad data: only the baseline moves
        hourlyPass.invoke(home);
        assertTotals(energy, 5, 10, 15, 15);
        // 20000 is 200 kWh, a rise of 70 from 130; the totals ignore it, but it becomes the new
        // baseline.
        assertEquals(200, energy.lastEnergyValue, 1e-9);
    }

    /**
     * The tolerance allows for the totals being sums of scaled doubles.
     */
    private static void assertTotals(EnergyBean e, double year, double month, double today, double yesterday) {
        assertEquals(year, e.yearValue, 1e-6);
        assertEquals(month, e.monthValue, 1e-6);
        assertEquals(today, e.todayValue, 1e-6);
        assertEquals(yesterday, e.yesterdayValue, 1e-6);
    }
}
