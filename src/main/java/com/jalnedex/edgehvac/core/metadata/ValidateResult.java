package com.jalnedex.edgehvac.core.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 校验结果
 */
@Data
@AllArgsConstructor
public class ValidateResult {

    private boolean success;

    private String message;

    public static ValidateResult success() {
        return new ValidateResult(true, null);
    }

    public static ValidateResult fail(String message) {
        return new ValidateResult(false, message);
    }
}
