/*
 * Time-bucket sizes for delayed.notifier.bucket.granularity; HOUR is the default.
 */
package io.gitee.tura.delayed.notifier.constants;

public enum GranularityEnum {
    HOUR,
    DAY,
    MOUTH;
}
