/*
 * Modbus TCP settings for one device: host, port, slave id and start bits, which default to 1.
 * getType reports the MODBUS_TCP transport as text.
 */
package com.jalnedex.edgehvac.core.config;

import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusTcpConfig extends DeviceConfig {
  private String host;
  private Integer port;
  private Integer slaveId;
  private Integer startBits = 1;

  @Override
  String getType() {
    return String.valueOf(DefaultTransport.MODBUS_TCP);
  }
}
