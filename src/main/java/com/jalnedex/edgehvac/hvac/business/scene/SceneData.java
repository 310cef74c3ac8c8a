/*
 * Jackson and Lombok bean for one device's scene file: sceneContent maps each "<scene>-<mode>" key
 * to a Scene holding its params, and unknown JSON fields are ignored.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A device's scene file: params per "<scene name>-<mode>" key.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SceneData implements Jsonable {

    private String deviceType;

    private String deviceId;

    /**
     * An insertion-ordered map, so scene entries keep their file order when written back.
     */
    private Map<String, Scene> sceneContent = new LinkedHashMap<>();

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Scene {

        private Map<String, Object> params = new LinkedHashMap<>();
    }
}
