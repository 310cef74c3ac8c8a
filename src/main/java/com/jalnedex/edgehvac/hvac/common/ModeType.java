package com.jalnedex.edgehvac.hvac.common;

/**
 * System modes; toStr() is the wire and enum-key name, getMain() the main mode family.
 */
public enum ModeType {

    REFRIGERATION("refrigeration", "refrigeration"),
    HEATING("heating", "heating"),
    DEHUMIDITY("dehumidity", "dehumidity"),
    VENTILATE("ventilate", "ventilate"),
    ;

    private final String name;

    private final String main;

    ModeType(String name, String main) {
        this.name = name;
        this.main = main;
    }

    public String toStr() {
        return name;
    }

    public String getMain() {
        return main;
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
