package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;

/**
 * 数据类型
 */
public interface MetaDataType {

    /**
     * string, struct, int, enum, boolean, array or float
     */
    String getType();

    // no caller validates values
    default ValidateResult validate(Object value) {
        return null;
    }

    /**
     * Parses a "dataType" node by its "type"; an unknown type throws IllegalStateException.
     */
    static MetaDataType of(JsonNode dataType) {
        // A node without "type" gives null here and a NullPointerException, not the
        // IllegalStateException below.
        String type = dataType.get("type").asText();
        // String switch compares with equals, so type names are case-sensitive. A JSON null type
        // reads as the text "null" and reaches the default branch.
        switch (type) {
            case StringType.TYPE:
                return StringType.of(dataType);
            case StructType.TYPE:
                return StructType.of(dataType);
            case IntType.TYPE:
                return IntType.of(dataType);
            case EnumType.TYPE:
                return EnumType.of(dataType);
            case BooleanType.TYPE:
                return BooleanType.of(dataType);
            case ArrayType.TYPE:
                return ArrayType.of(dataType);
            case FloatType.TYPE:
                return FloatType.of(dataType);
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Text of a field, null when missing or JSON null.
     */
    static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // asText gives the text of any scalar, e.g. 25.5 becomes "25.5", so numbers reach the
        // types as strings.
        return value == null || value.isNull() ? null : value.asText();
    }
}
