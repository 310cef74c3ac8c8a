package com.jalnedex.edgehvac.core.device;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.CommonMetadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import org.junit.Test;

import java.util.Map;

/** The value rules of device I/O: raw values to typed property values, and values to raw writes. */
public class DeviceIOValuesTest {

    /**
     * Test JSON is written with single quotes and each one becomes a double quote before parsing,
     * so no text in it can hold an apostrophe.
     */
    private static PropertyMetadata prop(String json) throws Exception {
        return CommonMetadata.of(new ObjectMapper().readTree(json.replace('\'', '"')));
    }

    private static final String VALVE = "{'id':'v','dataType':{'type':'boolean','trueValue':'2','falseValue':'1'}}";
    private static final String MODE = "{'id':'m','dataType':{'type':'enum','elements':[{'key':'heating','value':'2'}]}}";
    /**
     * Raw 3 reads as 3 * 0.1 + (-40) = -39.7, and it comes back as a Float because the data type
     * is float.
     */
    private static final String TEMP = "{'id':'t','dataType':{'type':'float','min':'-40'},'expands':{'scalingFactor':0.1,'b':-40}}";

    @Test
    public void rawValuesBecomeTypedPropertyValues() throws Exception {
        // a boolean through its own true value, not 1/0
        assertEquals(true, DeviceIO.toValues(prop(VALVE), 2).get("v"));
        assertEquals(false, DeviceIO.toValues(prop(VALVE), 1).get("v"));
        // an enum as the element value text, whatever the raw Java type
        assertEquals("2", DeviceIO.toValues(prop(MODE), (short) 2).get("m"));
        // raw * scalingFactor + b in decimal (3 * 0.1 is not 0.30000000000000004), typed by the data type
        assertEquals(-39.7f, DeviceIO.toValues(prop(TEMP), 3).get("t"));
        PropertyMetadata count = prop("{'id':'c','dataType':{'type':'int'},'expands':{'scalingFactor':1,'b':0}}");
        // A Long raw value comes back as the Integer 12345: the int data type decides the Java
        // type, not the raw value.
        assertEquals(12345, DeviceIO.toValues(count, 12345L).get("c"));
        // no data type: the raw value as it is
        assertEquals("x", DeviceIO.toValues(prop("{'id':'s'}"), "x").get("s"));
    }

    @Test
    public void capabilitiesComeFromTheirBitsAndTheWordStaysRaw() throws Exception {
        String cap = "'name':'','swapByte':false,'swapOrder':false";
        PropertyMetadata p = prop("{'id':'f','dataType':{'type':'int'},'expands':{'scalingFactor':0.5},'capabilities':["
                + "{'id':'on','start':0,'num':1,'scalingFactor':1," + cap + ",'dataType':{'type':'boolean','trueValue':'1'}},"
                + "{'id':'lvl','start':4,'num':3,'scalingFactor':10,'b':5," + cap + ",'dataType':{'type':'int'}}]}");
        // 0b1010001 is 81. Bit 0 is 1 for "on", and bits 4..6 are 101, which is 5.
        Map<String, Object> values = DeviceIO.toValues(p, 0b1010001);
        // the word is not scaled: capability writes put bits into it
        assertEquals(81, values.get("f"));
        assertEquals(true, values.get("f-on"));
        // bits 4..6 = 5, then 5 * 10 + 5
        assertEquals(55, values.get("f-lvl"));
    }

    @Test
    public void writesSendRawValuesThatReadBackAsWritten() throws Exception {
        // boolean text goes to the operator as a Boolean, which maps it to its true/false value
        PropertyMetadata valve = prop(VALVE);
        valve.setSValue("2");
        // A null capability id writes the whole property.
        assertEquals(true, DeviceIO.toWriteValue(valve, null));
        // enum values go as they are
        PropertyMetadata mode = prop(MODE);
        mode.setSValue("2");
        assertEquals("2", DeviceIO.toWriteValue(mode, null));
        // numbers are scaled back, and the raw value reads back as the value written
        PropertyMetadata temp = prop(TEMP);
        temp.setSValue("-39.7");
        Object raw = DeviceIO.toWriteValue(temp, null);
        // (-39.7 - (-40)) / 0.1 = 3, typed as a float by the data type.
        assertEquals(3.0f, raw);
        assertEquals(-39.7f, DeviceIO.toValues(temp, raw).get("t"));
    }
}
