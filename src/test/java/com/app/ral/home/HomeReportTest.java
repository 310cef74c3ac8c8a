/*
 * Checks two routes into HomeFragment's detail pages under Robolectric. The first opens an edge
 * whose productInfo.json lists no airQualitySensor and shows that a property report posted on the
 * event bus still reaches the first page's rows. The second shows that a supplies change signalled
 * from a worker thread reaches the supplies list only once the main looper runs.
 */
package com.app.ral.home;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.QuickFragmentPageAdapter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.others.OthersType;
import com.jalnedex.edgehvac.hvac.common.HVACError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HomeReportTest {

    @Test
    public void reportsReachTheDetailPagesWithoutAnAirQualitySensor() throws Exception {
        // The change is applied to the installed productInfo.json before the runtime opens, so the
        // edge starts without any airQualitySensor entry.
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen(root -> {
            ArrayNode other = (ArrayNode) root.get("other");
            // Walks backwards so that removing an entry does not shift the indices still to be
            // checked.
            for (int i = other.size() - 1; i >= 0; i--) {
                if (other.get(i).at("/model/expands/deviceType").asText().equals("airQualitySensor")) {
                    other.remove(i);
                }
            }
        }));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = home.getView(R.id.viewPager_more);
        // The status_lv rows on page 0 show property values.
        ListView rows = ((QuickFragmentPageAdapter<?>) pager.getAdapter()).getItem(0).requireView().findViewById(R.id.status_lv);

        // A report for device 1001 carrying suTemp 9.5.
        EventBusUtil.post(ReportPropertyMessage.of("r1", "1001", Collections.singletonMap("suTemp", 9.5f)));
        // The report is handled asynchronously, so the test polls while running the main looper,
        // until some row's value text starts with 9.5; waitFor fails after 20 s.
        waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (((TextView) rows.getChildAt(i).findViewById(R.id.property_value_tv)).getText().toString().startsWith("9.5")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void suppliesListChangesOnlyOnTheMainThread() throws Exception {
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        QuickFragmentPageAdapter<?> pages = (QuickFragmentPageAdapter<?>) ((ViewPager) home.getView(R.id.viewPager_more)).getAdapter();
        // The supplies page is the pager's last page.
        SuppliesDetailFragment supplies = (SuppliesDetailFragment) pages.getItem(pages.getCount() - 1);
        RecyclerView.Adapter<?> adapter = ((RecyclerView) supplies.requireView().findViewById(R.id.supplies_rv)).getAdapter();
        // Both supplies come from the installed config.
        assertEquals(2, adapter.getItemCount());

        // The second supply is removed straight from LocalControl's list, so only the adapter
        // still holds it.
        LocalControl.getInstance().getSupplies().remove(1);
        // The DELETESUPPLIES handler runs on another thread, and join makes sure it has returned
        // before the checks.
        Thread bus = new Thread(() -> supplies.onMessageEvent(OthersType.DELETESUPPLIES));
        bus.start();
        bus.join();
        // After the handler returns, the adapter still reports 2, so the handler must have queued
        // its list change on the main looper instead of applying it.
        assertEquals(2, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued main-thread work applies the removal.
        assertEquals(1, adapter.getItemCount());
    }
}
