/*
 * Reports a runtime stage as a bean. of copies type and subType from an RLEventType so the two
 * stay paired; for example, INIT_INITCONFIG gives "init" and "initConfig".
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.hvac.common.RLEventType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stage of the edge runtime (e.g. init config done); retCode is HVACError.code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemStageMessage {

    private String type;

    private String subType;

    private Integer retCode;

    private String message;

    /**
     * A null eventType throws a NullPointerException here.
     */
    public static SystemStageMessage of(RLEventType eventType, Integer retCode, String message) {
        return new SystemStageMessage(eventType.getType(), eventType.getSubType(), retCode, message);
    }
}
