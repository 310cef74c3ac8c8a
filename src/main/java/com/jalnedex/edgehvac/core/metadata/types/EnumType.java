/*
 * Holds an enum property's elements, read in document order from the "elements" array, and maps a
 * raw value back to the key of its element by matching text. Lookup is a linear scan, so when two
 * elements share a value the first one wins.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 枚举类型: elements { key, value, text }; property values hold the element value text.
 */
@Data
public class EnumType implements MetaDataType {

    private List<Element> elements = new ArrayList<>();

    public static EnumType of(JsonNode jsonNode) {
        EnumType enumType = new EnumType();
        // A missing "elements" field leaves the list empty, so every lookup then returns null.
        JsonNode elements = jsonNode.get("elements");
        if (elements != null) {
            elements.forEach(it -> {
                Element element = new Element();
                element.setKey(MetaDataType.text(it, "key"));
                element.setValue(MetaDataType.text(it, "value"));
                element.setText(MetaDataType.text(it, "text"));
                enumType.getElements().add(element);
            });
        }
        return enumType;
    }

    /**
     * Key of the element whose value equals String.valueOf(value), null when none does.
     */
    public String getElementKey(Object value) {
        Element element = getElement(value);
        return element == null ? null : element.getKey();
    }

    private Element getElement(Object value) {
        // String.valueOf turns a null value into "null". An Integer 2 gives "2", which matches an
        // element value "2", but a Double 2.0 gives "2.0" and matches nothing.
        String text = String.valueOf(value);
        for (Element element : elements) {
            if (text.equals(element.getValue())) {
                return element;
            }
        }
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public final static String TYPE = "enum";

    @Data
    public static class Element {

        private String key;

        private String value;

        private String text;
    }
}
