/*
 * Runs on a fixed delay and lets only one instance at a time scan, by holding a Redis lock around
 * the scan. The lock holder asks storage for the due time buckets and removes any bucket that
 * turns out empty from the index. It hands each task whose executeAt is not after the scan time to
 * TaskProcessor. The lock is released in a finally block with the value returned on acquisition,
 * so a scan that throws still frees it.
 */
package io.gitee.tura.delayed.notifier.core;

import io.gitee.tura.delayed.notifier.config.DelayedNotifierProperties;
import io.gitee.tura.delayed.notifier.constants.RedisKey;
import io.gitee.tura.delayed.notifier.model.DelayedTask;
import io.gitee.tura.delayed.notifier.storage.TaskStorage;
import io.gitee.tura.delayed.notifier.util.DistributedLockUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;

public class BucketScanner {

    private static final Logger log = LoggerFactory.getLogger(BucketScanner.class);
    private final DelayedNotifierProperties properties;
    private final TaskStorage taskStorage;
    private final TaskProcessor taskProcessor;
    private final StringRedisTemplate redisTemplate;

    public BucketScanner(DelayedNotifierProperties properties,
                         TaskStorage taskStorage,
                         TaskProcessor taskProcessor,
                         StringRedisTemplate redisTemplate) {
        this.properties = properties;
        this.taskStorage = taskStorage;
        this.taskProcessor = taskProcessor;
        this.redisTemplate = redisTemplate;
    }

    /**
     * fixedDelay waits for a run to finish before timing the next one; with no property set, the
     * delay is 60000 ms.
     */
    @Scheduled(fixedDelayString = "${delayed.notifier.scanner.interval:60000}")
    public void scan() {

        // Reads the interval as milliseconds, doubles it in whole seconds and keeps at least 60:
        // an interval of 60000 gives 120 seconds, while the default of 5 gives 0 and so 60.
        long lockTimeoutSeconds = Math.max(60, Duration.ofMillis(properties.getScanner().getInterval()).getSeconds() * 2);

        // 2. 尝试获取分布式锁
        String lockValue = DistributedLockUtils.tryAcquireLock(redisTemplate, RedisKey.LOCK_KEY, lockTimeoutSeconds);

        if (lockValue == null) {
            log.debug("Failed to acquire scan lock, another instance is scanning");
            return;
        }

        log.debug("Scan lock acquired, starting scan");

        try {
            doScan();
        } finally {
            // 3. 释放锁（按锁值释放，只释放自己的锁）
            DistributedLockUtils.releaseLockSafely(redisTemplate, RedisKey.LOCK_KEY, lockValue);
        }
    }

    private void doScan() {
        // One timestamp serves both the bucket query and the per-task check, so a task that falls
        // due during the scan waits for the next run.
        LocalDateTime now = LocalDateTime.now();

        log.debug("Scanning buckets, current time: {}", now);

        // 获取所有到期的时间桶
        List<LocalDateTime> dueBuckets = taskStorage.getDueBuckets(now);

        if (dueBuckets.isEmpty()) {
            log.debug("No due buckets to scan");
            return;
        }

        // 处理每个时间桶中的任务
        for (LocalDateTime bucket : dueBuckets) {
            List<DelayedTask> tasks = taskStorage.getTasksByBucket(bucket);

            if (tasks.isEmpty()) {
                log.debug("No tasks in bucket: {}", bucket);
                // Dropping the empty bucket keeps later scans from fetching it again.
                taskStorage.removeBucketFromIndex(bucket);
                continue;
            }

            log.debug("Found {} tasks in bucket: {}", tasks.size(), bucket);

            for (DelayedTask task : tasks) {
                // Tasks in a due bucket whose time is still ahead are left for a later run; a task
                // due exactly at now is processed.
                if (!task.getExecuteAt().isAfter(now)) {
                    taskProcessor.processTask(task);
                }
            }
        }
    }
}
