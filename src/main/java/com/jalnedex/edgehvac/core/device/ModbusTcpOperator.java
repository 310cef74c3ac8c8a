/*
 * Reads and writes a Modbus TCP device, opening a new TCP master for each batch read or control
 * call and destroying it afterwards. The constructor fills deviceConfig from the protocol's
 * expands. Both I/O paths pass host, port and start bits to inherited helpers that build the batch
 * reads and write requests. Read values go into resultsMap, with booleans stored as 1 or 0 and
 * optional readOffset bit masks applied. One lock keeps reads and writes from overlapping.
 */
package com.jalnedex.edgehvac.core.device;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.config.ModbusTcpConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.server.modbus.MModbusUtil;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.serotonin.modbus4j.BatchRead;
import com.serotonin.modbus4j.BatchResults;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.msg.ModbusRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ModbusTcpOperator extends ModbusOperator{

    private ModbusTcpConfig deviceConfig = new ModbusTcpConfig();
    /**
     * Holds the batches built by the current batchRead call only. It is cleared at the start of
     * every call and kept between calls, so access goes through lockObject.
     */
    private final List<BatchRead<String>> batchReadArr = new ArrayList<>();
    /**
     * Monitor shared by batchRead and control, so only one of them talks to the device or touches
     * batchReadArr and resultsMap at a time.
     */
    private final Object lockObject = new Object();

    public void setDeviceConfig(ModbusTcpConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    /**
     * Copies into deviceConfig, by reflection, each expand whose key equals a ModbusTcpConfig
     * field name and whose value is non-null. Fields with no such key keep their defaults. An
     * IllegalAccessException is logged and skips only that field.
     */
    private ModbusTcpOperator(ModbusTcpProtocol operatorProtocol) {
        Map<String, Object> expands = operatorProtocol.getExpands();
        for (Field declaredField : ModbusTcpConfig.class.getDeclaredFields()) {
            try {
                declaredField.setAccessible(true);
                if(expands.get(declaredField.getName())!=null){
                    declaredField.set(this.deviceConfig, expands.get(declaredField.getName()));
                }
            } catch (IllegalAccessException e) {
                XLog.e("create tcp operator exception->", e);
            }
        }
    }

    public static ModbusTcpOperator create(ModbusTcpProtocol operatorProtocol){
        return new ModbusTcpOperator(operatorProtocol);
    }

    @Override
    public void openDevice() {
        super.openDevice();
    }

    @Override
    public void closeDevice() {
        super.closeDevice();
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> propertyMetadatas) throws Exception {
        synchronized (this.lockObject){
            ModbusMaster modbusMaster = null;
            // Both collections are reset first so nothing from an earlier call leaks in. The map
            // returned below is this same field, so the next call clears it again.
            resultsMap.clear();
            batchReadArr.clear();
            try {
                modbusMaster = MModbusUtil.createTcpMaster(deviceConfig.getHost(), deviceConfig.getPort());
                // With a batchread list in the expands, one batch is built per list entry;
                // otherwise every property goes into a single batch.
                if(this.getExpands()!=null && this.getExpands().get("batchread")!=null){
                    // 尝试从配置中获取各类型的配置
                    List<Map> batchReads = (List<Map>) this.getExpands().get("batchread");
                    batchReads.forEach((readConf)->{
                        // A range whose min is null is skipped for its read flag, so an entry may
                        // set any subset of the four ranges.
                        Integer doMin = ((Integer) readConf.get("DOMin"));
                        Integer doMax = (Integer) readConf.get("DOMax");
                        Integer aoMin = ((Integer) readConf.get("AOMin"));
                        Integer aoMax = (Integer) readConf.get("AOMax");
                        Integer diMin = ((Integer) readConf.get("DIMin"));
                        Integer diMax = (Integer) readConf.get("DIMax");
                        Integer aiMin = ((Integer) readConf.get("AIMin"));
                        Integer aiMax = (Integer) readConf.get("AIMax");
                        // A property joins this batch when its readFlag and register address fit
                        // one range: flag 1 with DOMin/DOMax, 2 with DI, 3 with AO, 4 with AI. For
                        // example, readFlag 3 and address 40 join only if AOMin is set and
                        // rangeInDefined accepts 40 against AOMin and AOMax. A property without a
                        // readFlag never joins.
                        BatchRead<String> batchReadWithProperties = this.getBatchReadWithProperties(propertyMetadatas.stream().filter((propertyMetadata)->{
                            if(propertyMetadata.getExpands().get(ExpandType.READFLAG.getName())==null){
                                return false;
                            }
                            Integer readFlag = ((Integer) propertyMetadata.getExpands().get(ExpandType.READFLAG.getName()));
                            // 获取一下地址值
                            Integer addessNum = ((Integer) propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName()));
                            if(doMin!=null && ((1 == readFlag) && (CommonUtils.rangeInDefined(addessNum, doMin, doMax)))){
                                return true;
                            }
                            if(aoMin!=null && (( 3 == readFlag) && (CommonUtils.rangeInDefined(addessNum, aoMin, aoMax)))){
                                return true;
                            }
                            if(diMin!=null && ((2 == readFlag) && (CommonUtils.rangeInDefined(addessNum, diMin, diMax)))){
                                return true;
                            }
                            if(aiMin!=null && ((4 == readFlag) && (CommonUtils.rangeInDefined(addessNum, aiMin, aiMax)))){
                                return true;
                            }
                            return false;
                        }).collect(Collectors.toList()), this.deviceConfig.getStartBits());
                        this.batchReadArr.add(batchReadWithProperties);
                    });
                    // 遍历将功能码和属性组装起来
                    for (BatchRead<String> stringBatchRead : this.batchReadArr) {
                        BatchResults<String> results = MModbusUtil.batchRead(modbusMaster, stringBatchRead);
                        // 这里需要进行dataMask操作
                        propertyMetadatas.stream().filter((propertyMetadata)->{
                            // Only properties with a value in this batch's results are stored, so
                            // other properties are left untouched. A property that matches several
                            // entries is stored once per batch, and the last batch wins.
                            if(results.getValue(propertyMetadata.getId())==null){
                                return false;
                            }
                            return true;
                        }).forEach((curItem)->{
                            // 获取一下dataMask值
                            Object readOffset = curItem.getExpands().get("readOffset");
                            if(readOffset==null){
                                Object value = results.getValue(curItem.getId());
                                if(value instanceof Boolean){
                                    value = (Boolean) value?1:0;
                                }
                                this.resultsMap.put(curItem.getId(), value);
                            }else{
                                // Each readOffset entry adds a run of set bits from start to end.
                                // Start 4 and end 7 give (2^4 - 1) << 4 = 0xF0; adding start 0 and
                                // end 3 makes the mask 0xFF. Bits stay in place and are not
                                // shifted down, so a raw 0x1234 is stored as 0x34.
                                int mask = 0x0000;
                                for (LinkedHashMap linkedHashMap : ((ArrayList<LinkedHashMap>) readOffset)) {
                                    Integer start = ((Integer) linkedHashMap.get("start"));
                                    Integer end = ((Integer) linkedHashMap.get("end"));
                                    mask += Double.valueOf((Math.pow(2, (end - start + 1)))).intValue()-1 << start&0xFFFF;
                                }
                                Integer maskedValue = results.getIntValue(curItem.getId()) & mask;
                                this.resultsMap.put(curItem.getId(), maskedValue);
                            }
                        });
                        // Waits 200 ms after each batch, including the last one.
                        Thread.sleep(200);
                    }
                }else{
                    BatchRead<String> batchReadWithProperties = this.getBatchReadWithProperties(propertyMetadatas, this.deviceConfig.getStartBits());
                    BatchResults<String> results = MModbusUtil.batchRead(modbusMaster, batchReadWithProperties);
                    // Unlike the batched path, every property gets an entry here, with no filter
                    // on a missing result. An empty readOffset list leaves the mask at 0 and
                    // stores 0.
                    propertyMetadatas.forEach((propertyMetadata)->{
                        // 获取一下dataMask值
                        Object readOffset = propertyMetadata.getExpands().get("readOffset");
                        if(readOffset==null){
                            Object value = results.getValue(propertyMetadata.getId());
                            if(value instanceof Boolean){
                                value = (Boolean) value?1:0;
                            }
                            this.resultsMap.put(propertyMetadata.getId(), value);
                        }else{
                            int mask = 0x0000;
                            for (LinkedHashMap linkedHashMap : ((ArrayList<LinkedHashMap>) readOffset)) {
                                Integer start = ((Integer) linkedHashMap.get("start"));
                                Integer end = ((Integer) linkedHashMap.get("end"));
                                mask += Double.valueOf((Math.pow(2, (end - start + 1)))).intValue()-1 << start&0xFFFF;
                            }
                            Integer maskedValue = results.getIntValue(propertyMetadata.getId()) & mask;
                            this.resultsMap.put(propertyMetadata.getId(), maskedValue);
                        }
                    });
                }
                modbusMaster.destroy();
            }catch (Exception e){
                // A null master means createTcpMaster itself failed, which is reported as
                // ConnectException in place of the original error. Otherwise the master is
                // destroyed and the original exception is rethrown.
                if(modbusMaster!=null){
                    modbusMaster.destroy();
                }else{
                    throw new ConnectException("device disconnect");
                }
                throw e;
            }
            return resultsMap;
        }
    }

    @Override
    public void control(Device device, PropertyMetadata metadata, Object value) throws Exception {
        synchronized (this.lockObject){
            ModbusMaster modbusMaster = null;
            try{
                modbusMaster = MModbusUtil.createTcpMaster(deviceConfig.getHost(), deviceConfig.getPort());
                // A null request means no write could be built for this property and value. It is
                // only logged, nothing is sent and no exception is raised.
                ModbusRequest modbusRequestWithProperty = this.getModbusRequestWithProperty(metadata, this.deviceConfig.getStartBits(), value);
                if(modbusRequestWithProperty!=null){
                    modbusMaster.send(modbusRequestWithProperty);
                }else{
                    XLog.i("control property->"+metadata.getId()+" value->"+value+" failure，because request = null");
                }
                modbusMaster.destroy();
            }catch (Exception e){
                if(modbusMaster!=null){
                    modbusMaster.destroy();
                }else{
                    throw new ConnectException("device disconnect");
                }
                throw e;
            }
        }
    }

    /**
     * Comes from the config the constructor filled from the expands.
     */
    @Override
    public Integer getSlaveId() {
        return deviceConfig.getSlaveId();
    }
}
