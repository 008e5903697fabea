/*
 * Stand-in for the Minerva metrics client's event, which is not published.
 */
package com.amazon.minerva.client.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MetricEvent {

    private final String mGroupId;
    private final String mSchemaId;
    private final List<Predefined> mPredefined = new ArrayList<>();
    private final Map<String, Object> mValues = new TreeMap<>();

    /**
     * @throws IllegalArgumentException when either id is empty
     */
    public MetricEvent(String groupId, String schemaId) {
        if (groupId == null || groupId.isEmpty() || schemaId == null || schemaId.isEmpty()) {
            throw new IllegalArgumentException("group and schema ids are required");
        }
        mGroupId = groupId;
        mSchemaId = schemaId;
    }

    public void addPredefined(Predefined predefined) {
        mPredefined.add(predefined);
    }

    public void addLong(String key, long value) {
        mValues.put(key, value);
    }

    public void addDouble(String key, double value) {
        mValues.put(key, value);
    }

    public void addString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public String toString() {
        return "MetricEvent{group=" + mGroupId + ", schema=" + mSchemaId + ", predefined="
                + mPredefined + ", values=" + mValues + "}";
    }
}
