package com.jalnedex.edgehvac.hvac.common;

/**
 * System modes; toStr() is the wire and enum-key name, getMain() the main mode family (each mode
 * is its own).
 */
public enum ModeType {

    REFRIGERATION("refrigeration"),
    HEATING("heating"),
    DEHUMIDITY("dehumidity"),
    VENTILATE("ventilate"),
    ;

    private final String name;

    ModeType(String name) {
        this.name = name;
    }

    public String toStr() {
        return name;
    }

    public String getMain() {
        return name;
    }

    public boolean equal(ModeType other) {
        return this == other;
    }

    /**
     * Null for an unknown name.
     */
    public static ModeType toModeType(String name) {
        for (ModeType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
