package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

import lombok.Data;

/**
 * 布尔类型: trueValue/falseValue are the raw values (numeric text), trueText/falseText the labels.
 */
@Data
public class BooleanType implements MetaDataType, Converter<Boolean> {

    private String trueValue;

    private String falseValue;

    private String trueText;

    private String falseText;

    /**
     * Missing or JSON-null fields stay null.
     */
    public static BooleanType of(JsonNode jsonNode) {
        BooleanType booleanType = new BooleanType();
        booleanType.setTrueValue(MetaDataType.text(jsonNode, "trueValue"));
        booleanType.setFalseValue(MetaDataType.text(jsonNode, "falseValue"));
        booleanType.setTrueText(MetaDataType.text(jsonNode, "trueText"));
        booleanType.setFalseText(MetaDataType.text(jsonNode, "falseText"));
        return booleanType;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * A Boolean is kept; any other value is true when its text equals the true value (the given one,
     * else this type's), or with no true value at all when it is "1" or "true". Null stays null.
     */
    @Override
    public Boolean convert(Object trueValue, Object falseValue, Object value) {
        // A Boolean is returned unchanged, even when trueValue is configured.
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        Object t = trueValue != null ? trueValue : this.trueValue;
        String text = String.valueOf(value).trim();
        if (t != null) {
            // This is a text compare, not a numeric one: with trueValue "1", a value of 1.0 reads
            // as "1.0" and gives false. The false value is never consulted, so anything else is
            // false.
            return text.equals(String.valueOf(t));
        }
        // Without a true value, "TRUE" counts as true, but "yes" or "2" is false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public final static String TYPE = "boolean";
}
