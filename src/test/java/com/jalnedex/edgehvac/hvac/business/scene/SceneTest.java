/*
 * Checks scene files. After open, each device gets a JSON file under Scene.getScenePath(), named
 * by its id, whose entries are keyed scene-mode, such as default-refrigeration. A device property
 * event posted on the bus, while the system is on in refrigeration, rewrites that entry's params
 * in the file. The second test calls process on AutoScene and LeaveHomeScene directly with a JSON
 * string and checks which entry each returns for a mode.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import static com.jalnedex.edgehvac.EdgeFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.ral.utils.LocalControl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.EdgeFixture;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /** A scene entry's params in the device's scene file; empty while the file is being written. */
    private static Map<String, Object> params(String deviceId, String key) {
        // Only IOException is caught; a key missing from sceneContent ends in a
        // NullPointerException instead.
        try {
            SceneData data = new ObjectMapper().readValue(new File(Scene.getScenePath() + deviceId), SceneData.class);
            return data.getSceneContent().get(key).getParams();
        } catch (IOException e) {
            return Collections.emptyMap();
        }
    }

    @Test
    public void baseScenesAreWrittenAndAParamUpdateLandsInTheFile() throws Exception {
        assertEquals(HVACError.NONE.code, EdgeFixture.installAndOpen());
        // The number is compared with Integer 26, so it matches only if the file holds an integer
        // and not 26.0.
        assertEquals(26, params("2001", "default-refrigeration").get("suAirTarTempAlone"));
        assertEquals(20, params("2001", "default-heating").get("suAirTarTempAlone"));
        assertEquals("lowWind", params("2001", "default-ventilate").get("suAirSetFanSp"));

        // Waits for the first state message so the switch-on in refrigeration is applied before
        // the property event is posted.
        CompletableFuture<SystemStateMessage> on = new CompletableFuture<>();
        Object listener = new Object() {
            @Subscribe
            public void onState(SystemStateMessage message) {
                on.complete(message);
            }
        };
        EventBusUtil.register(listener);
        LocalControl.getInstance().changeMode(true, ModeType.REFRIGERATION.toStr());
        on.get(10, TimeUnit.SECONDS);
        EventBusUtil.unregister(listener);

        // The event is a plain map holding the deviceId and the reported property values, posted
        // on the same bus.
        HashMap<String, Object> event = new HashMap<>();
        event.put("deviceId", "2001");
        event.put("suAirTarTempAlone", 24);
        // enum properties report the element value; the scene keeps the key
        event.put("suAirSetFanSp", "3");
        EventBusUtil.post(event);
        // Waits on the temperature; once it lands, the fan speed from the same event is expected
        // in the file too.
        waitFor(() -> Integer.valueOf(24).equals(params("2001", "default-refrigeration").get("suAirTarTempAlone")));
        // Element value "3" is stored under its key highWind.
        assertEquals("highWind", params("2001", "default-refrigeration").get("suAirSetFanSp"));
    }

    @Test
    public void processNeedsTheModeEntryAndLeaveHomeDerivesFromDefault() {
        String json = "{\"sceneContent\":{\"default-heating\":{\"params\":{\"suAirSetFanSp\":\"highWind\",\"suAirTarTempAlone\":20}}}}";
        // The JSON has no default-refrigeration entry, so both scenes return null for
        // refrigeration.
        assertNull(new AutoScene(ModeType.REFRIGERATION).process(null, json));
        assertNull(new LeaveHomeScene(ModeType.REFRIGERATION).process(null, json));
        // process returns Object, hence the cast to SceneData.
        SceneData auto = (SceneData) new AutoScene(ModeType.HEATING).process(null, json);
        assertEquals("highWind", auto.getSceneContent().get("default-heating").getParams().get("suAirSetFanSp"));
        SceneData leave = (SceneData) new LeaveHomeScene(ModeType.HEATING).process(null, json);
        // Leave-home builds a leaveHome-heating entry from default-heating, carrying over
        // temperature 20 and replacing the fan speed with lowWind.
        Map<String, Object> params = leave.getSceneContent().get("leaveHome-heating").getParams();
        assertEquals("lowWind", params.get("suAirSetFanSp"));
        assertEquals(20, params.get("suAirTarTempAlone"));
    }
}
