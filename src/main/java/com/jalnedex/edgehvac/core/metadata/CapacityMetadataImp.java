/*
 * Holds one capability's bit start and width, swap flags, scaling factor and offset b, and is
 * built from a JSON node by of(). The start and num fields back the interface's getBitStart and
 * getBitNum, and Lombok supplies the other getters.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

/**
 *
 * 数据点能力项元信息
 *
 */
@Data
public class CapacityMetadataImp implements CapacityMetadata {

    // 数据点的id
    private String id;

    // 数据点的名称
    private String name;

    // 起始位数
    private Integer start;

    // 占用位数
    private Integer num;

    // 是否字节交换
    private Boolean swapByte;

    // 是否顺序颠倒
    private Boolean swapOrder;

    // 缩放因子
    private Double scalingFactor;

    // 偏移因子
    private Double b = 0.0d;

    // 元数据类型
    private MetaDataType metaDataType;

    /**
     * Requires the id, name, start, num, swapByte, swapOrder, scalingFactor and dataType keys.
     * Jackson's get returns null for a missing key, so the call then fails with a
     * NullPointerException. Only b is optional.
     */
    public static CapacityMetadataImp of(JsonNode jsonNode){
        CapacityMetadataImp capacityMetadataImp = new CapacityMetadataImp();
        capacityMetadataImp.setId(jsonNode.get("id").asText());
        capacityMetadataImp.setName(jsonNode.get("name").asText());
        capacityMetadataImp.setStart(jsonNode.get("start").asInt());
        capacityMetadataImp.setNum(jsonNode.get("num").asInt());
        capacityMetadataImp.setSwapByte(jsonNode.get("swapByte").asBoolean());
        capacityMetadataImp.setSwapOrder(jsonNode.get("swapOrder").asBoolean());
        capacityMetadataImp.setScalingFactor(jsonNode.get("scalingFactor").asDouble());
        if(jsonNode.get("b")!=null){
            // b is read as text into a BigDecimal, so the string "0.5" and the number 0.5 both
            // give 0.5. Without b the field keeps 0.0.
            capacityMetadataImp.setB(new BigDecimal(jsonNode.get("b").asText()).doubleValue());
        }
        JsonNode dataType = jsonNode.get("dataType");
        MetaDataType type;
        // The type name picks the parser for the whole dataType node. Any other name, such as
        // "double", throws IllegalStateException.
        switch (dataType.get("type").asText()) {
            case "string":
                type = StringType.of(dataType);
                break;
            case "struct":
                type = StructType.of(dataType);
                break;
            case "int":
                type = IntType.of(dataType);
                break;
            case "enum":
                type = EnumType.of(dataType);
                break;
            case "boolean":
                type = BooleanType.of(dataType);
                break;
            case "array":
                type = ArrayType.of(dataType);
                break;
            case "float":
                type = FloatType.of(dataType);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + dataType.get("type").asText());
        }
        capacityMetadataImp.setMetaDataType(type);
        return capacityMetadataImp;
    }

    @Override
    public String getRemark() {
        return null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Integer getBitStart() {
        return this.start;
    }

    @Override
    public Integer getBitNum() {
        return this.num;
    }


    /**
     * No remark or expands are kept, so this getter and getRemark both return null.
     */
    @Override
    public Map<String, Object> getExpands() {
        return null;
    }
}
