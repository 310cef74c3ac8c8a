// Stand-in for modbus4j (not served by a registry): values of a batch read by key.
package com.serotonin.modbus4j;

import java.util.HashMap;
import java.util.Map;

public class BatchResults<K> {
    private final Map<K, Object> data = new HashMap<>();

    void addResult(K key, Object value) {
        data.put(key, value);
    }

    /** Boolean for coils and inputs, a Number for registers, null when not read. */
    public Object getValue(K key) {
        return data.get(key);
    }

    public Integer getIntValue(K key) {
        Object value = data.get(key);
        return value == null ? null : ((Number) value).intValue();
    }
}
