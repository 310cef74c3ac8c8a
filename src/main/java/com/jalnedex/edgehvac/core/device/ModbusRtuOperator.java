/*
 * Reads and writes a Modbus RTU device over a serial port, getting a master from
 * MModbusUtil.createRtuMaster on every batch read or control and destroying it afterwards. The
 * constructor copies the protocol's expands into a ModbusRtuConfig and resolves the parent port id
 * and channel from the edge's product info. getSlaveId exposes the config's slave id to the
 * request builders inherited from ModbusOperator. batchRead reads all properties in one batch, or,
 * when the operator expands hold a "batchread" list, splits them into address-range groups read
 * one after another, storing each value or a bit-masked part of it in resultsMap. Both entry
 * points hold the same instance lock.
 */
package com.jalnedex.edgehvac.core.device;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.config.ModbusRtuConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.server.modbus.MModbusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.serotonin.modbus4j.BatchRead;
import com.serotonin.modbus4j.BatchResults;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.msg.ModbusRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Lombok generates getters, setters, toString, equals and hashCode over deviceConfig, batchReadArr
 * and lockObject, and equals and hashCode also call the superclass versions.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusRtuOperator extends ModbusOperator {


    /**
     * Serial and slave settings, filled by the constructor and read on every call to build the
     * master.
     */
    private ModbusRtuConfig deviceConfig = new ModbusRtuConfig();
    /**
     * Per-call scratch list of grouped batch reads, cleared at the start of each batchRead and
     * only touched under lockObject.
     */
    private final List<BatchRead<String>> batchReadArr = new ArrayList<>();
    /**
     * Lock shared by batchRead and control so the two never run at once on this instance; it also
     * guards resultsMap and batchReadArr.
     */
    private final Object lockObject = new Object();

    private ModbusRtuOperator(ModbusRtuProtocol protocol) {
        Map<String, Object> configData = protocol.getExpands();
        // Each declared ModbusRtuConfig field whose name is a key in the protocol expands gets
        // that value. Keys with no matching field are ignored, and fields with no value or a null
        // value keep their defaults.
        for (Field field : ModbusRtuConfig.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                if (configData.get(field.getName()) != null) {
                    field.set(deviceConfig, configData.get(field.getName()));
                }
            } catch (IllegalAccessException e) {
                XLog.e("create rtu operator exception->", e);
            }
        }
        //父端口ID
        deviceConfig.setCommPortId(ReallinksEventBus.getProductInfo().getEdge().getExpands().get("commPortId").toString());
        //子端口
        if (deviceConfig.getChannel() != null) {
            // A configured channel N is mapped through the edge expands entry "com"+N, so channel
            // 2 with com2 = "5" becomes channel 5; without that entry the channel stays as
            // configured.
            Object realChannel = ReallinksEventBus.getProductInfo().getEdge().getExpands().get("com" + deviceConfig.getChannel());
            if (realChannel != null) {
                deviceConfig.setChannel(Integer.parseInt(String.valueOf(realChannel)));
            }
        }
    }


    /**
     * The only way to build an operator, since the constructor is private.
     */
    public static ModbusRtuOperator create(ModbusRtuProtocol protocol) {
        return new ModbusRtuOperator(protocol);
    }

    @Override
    public void openDevice() {
        // Adds nothing to the inherited behaviour, because the serial master is obtained per call
        // in batchRead and control rather than here.
        super.openDevice();
    }

    @Override
    public void closeDevice() {
        super.closeDevice();
    }


    /**
     * 批量读取属性值
     *
     * @param device             设备
     * @param propertyMetadatas 属性列表
     * @return 属性值
     * @throws Exception 读取失败
     */
    @Override
    public Object batchRead(Device device, List<PropertyMetadata> propertyMetadatas) throws Exception {

        /**
         * 避免同一个端口 同一时间读取的情况
         */
        synchronized (lockObject) {
            ModbusMaster master = null;
            // The results map and group list are reused across calls, so the map returned by the
            // previous call is emptied here as well.
            resultsMap.clear();
            batchReadArr.clear();
            try {
                // The port name is the parent port id with the channel appended as text; for
                // example, id "P" and channel 3 give "P3".
                master = MModbusUtil.createRtuMaster(deviceConfig.getCommPortId() + deviceConfig.getChannel(), deviceConfig.getBaudRate(), deviceConfig.getDataBits(), deviceConfig.getStopBits(), deviceConfig.getParity());

                BatchResults<String> table;
                // A "batchread" list in the operator expands switches to grouped reads, where each
                // group is a map of optional DO/AO/DI/AI min and max addresses.
                if (this.getExpands() != null && this.getExpands().get("batchread") != null) {
                    ((List<Map>) this.getExpands().get("batchread")).forEach(group -> {

                        Integer DOMin = (Integer) group.get("DOMin");
                        Integer DOMax = (Integer) group.get("DOMax");

                        Integer AOMin = (Integer) group.get("AOMin");
                        Integer AOMax = (Integer) group.get("AOMax");

                        Integer DIMin = (Integer) group.get("DIMin");
                        Integer DIMax = (Integer) group.get("DIMax");

                        Integer AIMin = (Integer) group.get("AIMin");
                        Integer AIMax = (Integer) group.get("AIMax");

                        BatchRead<String> batchRead = getBatchReadWithProperties(propertyMetadatas.stream().filter(propertyMetadata -> {

                            Object readFlagObj = propertyMetadata.getExpands().get(ExpandType.READFLAG.getName());
                            if (readFlagObj == null) {
                                return false;
                            }
                            Integer functionCode = (Integer) propertyMetadata.getExpands().get(ExpandType.READFLAG.getName());
                            Integer registerAddress = (Integer) propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName());
                            // A property joins a group when its read code matches a range the
                            // group defines: DO for code 1, AO for 3, DI for 2 and AI for 4. The
                            // raw REGISTERADDRESS is compared, before the startBits offset is
                            // added.
                            if (DOMin != null && 1 == functionCode && CommonUtils.rangeInDefined(registerAddress, DOMin, DOMax)) {
                                return true;
                            } else if (AOMin != null && 3 == functionCode && CommonUtils.rangeInDefined(registerAddress, AOMin, AOMax)) {
                                return true;
                            } else if (DIMin != null && 2 == functionCode && CommonUtils.rangeInDefined(registerAddress, DIMin, DIMax)) {
                                return true;
                            } else if (AIMin != null && 4 == functionCode && CommonUtils.rangeInDefined(registerAddress, AIMin, AIMax)) {
                                return true;
                            }
                            return false;
                        }).collect(Collectors.toList()), deviceConfig.getStartBits());
                        // A property that matches several groups is read once per group, and the
                        // later group's non-null value overwrites the earlier one in resultsMap.
                        batchReadArr.add(batchRead);
                    });

                    // Groups are read in list order on the one master, with a 200 ms pause after
                    // each group, including the last.
                    for (BatchRead<String> batchRead : batchReadArr) {
                        BatchResults<String> temp = MModbusUtil.batchRead(master, batchRead);
                        // Only properties with a value in this group's results are stored, so
                        // properties outside every group get no entry.
                        propertyMetadatas.stream().filter(propertyMetadata -> temp.getValue(propertyMetadata.getId()) != null).forEach(propertyMetadata -> {
                            Object readOffsetObj = propertyMetadata.getExpands().get("readOffset");
                            if (readOffsetObj == null) {
                                Object resultVal = temp.getValue(propertyMetadata.getId());
                                if (resultVal instanceof Boolean) {
                                    // Coil and discrete values come back as Boolean and are stored
                                    // as 1 or 0.
                                    resultVal = ((boolean) resultVal) ? 1 : 0;
                                }
                                resultsMap.put(propertyMetadata.getId(), resultVal);
                            } else {
                                //根据readOffset中每段的起止位生成掩码
                                int mask = 0;
                                for (LinkedHashMap segment : (ArrayList<LinkedHashMap>) readOffsetObj) {
                                    int start = (int) segment.get("start");
                                    // Each segment adds (2^(end-start+1) - 1) << start, kept to 16
                                    // bits; for example, start 4 and end 7 give 15 << 4 = 0xF0.
                                    mask += Double.valueOf(Math.pow(2, (int) segment.get("end") - start + 1)).intValue() - 1 << start & 0xFFFF;
                                }
                                //变为二进制, 然后需要哪位 就取哪位 然后转为十进制 转10进制
                                Integer result = temp.getIntValue(propertyMetadata.getId()) & mask;
                                resultsMap.put(propertyMetadata.getId(), result);
                            }
                        });

                        //每组读取之间间隔200ms
                        Thread.sleep(200);
                    }


                } else {
                    // Without groups, every readable property goes into one batch, and every
                    // property in the list gets a map entry, even one the batch did not read.
                    table = MModbusUtil.batchRead(master, getBatchReadWithProperties(propertyMetadatas, deviceConfig.getStartBits()));

                    propertyMetadatas.forEach(propertyMetadata -> {
                        Object readOffsetObj = propertyMetadata.getExpands().get("readOffset");
                        if (readOffsetObj == null) {
                            Object resultVal = table.getValue(propertyMetadata.getId());
                            if (resultVal instanceof Boolean) {
                                resultVal = ((boolean) resultVal) ? 1 : 0;
                            }
                            resultsMap.put(propertyMetadata.getId(), resultVal);
                        } else {
                            //根据readOffset中每段的起止位生成掩码
                            int mask = 0;
                            for (LinkedHashMap segment : (ArrayList<LinkedHashMap>) readOffsetObj) {
                                int start = (int) segment.get("start");
                                mask += Double.valueOf(Math.pow(2, (int) segment.get("end") - start + 1)).intValue() - 1 << start & 0xFFFF;
                            }
                            //变为二进制, 然后需要哪位 就取哪位 然后转为十进制 转10进制
                            Integer result = table.getIntValue(propertyMetadata.getId()) & mask;
                            resultsMap.put(propertyMetadata.getId(), result);
                        }
                    });
                }


                // The master is destroyed on success as well, because each call gets its own.
                master.destroy();
            } catch (Exception e) {
                // If the master exists it is destroyed and the original exception propagates; if
                // creating it failed, the caller sees ConnectException instead.
                if (master != null) {
                    master.destroy();
                    throw e;
                } else {
                    throw new ConnectException("device disconnect");
                }
            }
            // The returned map is this operator's resultsMap itself, which the next batchRead
            // clears.
            return resultsMap;
        }
    }

    /**
     * 执行控制
     *
     * @param device            设备
     * @param propertyMetadata 属性
     * @param value             值
     * @throws Exception 控制失败
     */
    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {

        synchronized (lockObject) {
            ModbusMaster master = null;
            try {
                master = MModbusUtil.createRtuMaster(deviceConfig.getCommPortId() + deviceConfig.getChannel(), deviceConfig.getBaudRate(), deviceConfig.getDataBits(), deviceConfig.getStopBits(), deviceConfig.getParity());
                // A null request means the property has no write function code, so it is logged
                // and not sent, and no exception is raised.
                ModbusRequest request = getModbusRequestWithProperty(propertyMetadata, deviceConfig.getStartBits(), value);
                if (request != null) {
                    master.send(request);
                } else {
                    XLog.i("control property->" + propertyMetadata.getId() + " value->" + value + " failure，because request = null");
                }
                master.destroy();
            } catch (Exception e) {
                // Same cleanup rule as batchRead: destroy the master and rethrow when it exists,
                // otherwise report ConnectException.
                if (master != null) {
                    master.destroy();
                    throw e;
                } else {
                    throw new ConnectException("device disconnect");
                }
            }

        }

    }


    @Override
    public Integer getSlaveId() {
        // Supplies the slave id that the inherited request and locator builders put into every
        // request.
        return deviceConfig.getSlaveId();
    }
}
