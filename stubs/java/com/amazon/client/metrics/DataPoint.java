/*
 * Stand-in for the device metrics client's data point, which is not published.
 */
package com.amazon.client.metrics;

public final class DataPoint {

    final String mName;
    private final String mValue;
    private final int mSampleCount;
    private final DataPointType mType;

    public DataPoint(String name, String value, int sampleCount, DataPointType type) {
        mName = name;
        mValue = value;
        mSampleCount = sampleCount;
        mType = type;
    }

    @Override
    public String toString() {
        return mType + ":" + mName + "=" + mValue + "(x" + mSampleCount + ")";
    }
}
