package com.amazon.tv.oobe.metricsclient.minerva;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The minerva parameters associated with a metric
 */
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public final class MinervaAttributes {
    /**
     * Both ids must be non-empty, or the metric is dropped without recording.
     */
    final String mSchemaId;
    final String mGroupId;
}
