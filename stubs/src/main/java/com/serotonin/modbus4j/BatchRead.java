// Stand-in for modbus4j (not served by a registry): a set of keyed locators read together.
package com.serotonin.modbus4j;

import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.LinkedHashMap;
import java.util.Map;

public class BatchRead<K> {
    private final Map<K, BaseLocator<?>> locators = new LinkedHashMap<>();

    /** A key added again replaces its earlier locator. */
    public void addLocator(K id, BaseLocator<?> locator) {
        locators.put(id, locator);
    }

    Map<K, BaseLocator<?>> getLocators() {
        return locators;
    }
}
