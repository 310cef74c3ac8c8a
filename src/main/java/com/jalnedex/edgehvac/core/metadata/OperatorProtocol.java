/*
 * Turns a protocol JSON node into the holder for its transport. The "expands" field is converted
 * to a map first, and then the "type" text picks the Modbus TCP or Modbus RTU class that carries
 * that map.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.message.DefaultTransport;

import java.util.Map;

/**
 * 设备通信协议: the transport settings of a device, in its expands.
 */
public interface OperatorProtocol {

    Map<String, Object> getExpands();

    /**
     * Parses { "type": "MODBUS_TCP" | "MODBUS_RTU", "expands": {...} }.
     */
    static OperatorProtocol of(JsonNode protocol) {
        Map<String, Object> expands = CommonMetadata.toMap(protocol.get("expands"));
        // DefaultTransport.valueOf throws IllegalArgumentException for a name outside the enum
        // before the switch is reached. The default branch only catches enum constants other than
        // the two Modbus ones.
        switch (DefaultTransport.valueOf(protocol.get("type").asText())) {
            case MODBUS_TCP:
                return new ModbusTcpProtocol(expands);
            case MODBUS_RTU:
                return new ModbusRtuProtocol(expands);
            default:
                throw new IllegalStateException("Unexpected protocol: " + protocol.get("type").asText());
        }
    }
}
