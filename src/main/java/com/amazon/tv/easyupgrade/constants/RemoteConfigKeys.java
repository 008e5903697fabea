package com.amazon.tv.easyupgrade.constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Default values of Remote Config related settings.
 */
public final class RemoteConfigKeys {

  /** Dimensions which are user account specific. */
  public static final List<String> ACCOUNT_SPECIFIC_DIMENSIONS = new ArrayList<String>() {{
    // Double-brace initialization makes an anonymous ArrayList subclass. The list stays mutable,
    // so any add or remove through this field changes it for every reader.
    add("PROFILES");
  }};

  /**
   * [DPC_SYNC] Default duration between periodic syncs between a data provider client and its data provider.
   */
  public static final long DEFAULT_DPC_SYNC_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(18);

  /**
   * [REMOTE_CONFIG] Default duration between periodic config synchronizations to fetch Remote Config.
   */
  public static final long DEFAULT_REMOTE_CONFIG_SYNC_INTERVAL_IN_SECONDS =
      TimeUnit.HOURS.toSeconds(18);

  /**
   * [DPC_SYNC] Default random jitter that is added to {@link RemoteConfigKeys#DEFAULT_DPC_SYNC_INTERVAL_IN_SECONDS}.
   */
  public static final long DEFAULT_DPC_SYNC_JITTER_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(6);

  /**
   * [REMOTE_CONFIG] Default random jitter that is added to {@link RemoteConfigKeys#DEFAULT_REMOTE_CONFIG_SYNC_INTERVAL_IN_SECONDS}.
   */
  public static final long DEFAULT_REMOTE_CONFIG_SYNC_JITTER_INTERVAL_IN_SECONDS =
      TimeUnit.HOURS.toSeconds(6);
}
