/*
 * Drives the Welcome activity under Robolectric through three start-up cases: no configuration, an
 * installed configuration, and all-files storage access first refused and then granted. Results
 * are read from Welcome's views and from the next activity it starts. The background start-up is
 * awaited with the EdgeFixture helpers.
 */
package com.app.ral;

import static com.jalnedex.edgehvac.EdgeFixture.await;
import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.app.ral.utils.LocalControl;
import com.app.ral.views.SpeechRadarView;
import com.jalnedex.edgehvac.EdgeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void withoutConfigurationShowsInitFailure() throws Exception {
        // Adds an external storage dir without installing the configuration, so start-up has no
        // config and the detail text must turn into the init-failure message. The title shows the
        // edge MAC straight away.
        ShadowEnvironment.addExternalDir("sdcard");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertNotNull(welcome.<SpeechRadarView>findViewById(R.id.speechRadarView));
        TextView title = welcome.findViewById(R.id.title_tv);
        assertEquals(LocalControl.getEdgeMac(), title.getText().toString());
        TextView detail = welcome.findViewById(R.id.detail_tv);
        waitFor(() -> "初始化失败".equals(detail.getText().toString()));
    }

    @Test
    public void withConfigurationOpensTheHomeScreen() throws Exception {
        EdgeFixture.installConfig();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // getNextStartedActivity is null until Welcome has launched another screen, which is why
        // the lookup goes through await.
        Intent home = await(() -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void storageGrantedOnTheSettingsScreenIsUsedOnReturn() throws Exception {
        EdgeFixture.installConfig();
        Application app = RuntimeEnvironment.getApplication();
        // With access refused, setup makes Welcome open the system all-files-access settings
        // screen instead of the home screen.
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(welcome.get()).getNextStartedActivity().getAction());
        // Pause and stop act out leaving for the settings screen. Access is granted while stopped,
        // and restart and resume must pick it up and go on to MainActivity.
        welcome.pause().stop();
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        welcome.restart().resume();
        Intent home = await(() -> shadowOf(welcome.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    private static void allFilesAccess(Application app, int mode) {
        // Sets the manage-external-storage app op for this app's own uid and package, the switch
        // the test flips between refused and allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
