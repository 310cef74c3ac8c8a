package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.OperatorProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import lombok.Getter;
import lombok.Setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 设备: model (meta expands, properties), instance expands, protocol and operator, and the
 * runtime state. Expands are the live Jackson objects, so changes to them are seen everywhere.
 */
@Getter
public class Device {

    private String deviceId;

    // 设备显示名称
    @Setter
    private String productName;

    @Setter
    private String deviceIcon;

    private DeviceMetadata deviceMetadata;

    private OperatorProtocol protocol;

    // 设备实例扩展: enable, runtime, deviceLink, areaPath, rolePath, setting
    private Map<String, Object> deviceExpands;

    private IOOperator operator;

    @Setter
    private volatile DeviceState state = DeviceState.OFFLINE;

    @Setter
    private volatile ErrorType errorType = ErrorType.NONE;

    /**
     * Builds the device and its operator (not connected). The operator gets the protocol expands
     * as its own expands (e.g. "batchread").
     */
    public static Device of(String deviceId, String productName, String deviceIcon, DeviceMetadata metadata,
                            OperatorProtocol protocol, Map<String, Object> deviceExpands) {
        Device device = new Device();
        device.deviceId = deviceId;
        device.productName = productName;
        device.deviceIcon = deviceIcon;
        device.deviceMetadata = metadata;
        device.protocol = protocol;
        // A null map is replaced by an empty one, so getDeviceExpand, addDeviceExpand and
        // isAvailable never meet null.
        device.deviceExpands = deviceExpands != null ? deviceExpands : new LinkedHashMap<>();
        // Only Modbus TCP and RTU protocols get an operator. Any other protocol, or a null one,
        // leaves operator null.
        if (protocol instanceof ModbusTcpProtocol) {
            device.operator = ModbusTcpOperator.create((ModbusTcpProtocol) protocol);
        } else if (protocol instanceof ModbusRtuProtocol) {
            device.operator = ModbusRtuOperator.create((ModbusRtuProtocol) protocol);
        }
        if (device.operator != null) {
            // Runs only when an operator was built, so protocol is non-null here.
            device.operator.setExpands(protocol.getExpands());
        }
        return device;
    }

    public Optional<OperatorProtocol> getProtocol() {
        return Optional.ofNullable(protocol);
    }

    /**
     * Needs the device to have been built with non-null metadata.
     */
    public List<PropertyMetadata> getProperties() {
        return deviceMetadata.getProperties();
    }

    public Optional<PropertyMetadata> getPropertyMetadataWithId(String id) {
        // Returns the first match by id, so a later property with the same id is never returned.
        return getProperties().stream().filter(it -> Objects.equals(it.getId(), id)).findFirst();
    }

    /**
     * 模型扩展, e.g. deviceType, bind
     */
    public Optional<Object> getMetaExpand(String key) {
        Map<String, Object> expands = deviceMetadata.getExpands();
        // A missing expands map and a missing key both give empty.
        return Optional.ofNullable(expands == null ? null : expands.get(key));
    }

    public Optional<Object> getDeviceExpand(String key) {
        return Optional.ofNullable(deviceExpands.get(key));
    }

    public void addDeviceExpand(String key, Object value) {
        deviceExpands.put(key, value);
    }

    /**
     * Whether the device takes part in the mode, from the "enable" expand (mode to Boolean);
     * true when there is no such map or no entry for the mode.
     */
    public boolean isAvailable(String modeStr) {
        Object enable = deviceExpands.get("enable");
        // With no enable map, or a value that is not a map, the device takes part in every mode.
        if (!(enable instanceof Map)) {
            return true;
        }
        Object available = ((Map<?, ?>) enable).get(modeStr);
        // The value is read as text, so Boolean false and "false" both disable. Any text other
        // than "true" (in any case) also disables.
        return available == null || Boolean.parseBoolean(String.valueOf(available));
    }
}
