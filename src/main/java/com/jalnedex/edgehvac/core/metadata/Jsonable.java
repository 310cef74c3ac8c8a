package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * JSON (Jackson) conversion for beans.
 */
public interface Jsonable {

    /**
     * Writes this object as the given class.
     */
    default String toJson(Class<?> clazz) {
        try {
            // Serializes through the given type rather than the runtime class, with a new mapper
            // on each call.
            return new ObjectMapper().writerFor(clazz).writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The checked exception is wrapped, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a file into a new object; unknown keys are ignored.
     */
    default <T> T fromJson(File file, Class<T> clazz) throws IOException {
        // Keys with no matching property are skipped instead of failing the read.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(file, clazz);
    }
}
