package com.jalnedex.edgehvac.core.metadata;

/**
 * Keys of the Modbus settings in a property's expands.
 */
public enum ExpandType {

    // 写功能码 5/6/15/16
    WRITEFLAG("writeFlag"),
    // 寄存器数量
    REGISTERNUMBER("registerNumber"),
    // 寄存器地址
    REGISTERADDRESS("registerAddress"),
    // 读功能码 1-4
    READFLAG("readFlag"),
    // 读取类型, e.g. "float"
    READTYPE("readType"),
    // 是否有符号
    SYMBOL("symbol"),
    // 字节交换
    SWAPBYTE("swapByte"),
    // 顺序交换
    SWAPORDER("swapOrder"),
    ;

    /**
     * This text is the key used in expands. Renaming the constant is harmless, but changing this
     * text is not.
     */
    String name;

    ExpandType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
