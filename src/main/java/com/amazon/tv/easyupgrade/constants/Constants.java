package com.amazon.tv.easyupgrade.constants;

import java.util.concurrent.TimeUnit;

/** Remote config download related constants. */
public final class Constants {
  /** Timeout for fetching the Remote Config, in milliseconds. */
  public static final long CONFIG_FETCH_TIMEOUT_IN_MS = TimeUnit.SECONDS.toMillis(15);

  /** Initial latency of the config fetch job, in milliseconds. */
  public static final long CONFIG_FETCH_JOB_INITIAL_LATENCY = TimeUnit.HOURS.toMillis(12);
}
