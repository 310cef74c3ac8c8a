/*
 * Modbus RTU serial settings for one device: port id, baud rate, data, start and stop bits,
 * parity, slave id and channel. Lombok accessors and equality include the parent fields. getType
 * reports the MODBUS_RTU transport as text.
 */
package com.jalnedex.edgehvac.core.config;

import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusRtuConfig extends DeviceConfig {
  private String commPortId;
  private Integer baudRate;
  private Integer dataBits;
  private Integer startBits = 1;
  private Integer stopBits;
  private Integer parity;
  private Integer slaveId;
  private Integer channel;

  @Override
  String getType() {
    return String.valueOf(DefaultTransport.MODBUS_RTU);
  }
}
