/*
 * Exercises the metadata parsers and the value rules they carry. MetaDataType.of picks one class
 * per data type from the 'type' field, and CommonMetadata.of builds a property with its expands
 * and bit capabilities. EnumType maps raw values to keys, the converters turn raw values into Java
 * values, and getScaleWriteValue turns a written value back into a raw one. Every test parses JSON
 * written with single quotes, which json swaps for double quotes.
 */
package com.jalnedex.edgehvac.core.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;

import org.junit.Test;

import java.util.Arrays;

/** Parsing of data types and properties, enum keys, converters and write scaling. */
public class MetadataRulesTest {

    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Test
    public void parsesEachDataTypeByItsType() throws Exception {
        IntType i = (IntType) MetaDataType.of(json("{'type':'int','min':-5,'max':100,'step':1,'unit':'%'}"));
        // Numeric attributes come back as text whether the JSON gave a number or a string: min -5
        // reads as "-5".
        assertEquals(Arrays.asList("-5", "100", "1", "%"), Arrays.asList(i.getMin(), i.getMax(), i.getStep(), i.getUnit()));
        FloatType f = (FloatType) MetaDataType.of(json("{'type':'float','min':'-20','max':'80','step':'0.1','unit':'℃'}"));
        assertEquals(Arrays.asList("-20", "0.1", "float"), Arrays.asList(f.getMin(), f.getStep(), f.getType()));
        BooleanType b = (BooleanType) MetaDataType.of(json("{'type':'boolean','trueValue':1,'falseValue':'0','trueText':'开','falseText':'关'}"));
        // trueValue given as the number 1 still reads back as the text "1".
        assertEquals(Arrays.asList("1", "0", "开", "关"), Arrays.asList(b.getTrueValue(), b.getFalseValue(), b.getTrueText(), b.getFalseText()));
        EnumType e = (EnumType) MetaDataType.of(json("{'type':'enum','elements':[{'key':'close','value':0,'text':'关闭'},{'key':'heating','value':'2','text':'制热'}]}"));
        assertEquals("0", e.getElements().get(0).getValue());
        StructType s = (StructType) MetaDataType.of(json("{'type':'struct','props':[{'id':'h','name':'时','dataType':{'type':'int','min':0}}]}"));
        assertTrue(((CommonMetadata) s.props.get(0)).getMetaDataType() instanceof IntType);
        assertTrue(MetaDataType.of(json("{'type':'string'}")) instanceof StringType);
        assertTrue(MetaDataType.of(json("{'type':'array'}")) instanceof ArrayType);
        // An unknown type name throws IllegalStateException rather than returning null.
        assertThrows(IllegalStateException.class, () -> MetaDataType.of(json("{'type':'date'}")));
    }

    @Test
    public void parsesPropertyWithExpandsAndCapabilities() throws Exception {
        CommonMetadata p = CommonMetadata.of(json("{'id':'f','dataType':{'type':'int','min':0},'expands':{'readFlag':3,'swapByte':false},"
                + "'capabilities':[{'id':'hp','name':'高压','start':2,'num':2,'swapByte':false,'swapOrder':false,'scalingFactor':1,"
                + "'dataType':{'type':'boolean'}}]}"));
        // read-only unless configured; expands keep Jackson's plain types; capability b defaults to 0
        assertFalse(p.isWritable());
        assertEquals(3, p.getExpands().get(ExpandType.READFLAG.getName()));
        assertEquals(Boolean.FALSE, p.getExpands().get(ExpandType.SWAPBYTE.getName()));
        CapacityMetadata cap = p.getCapabilities().get("hp");
        assertEquals(0.0, cap.getB(), 0);
        // With start 2 and num 2 the capability takes bits 2..3: 0b1101 shifted right by 2 is
        // 0b11, which is 3.
        assertEquals(3, cap.getValue(0b1101));
    }

    @Test
    public void enumKeyMatchesTheValueText() throws Exception {
        EnumType e = EnumType.of(json("{'elements':[{'key':'refrigeration-dehumi','value':'5'},{'key':'heating','value':'2'}]}"));
        // Lookup matches on value text, so the Integer 2 finds the element whose value is "2",
        // while an unmatched value or null gives null.
        assertEquals("heating", e.getElementKey(2));
        assertEquals("refrigeration-dehumi", e.getElementKey("5"));
        assertNull(e.getElementKey(9));
        assertNull(e.getElementKey(null));
    }

    @Test
    public void convertersTurnRawValuesIntoJavaValues() throws Exception {
        BooleanType plain = new BooleanType();
        // Without trueValue and falseValue, 1 and "true" are true, 0 is false and null stays null.
        assertTrue(plain.convert(null, null, 1));
        assertFalse(plain.convert(null, null, 0));
        assertTrue(plain.convert(null, null, "true"));
        assertNull(plain.convert(null, null, null));
        BooleanType inverted = BooleanType.of(json("{'trueValue':'0','falseValue':'1'}"));
        // With the mapping inverted, raw 0 is true and "1" is false, matched by text whatever the
        // raw Java type.
        assertTrue(inverted.convert(null, null, 0));
        assertFalse(inverted.convert(null, null, "1"));

        IntType i = new IntType();
        // IntType drops the fraction: 250.0f gives 250, "25.5" gives 25 and true gives 1.
        assertEquals(Integer.valueOf(250), i.convert(null, null, 250.0f));
        assertEquals(Integer.valueOf(25), i.convert(null, null, "25.5"));
        assertEquals(Integer.valueOf(1), i.convert(null, null, true));
        // The leading space is trimmed before parsing.
        assertEquals(Float.valueOf(12.5f), new FloatType().convert(null, null, " 12.5"));
    }

    @Test
    public void writeValueIsScaledBackOrPutIntoCapabilityBits() throws Exception {
        CommonMetadata rate = CommonMetadata.of(json("{'id':'r','dataType':{'type':'int','min':'0'},'expands':{'scalingFactor':2}}"));
        // The raw value is the written value divided by scalingFactor: 42 / 2 = 21.
        assertEquals(21, rate.getScaleWriteValue(null, "42"));

        CommonMetadata fault = CommonMetadata.of(json("{'id':'f','dataType':{'type':'int','min':'0'},'expands':{'scalingFactor':1},"
                + "'capabilities':[{'id':'mode','name':'m','start':4,'num':4,'swapByte':false,'swapOrder':false,'scalingFactor':1,'b':0,"
                + "'dataType':{'type':'int','min':'0'}}]}"));
        fault.setValue(0x00FF);
        // only bits 4..7 change
        assertEquals(0x003F, fault.getScaleWriteValue("mode", 3));
        // 0x1A is wider than four bits; only its low part 0xA lands in bits 4..7, giving 0x00AF.
        assertEquals(0x00AF, fault.getScaleWriteValue("mode", 0x1A));
        fault.setSValue("raw");
        // An id that names no capability returns the stored sValue unchanged.
        assertEquals("raw", fault.getScaleWriteValue("other", 3));
    }
}
