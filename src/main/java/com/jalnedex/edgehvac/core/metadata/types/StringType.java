/*
 * Property metadata for strings. of() ignores the node because this type carries no settings.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

/**
 * 字符串类型
 */
public class StringType implements MetaDataType {

    public static StringType of(JsonNode jsonNode) {
        return new StringType();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public final static String TYPE = "string";
}
