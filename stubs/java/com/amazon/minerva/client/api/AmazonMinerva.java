/*
 * Stand-in for the Minerva metrics client, which is not published. See AmazonMinervaClientBuilder.
 */
package com.amazon.minerva.client.api;

public interface AmazonMinerva {

    void record(MetricEvent metricEvent);

    void shutdown();
}
