/*
 * Stand-in for the device metrics client's event, which is not published.
 */
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.List;

public final class MetricEvent {

    private final String mProgram;
    private final String mSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void addCounter(String name, double value) {
        mDataPoints.add(new DataPoint(name, String.valueOf(value), 1, DataPointType.CT));
    }

    public void addTimer(String name, double value) {
        mDataPoints.add(new DataPoint(name, String.valueOf(value), 1, DataPointType.TI));
    }

    public void addDataPoint(DataPoint dataPoint) throws MetricsException {
        if (dataPoint == null || dataPoint.mName == null || dataPoint.mName.isEmpty()) {
            throw new MetricsException("A data point needs a name");
        }
        mDataPoints.add(dataPoint);
    }

    @Override
    public String toString() {
        return "MetricEvent{program=" + mProgram + ", source=" + mSource + ", dataPoints="
                + mDataPoints + "}";
    }
}
