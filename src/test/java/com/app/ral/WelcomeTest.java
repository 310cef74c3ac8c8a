package com.app.ral;

import static org.junit.Assert.assertNotNull;

import com.app.ral.views.SpeechRadarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Before
    public void storage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void launchesWithItsViews() {
        try (ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup()) {
            Welcome welcome = controller.get();
            assertNotNull(welcome.<TextView>findViewById(R.id.title_tv));
            assertNotNull(welcome.<TextView>findViewById(R.id.detail_tv));
            assertNotNull(welcome.<SpeechRadarView>findViewById(R.id.speechRadarView));
        }
    }
}
