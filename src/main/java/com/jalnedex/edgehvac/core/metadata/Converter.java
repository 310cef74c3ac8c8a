package com.jalnedex.edgehvac.core.metadata;

/**
 * Converts a value to the type's Java value. Callers pass null for the first two arguments, which
 * then default to the type's own settings (e.g. trueValue/falseValue of a BooleanType).
 */
public interface Converter<T> {

    /**
     * The returned value is what DeviceIO caches and reports as the property's value.
     */
    T convert(Object arg1, Object arg2, Object value);
}
