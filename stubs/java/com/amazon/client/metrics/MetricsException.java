/*
 * Stand-in for the device metrics client's error, which is not published.
 */
package com.amazon.client.metrics;

public class MetricsException extends Exception {

    public MetricsException(String message) {
        super(message);
    }
}
