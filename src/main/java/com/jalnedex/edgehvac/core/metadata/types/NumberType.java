/*
 * Shared base of the int and float types. The static of() factories of the subclasses call read()
 * to fill the four text fields from the JSON node.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

import lombok.Data;

/**
 * 数值类型 (int, float): bounds, step and unit are kept as the configured text.
 */
@Data
public abstract class NumberType implements MetaDataType {

    private String min;

    private String max;

    private String step;

    private String unit;

    /**
     * Returns this, cast to the caller's type, so IntType.of and FloatType.of can return it
     * directly. A missing field stays null.
     */
    protected <T extends NumberType> T read(JsonNode jsonNode) {
        this.min = MetaDataType.text(jsonNode, "min");
        this.max = MetaDataType.text(jsonNode, "max");
        this.step = MetaDataType.text(jsonNode, "step");
        this.unit = MetaDataType.text(jsonNode, "unit");
        @SuppressWarnings("unchecked")
        T self = (T) this;
        return self;
    }

}
