package com.jalnedex.edgehvac.core.metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modbus TCP 协议. Expands are named like the fields of ModbusTcpConfig, plus operator
 * expands such as "batchread".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModbusTcpProtocol implements OperatorProtocol {

    /**
     * The no-arg constructor starts with an empty map; the all-args one keeps the map it is given.
     */
    private Map<String, Object> expands = new LinkedHashMap<>();
}
