package com.jalnedex.edgehvac.hvac.common.message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * System state change; only the non-null content fields are meant to be applied.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemStateMessage {

    private Content content;

    /**
     * Pass null for every part of the state that did not change. For example, of(null, null,
     * "highWind", null) carries only a fan-speed change.
     */
    public static SystemStateMessage of(Boolean systemSwitch, String mode, String fanSpeed, String scene) {
        Content content = new Content();
        content.systemSwitch = systemSwitch;
        content.mode = mode;
        content.fanSpeed = fanSpeed;
        content.scene = scene;
        return new SystemStateMessage(content);
    }

    public static class Content {

        public Boolean systemSwitch;

        // main mode, see ModeType.getMain()
        public String mode;

        public String fanSpeed;

        // SceneType name
        public String scene;
    }
}
