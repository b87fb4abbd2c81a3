/*
 * Turns a timestamp into a text bucket key at hour, day or month granularity, and parses such a
 * key back to the bucket's start time. Parsing appends the time fields the key lacks, so keys made
 * by getBucketKey read back as the bucket's first instant.
 */
package io.gitee.tura.delayed.notifier.util;

import io.gitee.tura.delayed.notifier.constants.GranularityEnum;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class BucketUtils {

    /**
     * Generate bucket key based on granularity
     */
    public static String getBucketKey(GranularityEnum granularity, LocalDateTime time) {
        // A null granularity throws NullPointerException here rather than reaching the default
        // branch.
        switch (granularity) {
            case HOUR:
                // Minutes and seconds are dropped, so all times within one hour share a key.
                return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH"));
            case DAY:
                return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            case MOUTH:
                return time.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            default:
                // Default to HOUR
                return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH"));
        }
    }

    /**
     * Parse bucket ID to timestamp
     */
    public static LocalDateTime parseBucketTime(String bucketId, GranularityEnum granularity) {
        try {
            switch (granularity) {
                case HOUR:
                    // Appending zero minutes and seconds gives the start of that hour.
                    return LocalDateTime.parse(bucketId + ":00:00",
                            DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss"));
                case DAY:
                    return LocalDateTime.parse(bucketId + " 00:00:00",
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                case MOUTH:
                    // The key has no day, so the first of the month at midnight is supplied.
                    return LocalDateTime.parse(bucketId + "-01 00:00:00",
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                default:
                    return null;
            }
        } catch (Exception e) {
            // A malformed key returns null instead of throwing, so callers must check for null.
            return null;
        }
    }
}
