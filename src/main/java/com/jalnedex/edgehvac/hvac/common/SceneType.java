package com.jalnedex.edgehvac.hvac.common;

/**
 * Scenes; the name is the UI value and the prefix of scene file keys.
 */
public enum SceneType {

    // 智能
    AUTO("default"),
    // 离家
    LEAVE_HOME("leaveHome"),
    ;

    private final String name;

    SceneType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Null for an unknown name.
     */
    public static SceneType toSceneType(String name) {
        // This matches the name field, not Enum.name(), case-sensitively: "leaveHome" finds
        // LEAVE_HOME, "LEAVE_HOME" gives null, and so does a null name.
        for (SceneType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
