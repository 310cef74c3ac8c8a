package com.app.ral;

import static com.jalnedex.edgehvac.EdgeFixture.await;
import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.app.ral.utils.LocalControl;
import com.app.ral.views.SpeechRadarView;
import com.jalnedex.edgehvac.EdgeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void withoutConfigurationShowsInitFailure() throws Exception {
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
        Intent home = await(() -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }
}
