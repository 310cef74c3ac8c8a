package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

/**
 * Leave home: the default setpoints at low fan speed, until the user changes them.
 */
public class LeaveHomeScene extends Scene {

    public LeaveHomeScene(ModeType mode) {
        super(SceneType.LEAVE_HOME, mode);
    }

    @Override
    protected SceneData.Scene derive(SceneData.Scene base) {
        SceneData.Scene scene = new SceneData.Scene();
        scene.getParams().putAll(base.getParams());
        scene.getParams().put("suAirSetFanSp", "lowWind");
        return scene;
    }
}
