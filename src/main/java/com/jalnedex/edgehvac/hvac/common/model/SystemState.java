package com.jalnedex.edgehvac.hvac.common.model;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import lombok.Data;

/**
 * System switch, mode, scene and fan speed; used for the applied state and the staged one.
 */
@Data
public class SystemState {

    /**
     * Every field has a default, so two fresh instances are equal under the generated equals.
     */
    private Boolean systemSwitch = false;

    private ModeType mode = ModeType.REFRIGERATION;

    private SceneType sceneType = SceneType.AUTO;

    // lowWind, mediWind, highWind, sHighWind, sLowWind
    private String fanSpeed = "lowWind";
}
