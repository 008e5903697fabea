/*
 * Stand-in for the device metrics client's data point kinds, which are not published: counter,
 * timer and discrete value.
 */
package com.amazon.client.metrics;

public enum DataPointType {
    CT, TI, DV
}
