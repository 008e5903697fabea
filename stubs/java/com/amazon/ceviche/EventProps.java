/*
 * Stand-in for the Ceviche analytics client's event properties, which are not published.
 */
package com.amazon.ceviche;

import java.util.Map;
import java.util.TreeMap;

public final class EventProps {

    private final Map<String, Object> mProps = new TreeMap<>();

    public void put(String key, String value) {
        mProps.put(key, value);
    }

    public void putStringMap(String key, Map<String, String> value) {
        mProps.put(key, new TreeMap<>(value));
    }

    @Override
    public String toString() {
        return mProps.toString();
    }
}
