/*
 * Defines a device property with its type, access mode, capabilities and runtime values. Default
 * helpers test writability, coerce the current value to Float and turn a display value into the
 * raw value to write.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.jalnedex.edgehvac.core.metadata.types.FloatType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * 设备属性元信息，各个设备实现维护自己的properties
 */
public interface PropertyMetadata extends Metadata, Jsonable {

    /**
     * 数据类型
     */
    MetaDataType getMetaDataType();

    /**
     * 属性读写模式
     */
    String getAccessMode();

    /**
     * 该属性的能力项以下属键值对形式存储
     * [ keyItem, {CapacityMetadata} ]
     * @return 能力项属性
     */
    Map<String, CapacityMetadata> getCapabilities();

    /**
     * 值: 用于存储设备在运行时属性的真实值
     */
    Object getValue();

    void setValue(Object value);

    Object getSValue();

    void setSValue(Object value);

    /**
     * True when the access mode contains "w", as in "rw"; a null access mode throws
     * NullPointerException.
     */
    default boolean isWritable() {
        return this.getAccessMode().contains("w");
    }

    /**
     * 将当前值转换为Float
     *
     * @return 转换后的值，无法转换时为null
     */
    default Float toFloatValue() {
        // Double, Integer, Float, String and Boolean values convert, with true as 1.0 and false as
        // 0.0. Other types, such as Long, give null. A string that fails to parse also gives null,
        // after its stack trace is printed.
        Object value = this.getValue();
        Float ret = null;
        try {
            if (value instanceof Double) {
                ret = ((Double) value).floatValue();
            } else if (value instanceof Integer) {
                ret = ((Integer) value).floatValue();
            } else if (value instanceof Float) {
                ret = (Float) value;
            } else if (value instanceof String) {
                ret = Float.valueOf((String) value);
            } else if (value instanceof Boolean) {
                ret = (Boolean) value ? 1.0F : 0.00F;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取对写值进行缩放处理
     *
     * @return 结果
     */
    default Object getScaleWriteValue(String key, Object sValue){
        // Turns a display value into a raw value: (sValue - b) / scalingFactor, with 2 decimals
        // and HALF_UP rounding. Example: sValue 25.5, b 0.5, factor 0.1 gives 250. For a
        // FloatType the result is a Float, otherwise it is truncated to an int.
        BigDecimal sValueBigdecimal = new BigDecimal(String.valueOf(sValue));
        Object b = this.getExpands().get("b")==null?0:this.getExpands().get("b");
        if(key == null){
            // 获取缩放因子
            Double scalingFactor = new BigDecimal(String.valueOf(this.getExpands().get("scalingFactor"))).doubleValue();
            if(this.getMetaDataType() instanceof FloatType){
                return sValueBigdecimal.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(scalingFactor.doubleValue()), 2, RoundingMode.HALF_UP).floatValue();
            }
            // The two-decimal quotient is truncated, so 2.68 becomes 2.
            return sValueBigdecimal.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(scalingFactor.doubleValue()), 2, RoundingMode.HALF_UP).intValue();
        }else{
            // 获取能力项
            if(this.getCapabilities().get(key)==null){
                // An unknown capability key returns the stored sValue unscaled and ignores the
                // sValue argument.
                return this.getSValue();
            }else{
                CapacityMetadata capacityMetadata = this.getCapabilities().get(key);
                Double scalingFactor = capacityMetadata.getScalingFactor();
                Double b2 = capacityMetadata.getB();
                Integer intValue = sValueBigdecimal.subtract(new BigDecimal(String.valueOf(b2))).divide(new BigDecimal(scalingFactor.doubleValue()), 2, RoundingMode.HALF_UP).intValue();
                Integer bitstart = capacityMetadata.getBitStart();
                Integer bitnum = capacityMetadata.getBitNum();
                // The scaled value is cut to bitnum bits and spliced into the current value at
                // bitstart; other bits are kept. Example with start 4, num 4, factor 1, b 0,
                // sValue 3 and current value 0xF5: the field mask is 0xF0, 0xF5 & ~0xF0 = 0x05, 3
                // << 4 = 0x30, result 0x35 = 53. A null current value counts as 0.
                int maskInt = (1 << bitnum) - 1;
                intValue = intValue & maskInt;
                int value = this.getValue()!=null?new BigDecimal(String.valueOf(this.getValue())).intValue():0;
                int fieldMask = ((1 << bitnum) - 1) << bitstart;
                return (((value & (~fieldMask)) | (intValue << bitstart)) & 0XFFFFFFFF);
            }
        }
    }

}
