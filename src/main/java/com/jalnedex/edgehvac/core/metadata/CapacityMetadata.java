/*
 * Describes one capability as a bit field inside a register value, together with its swap, scaling
 * and offset settings.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface CapacityMetadata extends Metadata{

    // 起始地址位
    Integer getBitStart();

    // 占用地址位
    Integer getBitNum();

    Boolean getSwapByte();

    Boolean getSwapOrder();

    Double getScalingFactor();

    Double getB();

    MetaDataType getMetaDataType();

    /**
     * Extracts the field as an unsigned number: bitStart 4, bitNum 4 and dataMask 240 give 15.
     */
    default int getValue(Object dataMask){
        int dataMaskTmp = Integer.parseInt(String.valueOf(dataMask));
        Integer bitStart = this.getBitStart();
        Integer bitNum = this.getBitNum();
        return ((dataMaskTmp << (16 - (bitNum + bitStart)))&0xFFFF) >> (16 - (bitNum+ bitStart) + bitStart);

    }
}
