/*
 * Exercises MainActivity's home screen against the running edge and the DeviceStandIn devices, on
 * a large landscape configuration. The devices and the edge start once, on the first test, and
 * stay up until stopDevices. Each test then reinstalls the config, builds a fresh activity and
 * destroys it afterwards. HourRunner adds the Hour interceptor so that a one-hour Thread.sleep in
 * the instrumented HomeFragment blocks on a Semaphore kept in the system properties, and a test
 * releases a permit to let one hourly pass run. Helpers read the texts of list children, fetch
 * pager pages and drain the main looper.
 */
package com.app.ral.home;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.models.ChartBean;
import com.app.devlib.models.HistoryBean;
import com.app.devlib.models.TempTendBean;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.utils.LocalControl;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.QuickFragmentPageAdapter;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

import standin.DeviceStandIn;

/** The home screen as MainActivity opens it on the running edge and the stand-in devices. */
@RunWith(HomeScreenTest.HourRunner.class)
@Config(qualifiers = "w1920dp-h1200dp-land-mdpi", instrumentedPackages = "com.app.ral.home.HomeFragment")
public class HomeScreenTest {

    /**
     * Static, so every test in the class shares the started devices and the opened edge; null
     * means they have not started yet.
     */
    private static DeviceStandIn devices;
    private ActivityController<MainActivity> controller;
    private HomeFragment home;

    @Before
    public void open() throws Exception {
        // Runs on the first test only: the edge is opened, then the test waits until device 5001
        // has a tvocCon value and 1002 is online, so screens built later show live data.
        if (devices == null) {
            devices = DeviceStandIn.start();
            assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
            waitFor(() -> LocalControl.getInstance().getProperty("5001", "tvocCon").getValue() != null
                    && LocalControl.getInstance().isOnline("1002"));
        }
        // Recopies the product files before every test, so each test starts from the files in
        // config/.
        EdgeFixture.installConfig();
        // A new Semaphore with no permits for each test. The hourly sleep reads the property when
        // it starts waiting, so a thread already blocked in an earlier test keeps waiting on the
        // old one.
        System.getProperties().put(HourRunner.HOUR, new Semaphore(0));
        // setup() takes the activity through create, start, resume and visible, so the home
        // fragment's views exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void close() {
        // Takes the activity through the rest of its lifecycle, so its fragments are gone before
        // the next test builds another activity.
        controller.pause().stop().destroy();
    }

    @AfterClass
    public static void stopDevices() {
        // devices was set by the first test's open().
        devices.stop();
    }

    @Test
    public void showsModeTilesScenesScheduleAndAirQuality() {
        // The four mode tiles in display order, read from their modetitle_tv texts.
        assertEquals(Arrays.asList("制冷", "制热", "除湿", "通风"), texts(home.getView(R.id.mode_listview), R.id.modetitle_tv));
        for (int id : new int[]{R.id.intelligent_img, R.id.leave_home_img, R.id.time_img, R.id.runtime_vi}) {
            assertTrue(home.getView(id).isShown());
        }
        RecyclerView air = home.getView(R.id.airinfo_listview);
        // Titles and values line up by position; the values are the sensor data already on the
        // edge, as the screen formats them.
        assertEquals(Arrays.asList("温度", "湿度", "PM2.5", "CO₂", "TVOC等级", "TVOC浓度"), texts(air, R.id.airquality_title_tv));
        assertEquals(Arrays.asList("26.2", "45", "35", "650", "1", "0.12"), texts(air, R.id.airquality_tv));
    }

    @Test
    public void modeTileStagesItsModeAndTheLitTileAsksThenSwitchesOff() throws Exception {
        RecyclerView modes = home.getView(R.id.mode_listview);
        // Child 1 is the second tile; clicking it stages switch on and heating in newSysData.
        modes.getChildAt(1).findViewById(R.id.list_item).performClick();
        assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
        assertEquals(ModeType.HEATING, ReallinksEventBus.newSysData.getMode());
        // Lets the main looper refresh the tiles, so only tile 1 reads ON.
        idle();
        assertEquals(Arrays.asList("OFF", "ON", "OFF", "OFF"), texts(modes, R.id.modestatus_tv));

        // A second click on the lit tile opens a ConfirmDialog instead of switching off at once.
        modes.getChildAt(1).findViewById(R.id.list_item).performClick();
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认关闭系统吗？", ((TextView) confirm.findViewById(R.id.dialog_content_tv)).getText().toString());
        // Until the dialog is confirmed, the staged switch stays on.
        assertTrue(ReallinksEventBus.newSysData.getSystemSwitch());
        // right_btn confirms, which stages the switch off.
        confirm.findViewById(R.id.right_btn).performClick();
        assertFalse(ReallinksEventBus.newSysData.getSystemSwitch());
        // the state message of the switch-on may still arrive first; the switch-off one follows
        waitFor(() -> texts(modes, R.id.modestatus_tv).equals(Arrays.asList("OFF", "OFF", "OFF", "OFF")));
    }

    @Test
    public void eachDetailPageShowsItsRowsAndAChart() {
        ViewPager pager = home.getView(R.id.viewPager_more);
        // Expected title and number of line series for the first four pages, which use a
        // LineChart.
        String[] titles = {"空气源热泵", "新风机", "换热机组", "热水机"};
        int[] series = {2, 2, 2, 1};
        // Six pages: five device pages, each with a status list and a chart, then the supplies
        // page.
        assertEquals(6, pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            View page = page(pager, i);
            ListView rows = page.findViewById(R.id.status_lv);
            assertTrue(rows.getAdapter().getCount() > 1);
            // Each adapter row must have been laid out as a child, which needs the tall screen set
            // in @Config.
            assertEquals(rows.getAdapter().getCount(), rows.getChildCount());
            assertFalse(((TextView) rows.getChildAt(0).findViewById(R.id.property_value_tv)).getText().toString().isEmpty());
            if (i < 4) {
                assertEquals(titles[i], ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
                assertEquals(series[i], ((LineChart) page.findViewById(R.id.chart)).getData().getDataSetCount());
            } else {
                assertTrue(page.findViewById(R.id.chart) instanceof BarChart);
            }
        }
        RecyclerView supplies = page(pager, 5).findViewById(R.id.supplies_rv);
        assertEquals(Arrays.asList("新风初效滤网", "新风高效滤网"), texts(supplies, R.id.title_tv));
    }

    @Test
    public void detailPagesMadeAgainShowEachRowOnceAndAnEmptyHistoryHasNoLabels() {
        // With deviceData cleared, the charts have no history to label.
        LocalControl.getInstance().getHistoryBean().deviceData.clear();
        ViewPager pager = home.getView(R.id.viewPager_more);
        FragmentManager pages = home.getChildFragmentManager();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment page = ((QuickFragmentPageAdapter<?>) pager.getAdapter()).getItem(i);
            int rows = rows(page.requireView());
            // Detach and attach rebuild the page's view; the count must match the earlier one, so
            // a rebuild must not append the rows a second time.
            pages.beginTransaction().detach(page).commitNow();
            pages.beginTransaction().attach(page).commitNow();
            assertEquals(rows, rows(page.requireView()));
            if (i < 4) {
                // An empty history leaves the x-axis formatter nothing to name, so position 0
                // formats as an empty string.
                assertEquals("", ((LineChart) page.requireView().findViewById(R.id.chart)).getXAxis().getValueFormatter().getFormattedValue(0));
            }
        }
    }

    @Test
    public void stateMessageWithoutASwitchKeepsTheSwitchTheScreenHas() {
        ModeAdapter modes = (ModeAdapter) ((RecyclerView) home.getView(R.id.mode_listview)).getAdapter();
        // Sets switch on and the heating mode.
        home.onMessageEvent(SystemStateMessage.of(true, "heating", null, null));
        // This message has a null switch and a new mode; the selected tile must move to the index
        // of refrigeration in MODE_KEYS.
        home.onMessageEvent(SystemStateMessage.of(null, "refrigeration", null, null));
        assertEquals(RalConstData.MODE_KEYS.indexOf("refrigeration"), modes.getSelectModeIndex());
    }

    private static int rows(View page) {
        ListView list = page.findViewById(R.id.status_lv);
        // Status pages count their ListView rows; the supplies page has no status_lv, so its
        // RecyclerView items are counted instead.
        return list != null ? list.getAdapter().getCount()
                : ((RecyclerView) page.findViewById(R.id.supplies_rv)).getAdapter().getItemCount();
    }

    @Test
    public void runtimeDialogSavesStartAndEndIntoTheSchedule() {
        // The asserts read this same schedule object after the clicks, so the dialog must write
        // into it rather than replace it.
        RLProductInfo.Edge.RunTime schedule = ReallinksEventBus.getProductInfo().getEdge().getRuntime();
        // Each click on runtime_vi toggles the schedule's enable flag.
        home.getView(R.id.runtime_vi).performClick();
        assertTrue(schedule.getEnable());
        home.getView(R.id.runtime_vi).performClick();
        assertFalse(schedule.getEnable());

        // time_img opens the RuntimeDialog.
        home.getView(R.id.time_img).performClick();
        RuntimeDialog dialog = (RuntimeDialog) ShadowDialog.getLatestDialog();
        pick(dialog, R.id.start_tv, "07", "30");
        pick(dialog, R.id.end_tv, "22", "15");
        // Once both times are picked, right_tv saves them into the schedule's first entry and
        // closes the dialog.
        dialog.findViewById(R.id.right_tv).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("07:30", schedule.getList().get(0).getStart());
        assertEquals("22:15", schedule.getList().get(0).getEnd());
    }

    @Test
    public void hourlyTaskSavesHistoryThatOpenLoadsBack() throws Exception {
        // The file the hourly pass writes the HistoryBean to.
        File file = new File(LocalControl.getInstance().getTempPath() + "historyRecord");
        // Deleted first, so the file appearing shows that this pass wrote it.
        file.delete();
        HistoryBean history = LocalControl.getInstance().getHistoryBean();
        ((Semaphore) System.getProperties().get(HourRunner.HOUR)).release();
        waitFor(file::exists);
        // The file can exist before anything is written to it, so the test also waits for bytes.
        waitFor(() -> file.length() > 0);
        // Runs the posted UI work, so the charts show the new sample.
        idle();
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The saved text must equal Gson's serialisation of the history in memory.
        assertEquals(saved, new Gson().toJson(history));
        // One pass adds one energy sample and one chart item for each of the four devices.
        assertEquals(1, history.energy.datas.size());
        for (String id : new String[]{"1001", "2001", "3001", "1002"}) {
            assertEquals(id, 1, ((ChartBean) history.deviceData.get(id)).itemBeans.size());
        }
        ViewPager pager = home.getView(R.id.viewPager_more);
        // Page 0's two series each hold one point, giving 2 entries; the energy bar chart holds 1.
        assertEquals(2, ((LineChart) page(pager, 0).findViewById(R.id.chart)).getData().getEntryCount());
        assertEquals(1, ((BarChart) page(pager, 4).findViewById(R.id.chart)).getData().getEntryCount());

        TempTendBean sample = history.energy.datas.get(0);
        Object suTemp = ((ChartBean) history.deviceData.get("1001")).itemBeans.get(0).get("suTemp");
        // Both collections are cleared before open(), so matching values afterwards must have been
        // read back from the file.
        history.energy.datas.clear();
        history.deviceData.clear();
        LocalControl.getInstance().open();
        assertEquals(sample.time, history.energy.datas.get(0).time);
        assertEquals(sample.value, history.energy.datas.get(0).value, 1e-6);
        assertEquals(((Number) suTemp).doubleValue(),
                ((Number) ((ChartBean) history.deviceData.get("1001")).itemBeans.get(0).get("suTemp")).doubleValue(), 1e-6);
    }

    /** Picks a time on the wheels opened by the start or end field and confirms it. */
    private static void pick(RuntimeDialog dialog, int field, String hour, String minute) {
        // Clicking the field opens the hour and minute wheels.
        dialog.findViewById(field).performClick();
        cn.forward.androids.views.StringScrollPicker h = dialog.findViewById(R.id.view_hour);
        cn.forward.androids.views.StringScrollPicker m = dialog.findViewById(R.id.view_min);
        // Each wheel is set to the index of the wanted text in its own data list.
        h.setSelectedPosition(h.getData().indexOf(hour));
        m.setSelectedPosition(m.getData().indexOf(minute));
        // right_tv confirms the wheels and writes hour:minute into the field.
        dialog.findViewById(R.id.right_tv).performClick();
        assertEquals(hour + ":" + minute, ((TextView) dialog.findViewById(field)).getText().toString());
    }

    private static View page(ViewPager pager, int i) {
        // requireView fails if the page fragment has no view yet.
        return ((QuickFragmentPageAdapter<?>) pager.getAdapter()).getItem(i).requireView();
    }

    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child must hold a TextView with the given id; only children that have been laid
            // out are read.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric runner whose hour passes on demand: HomeFragment's Thread.sleep of one hour waits
     * for a permit of the Semaphore held in the system property HOUR.
     */
    public static class HourRunner extends RobolectricTestRunner {
        /**
         * Key of the Semaphore in the JVM-wide system properties, which both the tests and the
         * intercepted sleep read.
         */
        static final String HOUR = "test.hour";

        public HourRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        public static void sleep(long millis) throws InterruptedException {
            // 3_600_000 ms is one hour; only a sleep of exactly that length waits for a permit.
            if (millis == 3600_000L) {
                ((Semaphore) System.getProperties().get(HOUR)).acquire();
            } else {
                // A sleep of any other length runs for real.
                Thread.sleep(millis);
            }
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Keeps Robolectric's own interceptors and appends Hour.
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new Hour());
            return interceptors;
        }
    }

    /**
     * Sends calls to Thread.sleep from instrumented code to HourRunner.sleep.
     */
    public static class Hour extends Interceptor {
        public Hour() {
            super(new MethodRef(Thread.class, "sleep"));
        }

        @Override
        public org.robolectric.util.Function<Object, Object> handle(MethodSignature signature) {
            // The first argument is the millisecond count. InterruptedException is wrapped in
            // IllegalStateException because this lambda cannot throw it.
            return (theClass, value, params) -> {
                try {
                    HourRunner.sleep((Long) params[0]);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Thread.sleep returns void, so the result is null.
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Gives Robolectric a handle to HourRunner.sleep with the same type as the intercepted
            // call, so both routes of interception end in the same method.
            return MethodHandles.lookup().findStatic(HourRunner.class, "sleep", type);
        }
    }
}
