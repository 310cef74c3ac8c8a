/*
 * Describes the "struct" metadata type, whose fields are a list of metadata entries read from a
 * JSON node's "props" array by the static factory.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.CommonMetadata;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.Metadata;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StructType implements MetaDataType, Converter<Boolean> {

    /**
     * The volatile modifier covers only the list reference; adds to the ArrayList itself are not
     * synchronized.
     */
    public volatile List<Metadata> props = new ArrayList<>();

    /**
     * Adds each element of "props" in array order through CommonMetadata.of; a node with no
     * "props" field makes get return null and elements() throw NullPointerException.
     */
    public static StructType of(JsonNode jsonNode) {
        StructType structType = new StructType();
        Iterator<JsonNode> iterator = jsonNode.get("props").elements();
        while (iterator.hasNext()) {
            structType.props.add(CommonMetadata.of(iterator.next()));
        }
        return structType;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Boolean convert(Object trueValue, Object falseValue, Object value) {
        return null;
    }

    @Override
    public ValidateResult validate(Object value) {
        return null;
    }

    /**
     * The tag getType reports for every StructType.
     */
    public final static String TYPE = "struct";
}
