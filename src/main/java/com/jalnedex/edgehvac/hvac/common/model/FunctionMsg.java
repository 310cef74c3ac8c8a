package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import lombok.Data;

/**
 * A cloud function call, posted on the event bus for its handler.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionMsg {

    private String deviceId;

    private String messageId;

    private String function;

    private Map<String, Object> inputs;

    public static FunctionMsg of(String body) throws IOException {
        return new ObjectMapper().readValue(body, FunctionMsg.class);
    }
}
