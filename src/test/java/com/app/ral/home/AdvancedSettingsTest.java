/*
 * Tests the advanced-settings panel of the home detail pages end to end. The first test starts
 * DeviceStandIn, Broker and AppServerStandIn once, points the app's API base URL at the server,
 * and runs Welcome to obtain the MainActivity intent. It then waits for devices 1001 and 1002 to
 * come online. Every test builds a fresh MainActivity from that intent. A bus listener collects
 * each WritePropertyCommand, so tests check both what the panel posted and, through the device
 * registers, what reached the device.
 */
package com.app.ral.home;

import static com.jalnedex.edgehvac.EdgeFixture.await;
import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.util.AppData;
import com.app.devlib.util.ExternalStorageHelper;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.Welcome;
import com.app.ral.home.adapter.WriteStatusAdapter;
import com.app.ral.room.smarthome.SmartHomeEnumAdapter;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.QuickFragmentPageAdapter;
import com.google.common.eventbus.Subscribe;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnedex.edgehvac.EdgeFixture;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.CommonMetadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppServerStandIn;
import standin.Broker;
import standin.DeviceStandIn;

/** The advanced-settings panel of the detail pages, on the app as Welcome starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1200dp-land-mdpi")
public class AdvancedSettingsTest {

    /**
     * Static, so the servers and the start intent survive across test instances; JUnit 4 creates a
     * new instance for each test.
     */
    private static DeviceStandIn devices;
    private static Broker broker;
    private static AppServerStandIn server;
    private static Intent main;
    /**
     * CopyOnWriteArrayList lets a test stream the list while the listener may still be appending,
     * without a ConcurrentModificationException.
     */
    private final List<WritePropertyCommand> commands = new CopyOnWriteArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void on(WritePropertyCommand command) {
            commands.add(command);
        }
    };
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        // Runs before every test and reinstalls the configuration each time; main doubles as the
        // flag for the one-time start-up below.
        EdgeFixture.installConfig();
        if (main == null) {
            devices = DeviceStandIn.start();
            broker = Broker.start();
            server = AppServerStandIn.start(0);
            // Stores the server's base URL under apiBaseUrl before Welcome runs, so it is in place
            // when the app starts.
            new ExternalStorageHelper(RuntimeEnvironment.getApplication()).saveKeyValue("apiBaseUrl", server.getBaseUrl());
            ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
            main = await(() -> shadowOf(welcome.get()).getNextStartedActivity());
            // Welcome is torn down once it has handed over the intent; only the intent is kept.
            welcome.pause().stop().destroy();
            // Both devices must be online before rows can reach them: 1001 backs page 0, and 1002
            // backs the hot-water timer on page 3.
            waitFor(() -> LocalControl.getInstance().isOnline("1001") && LocalControl.getInstance().isOnline("1002"));
        }
        EventBusUtil.register(listener);
        // The listener is registered before setup so that commands posted while the screen starts
        // are captured too.
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @After
    public void close() {
        EventBusUtil.unregister(listener);
        // Destroys the activity after each test; the recreate test relies on destroyed views
        // ending their hourly tasks.
        controller.pause().stop().destroy();
    }

    @AfterClass
    public static void stopStandIns() {
        server.stop();
        broker.stop();
        devices.stop();
    }

    @Test
    public void panelListsOneRowPerWritablePropertyPlusTheLinkRow() {
        // The expected titles are device 1001's writable property names in order, followed by the
        // fixed link-settings row.
        List<String> expected = new ArrayList<>();
        LocalControl.getInstance().getWritePropertiesData("1001").forEach(p -> expected.add(p.name));
        expected.add("系统联动设置");
        ListView rows = panel(0);
        List<String> titles = new ArrayList<>();
        // Only children that have a title view are compared.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString().trim());
            }
        }
        assertEquals(expected, titles);
    }

    @Test
    public void switchEnumAndNumberEachReachTheDevice() throws Exception {
        ListView rows = panel(0);
        PropertyMetadata power = item(rows, "开关机设置");
        // Reads the current value first so the test works from either state. A click must send the
        // negation, and register 0 of unit 1 must end at 0 if the power was on, else at 1.
        boolean on = Boolean.TRUE.equals(power.getValue());
        row(rows, "开关机设置").performClick();
        assertEquals(!on, sent("1001", power.getId()).getSValue());
        waitFor(() -> devices.getRegister(1, 0) == (on ? 0 : 1));

        PropertyMetadata mode = item(rows, "模式设置");
        row(rows, "模式设置").performClick();
        ListView choices = latestDialog().findViewById(R.id.list);
        // Skips choices whose value equals the current mode, so the pick is the first different
        // one; if index 0 holds the current mode, pick becomes 1.
        int pick = 0;
        while (((SmartHomeEnumAdapter.EnumDataMode) choices.getChildAt(pick).getTag()).value.equals(mode.getValue())) {
            pick++;
        }
        String value = ((SmartHomeEnumAdapter.EnumDataMode) choices.getChildAt(pick).getTag()).value;
        choices.performItemClick(choices.getChildAt(pick), pick, pick);
        assertEquals(value, sent("1001", "mode").getSValue());
        // The chosen value is a numeric string, and its integer must appear in register 1 of unit
        // 1.
        waitFor(() -> devices.getRegister(1, 1) == Integer.parseInt(value));

        PropertyMetadata target = item(rows, "出水温度设置");
        // 8.5 is sent as a float, and the register at the property's registerAddress must read 85,
        // that is 8.5 times ten.
        edit(row(rows, "出水温度设置"), "8.5");
        assertEquals(8.5f, sent("1001", target.getId()).getSValue());
        int address = ((Number) target.getExpands().get("registerAddress")).intValue();
        waitFor(() -> devices.getRegister(1, address) == 85);
    }

    @Test
    public void numberThatDoesNotParseShowsTheToastAndSendsNothing() throws Exception {
        // "8,5x" does not parse, so the editor must show the input-error toast instead of posting
        // a command.
        edit(row(panel(0), "出水温度设置"), "8,5x");
        assertEquals("输入参数不符合要求，请仔细检查", ShadowToast.getTextOfLatestToast());
        // The sleep gives any wrongly posted command time to arrive before the test checks that
        // none was collected.
        Thread.sleep(500);
        assertTrue(commands.isEmpty());
    }

    @Test
    public void structFieldGoesThroughTheAppServerAndTheCloudToTheDevice() throws Exception {
        // Confirms the app configuration loaded at start-up before the test relies on the
        // server-backed flow.
        assertEquals("HVAC Panel", AppData.appConf.get("appName"));
        PropertyMetadata timer = LocalControl.getInstance().getProperty("1002", "hwTimer");
        // The timer value comes from device 1002 after start-up, so the grid is read only once the
        // value is set.
        waitFor(() -> timer.getValue() != null);
        GridView fields = row(panel(3), "热水定时").findViewById(R.id.gridView);
        // The first grid cell shows the start hour, 6, before editing.
        assertEquals("6", ((TextView) fields.getChildAt(0).findViewById(R.id.grid_content_tv)).getText().toString());
        fields.performItemClick(fields.getChildAt(0), 0, 0);
        Dialog editor = latestDialog();
        ((EditText) editor.findViewById(R.id.dialog_edit)).setText("7");
        editor.findViewById(R.id.right_btn).performClick();
        // The struct is posted as one JSON object: the edited startHour is 7, and the untouched
        // endHour stays 8.
        JsonObject written = JsonParser.parseString(String.valueOf(sent("1002", "hwTimer").getSValue())).getAsJsonObject();
        assertEquals(7, written.get("startHour").getAsInt());
        assertEquals(8, written.get("endHour").getAsInt());
        // The success toast, and registers 3 and 4 of unit 2 reading 7 and 8, show the write went
        // through the server and cloud path rather than only onto the bus.
        waitFor(() -> "更新状态成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> devices.getRegister(2, 3) == 7 && devices.getRegister(2, 4) == 8);
    }

    @Test
    public void rowsBindEveryTypeAndARecycledRowDropsItsEarlierListener() throws Exception {
        // An array-typed property built straight from JSON must show its list value as the text
        // [1, 0] through a standalone adapter.
        PropertyMetadata bits = CommonMetadata.of(new ObjectMapper().readTree("{\"id\":\"bits\",\"accessMode\":\"rw\",\"dataType\":{\"type\":\"array\"}}"));
        bits.setValue(Arrays.asList("1", "0"));
        View bitsRow = adapter(bits).getView(0, null, new ListView(controller.get()));
        assertEquals("[1, 0]", ((TextView) bitsRow.findViewById(R.id.content)).getText().toString());

        // the power switch's row, rebound to a read-only switch, no longer writes the power switch
        ListView rows = panel(0);
        View row = row(rows, "开关机设置");
        PropertyMetadata status = CommonMetadata.of(new ObjectMapper().readTree("{\"id\":\"runStatus\",\"dataType\":{\"type\":\"boolean\"}}"));
        status.setValue(true);
        // Passing the existing row as convertView makes the adapter reuse that view, which is the
        // recycling case under test.
        adapter(status).getView(0, row, rows);
        row.performClick();
        Thread.sleep(500);
        assertTrue(commands.isEmpty());
    }

    @Test
    public void screenRecreatedWithThePanelOpenComesBackWithOneHourlyTask() throws Exception {
        panel(0);
        // Recreates the activity with the panel open; the pager must again hold six detail pages.
        controller.recreate();
        HomeFragment home = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(6, ((ViewPager) home.getView(R.id.viewPager_more)).getAdapter().getCount());
        // the hourly task of a destroyed view ends
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getMethodName().startsWith("lambda$startGlobalTask"))).count() == 1);
    }

    /**
     * An adapter over a single property, bound to device 1001 like the panel rows.
     */
    private WriteStatusAdapter adapter(PropertyMetadata property) {
        WriteStatusAdapter adapter = new WriteStatusAdapter(controller.get(), R.id.text, Collections.singletonList(property));
        adapter.setDeviceId("1001");
        return adapter;
    }

    /** Opens the advanced-settings panel of detail page i and returns its list. */
    private ListView panel(int page) {
        // Takes the detail fragment from the pager adapter by index; clicking its status icon
        // opens the panel as a dialog fragment tagged writeStatusDetailDialog.
        HomeFragment home = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = home.getView(R.id.viewPager_more);
        Fragment detail = ((QuickFragmentPageAdapter<?>) pager.getAdapter()).getItem(page);
        detail.requireView().findViewById(R.id.status_iv).performClick();
        // Idling the main looper runs the pending fragment transaction, so the dialog exists
        // before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag("writeStatusDetailDialog");
        return dialog.requireDialog().findViewById(R.id.listView);
    }

    private static View row(ListView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().trim().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        // A missing title fails the test and names the title.
        throw new AssertionError("no row " + title);
    }

    private static PropertyMetadata item(ListView rows, String title) {
        // Uses the row's child index as the adapter position, which holds only while the list
        // shows from its first item.
        return (PropertyMetadata) rows.getAdapter().getItem(rows.indexOfChild(row(rows, title)));
    }

    /**
     * Clicking a row opens its edit dialog; the text is typed in and confirmed with the right
     * button.
     */
    private static void edit(View row, String text) {
        row.performClick();
        Dialog editor = latestDialog();
        ((EditText) editor.findViewById(R.id.dialog_edit)).setText(text);
        editor.findViewById(R.id.right_btn).performClick();
    }

    private static Dialog latestDialog() {
        // Idles first so a dialog shown by the last click is created before the latest one is
        // taken.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The property of the first write command posted for the device and property. */
    private PropertyMetadata sent(String deviceId, String propertyId) throws InterruptedException {
        // Finds the first collected command for the device that carries the property and returns
        // that property; the lambda yields null until such a command arrives.
        return await(() -> commands.stream().filter(c -> c.getDeviceId().equals(deviceId))
                .flatMap(c -> c.getProperties().stream()).filter(p -> p.getId().equals(propertyId))
                .findFirst().orElse(null));
    }
}
