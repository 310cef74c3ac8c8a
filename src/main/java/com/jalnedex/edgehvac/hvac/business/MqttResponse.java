/*
 * Handles decoded MQTT request bodies for property writes, property reads, function calls and
 * online or offline notices. Each handler parses the JSON body with Jackson, looks the device up
 * in the supplied map and posts a command or message on the event bus for other components to
 * carry out. Exceptions are caught and logged, so a malformed body or a failure partway through
 * ends with a log entry, not a thrown error. A write to "switch" also copies the device's runtime
 * settings into the product info, saves it to disk and posts a reply.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.OthersMessageReply;
import com.jalnedex.edgehvac.hvac.common.model.FunctionMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MqttResponse {
    /**
     * The "properties" object maps property ids, optionally written as "property-capability", to
     * target values. Each key is applied in turn; an exception from one key reaches the outer
     * catch and skips the keys after it.
     */
    public static void realWritePropertyMsg(Map<String, Device> deviceMap, String body) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(body);
            String deviceId = jsonNode.get("deviceId").asText();
            String messageId = jsonNode.get("messageId").asText();
            Map<String, Object> writePropertiesMap = objectMapper.convertValue(jsonNode.get("properties"), new TypeReference<Map<String, Object>>() {
            });
            Device device = deviceMap.get(deviceId);
            if (device == null) {
                XLog.e("real write property failure, not found device->" + deviceId);
                return;
            }
            writePropertiesMap.keySet().forEach(key -> {
                // Only a key with exactly one dash is split; "a-b-c" stays whole and is looked up
                // as is.
                String[] propertyArray = key.split("-");
                Object obj = writePropertiesMap.get(key);
                String capabilityId = null;
                if (propertyArray.length == 2) {
                    key = propertyArray[0];
                    capabilityId = propertyArray[1];
                }
                String finalCapabilityId = capabilityId;
                device.getPropertyMetadataWithId(key).ifPresent(propertyMetadata -> {
                    if (finalCapabilityId != null) {
                        // A missing capability id gives null from get and a NullPointerException.
                        // A Boolean sent to a boolean capability is mapped to that type's true or
                        // false value, while a non-Boolean leaves SValue as it was and the command
                        // still goes out.
                        MetaDataType metaDataType = propertyMetadata.getCapabilities().get(finalCapabilityId).getMetaDataType();
                        if (metaDataType instanceof BooleanType) {
                            BooleanType booleanType = (BooleanType)metaDataType;
                            if (obj instanceof Boolean) {
                                propertyMetadata.setSValue((Boolean)obj ? booleanType.getTrueValue() : booleanType.getFalseValue());
                            }
                        } else {
                            propertyMetadata.setSValue(obj);
                        }
                    } else {
                        propertyMetadata.setSValue(obj);
                    }
                    String bindDeviceId = null;
                    if (device.getMetaExpand("bind").isPresent()) {
                        LinkedHashMap bindMap = (LinkedHashMap) device.getMetaExpand("bind").get();
                        @SuppressWarnings("unchecked")
                        ArrayList<LinkedHashMap> relevancy = bindMap.get("relevancy") != null ?
                                (ArrayList<LinkedHashMap>) bindMap.get("relevancy") :
                                new ArrayList<>();
                        // Unlike the controller's write path, this scan does not stop at the first
                        // match: the last matching entry whose device is registered wins, and a
                        // matching entry for an unregistered device stops the scan while keeping
                        // any earlier pick.
                        for (LinkedHashMap linkedHashMap : relevancy) {
                            String relevancyDeviceId = "";
                            if (linkedHashMap.get("deviceId") != null) {
                                relevancyDeviceId = linkedHashMap.get("deviceId").toString();
                            }
                            String sPropertyId = "";
                            if (linkedHashMap.get("sPropertyId") != null) {
                                sPropertyId = linkedHashMap.get("sPropertyId").toString();
                            }
                            if (relevancyDeviceId.isEmpty() || !Objects.equals(propertyMetadata.getId(), sPropertyId)) {
                                continue;
                            }
                            if (ReallinksEventBus.getDevices().get(relevancyDeviceId) == null) {
                                break;
                            }
                            bindDeviceId = relevancyDeviceId;
                        }
                    }
                    // Carries the request's messageId, the capability id and the bound device's
                    // protocol when one was picked, else the device's own.
                    WritePropertyCommand writePropertyCommand = WritePropertyCommand.of(messageId,
                            deviceId,
                            bindDeviceId,
                            bindDeviceId == null
                                    ? device.getProtocol().get()
                                    : ReallinksEventBus.getDevices().get(bindDeviceId).getProtocol().get());
                    writePropertyCommand.setCapabilityId(finalCapabilityId);
                    writePropertyCommand.addProperty(propertyMetadata);
                    EventBusUtil.post(writePropertyCommand);
                });

                // key holds the part before the dash here, so "switch-x" also counts, and this
                // runs whether or not the device has a "switch" property.
                if (key.equals("switch")) {
                    device.getDeviceExpand("runtime").ifPresent(it -> {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> runtimeExpandObj = (Map<String, Object>) it;
                        // Unboxing throws NullPointerException if "enable" is missing; the outer
                        // catch then logs it and the remaining keys are skipped.
                        boolean enable = (boolean) runtimeExpandObj.get("enable");
                        if (!enable) {
                            return;
                        }
                        // Clearing enable first means only the first switch write after runtime is
                        // enabled pushes the update; later writes return above.
                        runtimeExpandObj.put("enable", false);
                        runtimeExpandObj.put("deviceId", deviceId);
                        // Each product info device list is searched separately, and the first
                        // entry with this device id in each gets the runtime map; null lists are
                        // skipped.
                        if (ReallinksEventBus.getProductInfo().getHost() != null) {
                            ReallinksEventBus.getProductInfo().getHost().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
                            ReallinksEventBus.getProductInfo().getFreshAir().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {
                            ReallinksEventBus.getProductInfo().getHeatExchange().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getTerminal() != null) {
                            ReallinksEventBus.getProductInfo().getTerminal().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {
                            ReallinksEventBus.getProductInfo().getSmartHome().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getSmartCar() != null) {
                            ReallinksEventBus.getProductInfo().getSmartCar().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getOther() != null) {
                            ReallinksEventBus.getProductInfo().getOther().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        if (ReallinksEventBus.getProductInfo().getSpray() != null) {
                            ReallinksEventBus.getProductInfo().getSpray().stream()
                                    .filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst()
                                    .ifPresent(rlDevice -> rlDevice.addExpand("runtime", runtimeExpandObj));
                        }
                        // A failed save is logged only, and the reply below is still posted.
                        try {
                            ReallinksEventBus.getProductInfo().updateProductInfoToDisk();
                        } catch (Exception e) {
                            XLog.e("real device->" + deviceId + " runtime failure, exception->", e);
                        }
                        EventBusUtil.post(OthersMessageReply.of("", String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "", "deviceRuntimeSet", "update", runtimeExpandObj));
                    });
                }
            });
        } catch (Exception e) {
            XLog.e("real write property failure, exception->", e);
        }
    }

    /**
     * Builds one read command from the listed property ids; ids the device does not know are
     * dropped silently, so an all-unknown list still posts a command with no properties.
     */
    public static void realReadPropertyMsg(Map<String, Device> deviceMap, String body) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(body);
            String deviceId = jsonNode.get("deviceId").asText();
            String messageId = jsonNode.get("messageId").asText();
            List<String> readPropertiesList = objectMapper.convertValue(jsonNode.get("properties"), new TypeReference<List<String>>() {
            });
            Device device = deviceMap.get(deviceId);
            if (device == null) {
                XLog.e("real read property failure, not found device->" + deviceId);
                return;
            }
            ReadPropertyCommand readPropertyCommand = ReadPropertyCommand.of(messageId, deviceId, device.getProtocol().get());
            readPropertiesList.forEach(it -> device.getPropertyMetadataWithId(it).ifPresent(readPropertyCommand::addProperty));
            EventBusUtil.post(readPropertyCommand);
        } catch (Exception e) {
            XLog.e("real read property failure, exception->", e);
        }
    }

    /**
     * Parsing and validation are left to FunctionMsg.of; any exception it throws is logged here.
     */
    public static void realFunctionMsg(String body) {
        try {
            EventBusUtil.post(FunctionMsg.of(body));
        } catch (Exception e) {
            XLog.e("real function failure, exception->", e);
        }
    }

    /**
     * A null body is ignored; otherwise the device id is removed from the MQTT client's resendSet,
     * whether it was online or offline.
     */
    public static void realOnlineOrOfflineMsg(String body) {
        if (body == null) {
            return;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(body);
            String deviceId = jsonNode.get("deviceId").asText();
            Mqtt5Client.getInstance().resendSet.remove(deviceId);
            XLog.i("remove from resendSet, deviceId->" + deviceId);
        } catch (Exception e) {
            XLog.e("real OnlineOrOffline failure, exception->", e);
        }
    }
}
