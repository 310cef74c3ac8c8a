package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.app.ral.utils.LocalControl;
import com.app.ral.views.SpeechRadarView;
import com.jalnedex.edgehvac.EdgeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.Supplier;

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
        assertEquals("初始化失败", await(() -> "初始化失败".equals(detail.getText().toString()) ? "初始化失败" : null));
    }

    @Test
    public void withConfigurationOpensTheHomeScreen() throws Exception {
        EdgeFixture.installConfig();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent home = await(() -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        for (int i = 0; i < 300 && result == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
        }
        assertNotNull(result);
        return result;
    }
}
