/*
 * Reads the float bounds through NumberType and converts raw property values to Float.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;

/**
 * 浮点类型
 */
public class FloatType extends NumberType implements Converter<Float> {

    public static FloatType of(JsonNode jsonNode) {
        return new FloatType().read(jsonNode);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Number gives floatValue(), numeric text is parsed, Boolean gives 1/0, null stays null.
     */
    @Override
    public Float convert(Object arg1, Object arg2, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Wider numbers are narrowed, so a Double or Long may lose precision.
            return ((Number) value).floatValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1f : 0f;
        }
        // Any other value is parsed from its trimmed text, so " 21.5 " gives 21.5f, while
        // non-numeric text throws NumberFormatException.
        return Float.parseFloat(String.valueOf(value).trim());
    }

    public final static String TYPE = "float";
}
