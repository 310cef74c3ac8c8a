/*
 * Turns property metadata into modbus4j requests: one method builds a single write request for a
 * control, the other builds one batch read covering many properties. Both take the register
 * address, quantity, function code and byte/word-order flags from each property's expands map, and
 * both shift the address by the same startBits rule. Subclasses supply the slave id through
 * getSlaveId and the startBits value from their own config. resultsMap is left for subclasses to
 * fill with read values keyed by property id.
 */
package com.jalnedex.edgehvac.core.device;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.serotonin.modbus4j.BatchRead;
import com.serotonin.modbus4j.exception.IllegalFunctionException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.WriteCoilRequest;
import com.serotonin.modbus4j.msg.WriteCoilsRequest;
import com.serotonin.modbus4j.msg.WriteRegisterRequest;
import com.serotonin.modbus4j.msg.WriteRegistersRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 适配modbus一者以上的协议
 */
public abstract class ModbusOperator implements IOOperator {
    /**
     * Package-visible map of property id to read value; ModbusRtuOperator clears and refills it on
     * each batch read and returns this same instance.
     */
    Map<String, Object> resultsMap = new HashMap<>();
    /**
     * Operator-level settings set through setExpands; ModbusRtuOperator looks here for a
     * "batchread" entry to split reads into groups.
     */
    private Map<String, Object> expands;

    /**
     * Slave id placed in every request and locator this class builds.
     */
    public abstract Integer getSlaveId();

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> data) {
        this.expands = data;
    }

    /**
     * 根据属性元数据 生成control请求
     *
     * @param propertyMetadata 属性元数据
     * @param startBits        控制地址开始位
     * @param value            值
     * @return 控制请求
     * @throws ModbusTransportException 修改失败
     */
    public ModbusRequest getModbusRequestWithProperty(PropertyMetadata propertyMetadata, int startBits, Object value) throws ModbusTransportException {
        //功能码
        Integer functionCode = (Integer) propertyMetadata.getExpands().get(ExpandType.WRITEFLAG.getName());
        //寄存器的数量
        Integer registerQuantity = (Integer) propertyMetadata.getExpands().get(ExpandType.REGISTERNUMBER.getName());

        //实际存储的寄存器地址
        int offset = (Integer) propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName());

        //起始地址
        int startOffset = startBits == 1 ? 0 : startBits;
        // A startBits of 1 adds nothing, and any other value is added to the stored address:
        // address 100 stays 100 with startBits 0 or 1, and becomes 105 with startBits 5.
        offset = offset + startOffset;

        //不可写
        if (functionCode == null) {
            // A property with no write function code is read-only, so callers get null and must
            // treat it as not sent, as ModbusRtuOperator.control does by logging.
            return null;
        }

        /**
         * 将boolean值转成对应的整数值
         */
        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
            BooleanType metaDataType = (BooleanType) propertyMetadata.getMetaDataType();
            // A boolean becomes the metadata's configured true or false text parsed as an int, so
            // that text must be a decimal integer or parseInt throws NumberFormatException.
            value = Integer.parseInt(((Boolean) value) ? metaDataType.getTrueValue() : metaDataType.getFalseValue());
        }
        switch (functionCode) {
            case 5://写线圈
                // Function code 5 writes one coil, and the value is passed through
                // BooleanType.convert to get the coil state.
                return new WriteCoilRequest(getSlaveId(), offset, new BooleanType().convert(null, null, value));
            case 15://写多个线圈
                // Function code 15 expects the caller to pass a boolean[] with one entry per coil;
                // the value is cast without conversion.
                return new WriteCoilsRequest(getSlaveId(), offset, (boolean[]) value);
            case 16://写多个寄存器
                Integer data = new IntType().convert(null, null, value);
                // registerQuantity comes from the REGISTERNUMBER expand and sets the array length,
                // so this case needs it.
                short[] shorts = new short[registerQuantity];
                for (int i = 0; i < registerQuantity; i++) {
                    //高位寄存器在前,每个寄存器取16位; registers above the int's 32 bits get its sign
                    shorts[i] = (short) ((((long) data >> ((registerQuantity - i - 1) * 16)) & 0xffff));

                }
                return new WriteRegistersRequest(getSlaveId(), offset, shorts);
            case 6://写单个寄存器
                data = new IntType().convert(null, null, value);
                // Function code 6 writes a single register with the value converted to Integer,
                // and the quantity expand is not used here.
                return new WriteRegisterRequest(getSlaveId(), offset, data);
            default:
                // Any other write function code is rejected with modbus4j's
                // IllegalFunctionException, which carries the code and the slave id.
                throw new IllegalFunctionException(functionCode.byteValue(), getSlaveId());
        }

    }


    /**
     * 根据属性批量获取Modbus读请求
     *
     * @param propertyMetadataList 属性列表
     * @param startBits            起始位
     * @return modbus 批量请求
     */
    public BatchRead<String> getBatchReadWithProperties(List<PropertyMetadata> propertyMetadataList, int startBits) {
        // One BatchRead keyed by property id collects all locators, and properties skipped below
        // simply have no key in it.
        BatchRead<String> batch = new BatchRead<>();

        propertyMetadataList.forEach(propertyMetadata -> {

            //实际存储的寄存器地址
            int startOffset = (Integer) (propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName()));
            //起始地址
            startOffset = startOffset + (startBits == 1 ? 0 : startBits);

            // Properties without a read function code are write-only and get no locator; the
            // address above is computed with the same startBits rule as write requests.
            if (propertyMetadata.getExpands().get(ExpandType.READFLAG.getName()) == null) {
                return;
            }
            //dataType取值对应modbus4j的DataType
            int dataType = 0;
            // Only read codes 3 and 4 need a data type, because coils and discrete inputs are read
            // as single bits.
            int functionCode = propertyMetadata.getExpands().get(ExpandType.READFLAG.getName()) == null ? 0 : (Integer) propertyMetadata.getExpands().get(ExpandType.READFLAG.getName());
            if (functionCode == 3 || functionCode == 4) {
                //寄存器的数量
                Integer registerQuantity = (Integer) propertyMetadata.getExpands().get(ExpandType.REGISTERNUMBER.getName());
                // READTYPE overrides the metadata type name when choosing between float and
                // integer layouts for 2 and 4 registers.
                Object readType = propertyMetadata.getExpands().get(ExpandType.READTYPE.getName());
                Object symbol = propertyMetadata.getExpands().get(ExpandType.SYMBOL.getName());
                //byte序 默认false
                Boolean swapByte = (Boolean) propertyMetadata.getExpands().get(ExpandType.SWAPBYTE.getName());

                //读取类型
                String dataTypeStr = readType == null ? propertyMetadata.getMetaDataType().getType() : (String) readType;

                // Signedness comes from the SYMBOL expand when it is present. Otherwise a negative
                // minimum on an IntType or FloatType metadata marks the value signed, and any
                // other type reads as unsigned.
                boolean isSign;
                //是否是有符号
                if (symbol != null) {
                    isSign = (Boolean) symbol;
                } else {
                    isSign = false;
                    boolean isSignedInt = (propertyMetadata.getMetaDataType() instanceof IntType) && Integer.parseInt(((IntType) propertyMetadata.getMetaDataType()).getMin()) < 0;
                    if (propertyMetadata.getMetaDataType() instanceof FloatType) {
                        isSign = Float.parseFloat(((FloatType) propertyMetadata.getMetaDataType()).getMin()) < 0;
                    } else {
                        isSign = isSignedInt;
                    }
                }

                // The register count, signedness, the float flag and the SWAPBYTE/SWAPORDER
                // expands together pick one modbus4j DataType code.
                switch (registerQuantity) {
                    case 1://单个寄存器
                        if (swapByte) {
                            dataType = isSign ? 23 : 22;
                        } else {
                            dataType = isSign ? 3 : 2;
                        }
                        break;
                    case 2://两个寄存器
                        // For two-register floats, byte swapping only matters when SWAPORDER is
                        // true; with SWAPORDER false the same code is used whatever SWAPBYTE says.
                        if (dataTypeStr.equals("float")) {
                            //两字节序换 默认false
                            boolean swapOrder = (Boolean) propertyMetadata.getExpands().get(ExpandType.SWAPORDER.getName());
                            //双字节浮点值,根据字节序选择数据类型
                            if (swapOrder) {
                                if (swapByte) {
                                    dataType = 21;
                                } else {
                                    dataType = 9;
                                }
                            } else {
                                dataType = 8;
                            }
                        } else if (swapByte) {
                            //两字节序换 默认false
                            boolean swapOrder = (Boolean) propertyMetadata.getExpands().get(ExpandType.SWAPORDER.getName());
                            // SWAPORDER picks the 24/25 family or the 6/7 family, and the sign
                            // then picks within it; for example, swapOrder false with a signed
                            // value gives 7.
                            dataType = swapOrder ? 24 : 6;
                            if (dataType == 24) {
                                dataType = isSign ? 25 : 24;
                            } else {
                                dataType = isSign ? 7 : 6;
                            }
                        } else {
                            // Without byte swapping, two-register integers use 5 when signed and 4
                            // when unsigned, and SWAPORDER is not read on this path.
                            if (isSign) {
                                dataType = 5;
                            } else {
                                dataType = 4;
                            }
                        }
                        break;
                    case 3://三个寄存器
                        // Three registers ignore signedness and the float flag, so only SWAPBYTE
                        // chooses the code.
                        if (swapByte) {
                            dataType = 30;
                        } else {
                            dataType = 27;
                        }
                        break;
                    case 4://四个寄存器
                        // Four-register floats ignore signedness, while integers pick by SWAPBYTE
                        // and sign; for example, unswapped and signed gives 11.
                        if (dataTypeStr.equals("float")) {
                            //四个寄存器的浮点值
                            dataType = swapByte ? 15 : 14;
                        } else {
                            if (swapByte) {
                                dataType = isSign ? 13 : 12;
                            } else {
                                dataType = isSign ? 11 : 10;
                            }
                        }
                        break;
                    default:
                        XLog.e("batchRead failed, registerCount not support! ->" + registerQuantity);
                        // Unsupported register counts are logged and fall back to the code an
                        // unsigned, unswapped single register would get.
                        dataType = 2;
                }

            }

            // Coil and discrete-input locators carry no data type, while holding and input
            // registers use the one chosen above.
            switch (functionCode) {
                case 1://读线圈
                    batch.addLocator(propertyMetadata.getId(), BaseLocator.coilStatus(getSlaveId(), startOffset));
                    break;
                case 2://读离散
                    batch.addLocator(propertyMetadata.getId(), BaseLocator.inputStatus(getSlaveId(), startOffset));
                    break;
                case 3://保存寄存器
                    batch.addLocator(propertyMetadata.getId(), BaseLocator.holdingRegister(getSlaveId(), startOffset, dataType));
                    break;
                case 4://输入寄存器
                    batch.addLocator(propertyMetadata.getId(), BaseLocator.inputRegister(getSlaveId(), startOffset, dataType));
                    break;
                default:
                    // Any other read code is logged and the property gets no locator, so it is
                    // absent from the batch results.
                    XLog.e("batch read error, functionCode->" + propertyMetadata.getExpands().get(ExpandType.READFLAG.getName()));
            }


        });
        return batch;
    }

}
