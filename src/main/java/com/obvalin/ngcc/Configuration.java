package com.obvalin.ngcc;

/**
 * Build-wide settings of the ngcc layer.
 */
public class Configuration {
    /** Lowest NLog level (NLog.LogLevel values 1-5) that is kept in the log cache: errors only. */
    public static int PERSISTENT_LEVEL = 5;
}
