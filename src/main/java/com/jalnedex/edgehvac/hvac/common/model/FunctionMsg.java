package com.jalnedex.edgehvac.hvac.common.model;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.io.IOException;

import lombok.Data;

/**
 * A cloud system-state function: { "messageId", "systemSwitch", "mode", "fanSpeed", "scene" },
 * each state field optional (names as in SystemStateMessage's content).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionMsg {

    private String messageId;

    private Boolean systemSwitch;

    // ModeType name, e.g. "heating"
    private String mode;

    // lowWind, mediWind, highWind, sHighWind, sLowWind
    private String fanSpeed;

    // SceneType name, "default" or "leaveHome"
    private String scene;

    public static FunctionMsg of(String body) throws IOException {
        // Each call builds a new mapper, and unknown keys are ignored. Absent fields stay null,
        // and stage() then leaves those parts of newSysData unchanged.
        return new ObjectMapper().readValue(body, FunctionMsg.class);
    }

    /**
     * Stages the given fields on newSysData, as the panel does; unknown modes and scenes are skipped.
     */
    public void stage() {
        XLog.i("cloud function->" + this);
        if (systemSwitch != null) {
            ReallinksEventBus.newSysData.setSystemSwitch(systemSwitch);
        }
        // Only a mode that toModeType resolves is staged; any other value keeps the staged mode as
        // it was.
        if (ModeType.toModeType(mode) != null) {
            ReallinksEventBus.newSysData.setMode(ModeType.toModeType(mode));
        }
        // The fan speed is staged as given, without checking it against the known speed names.
        if (fanSpeed != null) {
            ReallinksEventBus.newSysData.setFanSpeed(fanSpeed);
        }
        // Scenes are matched on the UI name, so "leaveHome" is staged and "LEAVE_HOME" is skipped.
        if (SceneType.toSceneType(scene) != null) {
            ReallinksEventBus.newSysData.setSceneType(SceneType.toSceneType(scene));
        }
    }
}
