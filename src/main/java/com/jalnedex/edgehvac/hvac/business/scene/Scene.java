package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

/**
 * A scene for one mode. Per-device scene files live in getScenePath() + deviceId; the entry of a
 * scene is "<scene name>-<mode>" in SceneData.sceneContent.
 */
public abstract class Scene {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected final SceneType sceneType;

    protected final ModeType currentMode;

    protected Scene(SceneType sceneType, ModeType currentMode) {
        this.sceneType = sceneType;
        this.currentMode = currentMode;
    }

    public static Scene of(SceneType sceneType, ModeType mode) {
        return sceneType == SceneType.LEAVE_HOME ? new LeaveHomeScene(mode) : new AutoScene(mode);
    }

    public static String getScenePath() {
        return ReallinksEventBus.getPath() + "scene/";
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public ModeType getCurrentMode() {
        return currentMode;
    }

    public String getKey() {
        return sceneType.getName() + "-" + currentMode.toStr();
    }

    /**
     * The stored JSON, null when the file is missing or unreadable.
     */
    public String getDeviceSceneData(String deviceId) {
        String path = getScenePath() + deviceId;
        try {
            return FileUtil.exist(path) ? FileUtil.readUtf8String(path) : null;
        } catch (Exception e) {
            XLog.e("read scene of device->" + deviceId + " failure, exception->", e);
            return null;
        }
    }

    /**
     * Overwrites the device's scene file.
     */
    public void storeDeviceSceneData(String deviceId, String json) {
        FileUtil.writeUtf8String(json, getScenePath() + deviceId);
    }

    /**
     * The SceneData holding this scene's entry; an entry missing from the file is derived from the
     * default scene of the same mode. Null when nothing can be applied.
     */
    public Object process(Device device, String sceneJson) {
        if (sceneJson == null) {
            return null;
        }
        try {
            SceneData data = MAPPER.readValue(sceneJson, SceneData.class);
            if (!data.getSceneContent().containsKey(getKey())) {
                SceneData.Scene base = data.getSceneContent().get(SceneType.AUTO.getName() + "-" + currentMode.toStr());
                if (base == null) {
                    return null;
                }
                data.getSceneContent().put(getKey(), derive(base));
            }
            return data;
        } catch (Exception e) {
            XLog.e("process scene failure, exception->", e);
            return null;
        }
    }

    /**
     * This scene's params made from the default scene's.
     */
    protected SceneData.Scene derive(SceneData.Scene base) {
        return base;
    }

    /**
     * Stores a user change in this scene's entry of the device's file.
     */
    public void updateSceneData(String deviceId, String key, Object value) {
        SceneData data = (SceneData) process(null, getDeviceSceneData(deviceId));
        if (data == null) {
            return;
        }
        // Enum properties report element values; scene params hold element keys.
        Device device = ReallinksEventBus.getDevices().get(deviceId);
        String enumKey = device == null ? null : device.getPropertyMetadataWithId(key)
                .filter(it -> it.getMetaDataType() instanceof EnumType)
                .map(it -> ((EnumType) it.getMetaDataType()).getElementKey(value)).orElse(null);
        data.getSceneContent().get(getKey()).getParams().put(key, enumKey != null ? enumKey : value);
        storeDeviceSceneData(deviceId, data.toJson(SceneData.class));
    }
}
