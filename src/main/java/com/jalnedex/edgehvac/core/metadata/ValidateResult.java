package com.jalnedex.edgehvac.core.metadata;

/**
 * 校验结果
 */
public class ValidateResult {
}
