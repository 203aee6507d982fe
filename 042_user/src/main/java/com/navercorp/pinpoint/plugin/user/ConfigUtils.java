/*
 * Builds configuration keys under the "profiler.user." prefix and reads typed values through
 * IConfig, each read passing a key with the tier suffix appended, the same key without it, and a
 * default. TIER_NAME_SUFFIX is shared static state that must be assigned before any tier key is
 * built; while it is null, string concatenation yields a key ending in ".null".
 */
package com.navercorp.pinpoint.plugin.user;

import com.navercorp.pinpoint.bootstrap.config.IConfig;

/**
 * Identify keys for each application.
 */
public class ConfigUtils {

  public static final String KEY_PREFIX = "profiler.user.";

  public static final String INTERCEPTORS_REGISTRY_STATE_KEY = "user.interceptors.registry";
  public static final String SAMPLING_MANAGER_STATE_KEY = "user.sampling.manager";

  public static String TIER_NAME_SUFFIX;

  /**
   * With keySuffix "exclude", tier suffix "web" and the flag on, the result is
   * "profiler.user.exclude.web"; with the flag off it is "profiler.user.exclude".
   */
  public static final String key(String keySuffix, boolean enableTierSuffix) {
    return KEY_PREFIX + keySuffix + (enableTierSuffix ? "." + TIER_NAME_SUFFIX : "");
  }

  public static final String key(String keySuffix) {
    return key(keySuffix, true);
  }

  public static final String readString(String keySuffix, String defaultValue, IConfig config) {
    String key = key(keySuffix, false);
    String keyWithTier = key + "." + TIER_NAME_SUFFIX;

    return config.readString(keyWithTier, key, defaultValue);
  }

  public static final boolean readBoolean(String keySuffix, boolean defaultValue, IConfig config) {
    String key = key(keySuffix, false);
    String keyWithTier = key + "." + TIER_NAME_SUFFIX;

    return config.readBoolean(keyWithTier, key, defaultValue);
  }

  public static final long readLong(String keySuffix, long defaultValue, IConfig config) {
    String key = key(keySuffix, false);
    String keyWithTier = key + "." + TIER_NAME_SUFFIX;

    return config.readLong(keyWithTier, key, defaultValue);
  }

  public static final int readInt(String keySuffix, int defaultValue, IConfig config) {
    String key = key(keySuffix, false);
    String keyWithTier = key + "." + TIER_NAME_SUFFIX;

    return config.readInt(keyWithTier, key, defaultValue);
  }

}
