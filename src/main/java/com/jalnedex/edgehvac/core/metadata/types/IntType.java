/*
 * Reads the int bounds through NumberType and converts raw property values to Integer.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;

import java.math.BigDecimal;

/**
 * 整数类型
 */
public class IntType extends NumberType implements Converter<Integer> {

    public static IntType of(JsonNode jsonNode) {
        return new IntType().read(jsonNode);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Number gives intValue(), numeric text is truncated, Boolean gives 1/0, null stays null.
     */
    @Override
    public Integer convert(Object arg1, Object arg2, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // intValue() drops any fraction, so a Double 21.9 gives 21.
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        // Text goes through BigDecimal, so "21.9" gives 21 instead of failing as it would with
        // Integer.parseInt. Non-numeric text throws NumberFormatException.
        return new BigDecimal(String.valueOf(value).trim()).intValue();
    }

    public final static String TYPE = "int";
}
