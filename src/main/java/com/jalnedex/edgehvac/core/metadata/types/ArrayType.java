package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

/**
 * 数组类型: values are lists of "0"/"1" text, read as a binary number
 */
public class ArrayType implements MetaDataType {

    public static ArrayType of(JsonNode jsonNode) {
        // The node is not read; an array type keeps no settings.
        return new ArrayType();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public final static String TYPE = "array";
}
