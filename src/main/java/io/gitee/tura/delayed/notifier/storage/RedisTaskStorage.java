/*
 * Stores delayed tasks in Redis in three structures kept in step: one hash per time bucket holding
 * task JSON by id, a sorted set of bucket keys scored by the bucket's start in epoch seconds, and
 * a per-task string pointing to its bucket. addTask writes all three; removeTask deletes the hash
 * field and the task index. Only removeBucketFromIndex deletes from the sorted set. Callers locate
 * a task by its executeAt, so they must pass the time it was stored under. Bucket boundaries come
 * from the configured granularity and zone offset.
 */
package io.gitee.tura.delayed.notifier.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gitee.tura.delayed.notifier.config.DelayedNotifierProperties;
import io.gitee.tura.delayed.notifier.constants.GranularityEnum;
import io.gitee.tura.delayed.notifier.model.DelayedTask;
import io.gitee.tura.delayed.notifier.util.BucketUtils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * =Redis 任务存储实现=
 * :: 设计说明 ::
 *      架构：Redis Hash (存任务) + ZSet (存桶索引) + Redis String (定位桶)
 *           - 底层：
 *              “Bucket”（分桶）： 按配置的粒度（小时/天/月）把同一时间段内的任务放进同一个 Hash
 *              “Bucket Index”（ZSet）： 一个总目录，记录哪些桶里有任务，以及时间排序（Score = 桶时间）
 *              “Task Index”（String）： 一个快速检索表，通过 TaskID 直接找到它在哪个桶里
 */
public class RedisTaskStorage implements TaskStorage {
    private static final Logger log = LoggerFactory.getLogger(RedisTaskStorage.class);

    private final StringRedisTemplate redisTemplate;
    private final ObjectMapper objectMapper;
    private final DelayedNotifierProperties properties;
    /**
     * Converts bucket start times to epoch seconds for the sorted-set scores and for
     * getDueBuckets' upper bound; both must use the same offset or due checks shift.
     */
    private final ZoneOffset zoneOffset;

    // 存放任务详情的 Hash Key 前缀 (每个桶一个 Key)
    private static final String BUCKET_KEY_PREFIX = "delayed:notifier:bucket:";
    // 存放时间桶索引的 ZSet Key
    private static final String BUCKET_INDEX_KEY = "delayed:notifier:buckets:index";
    // 存放 TaskID -> BucketKey 映射索引的 String Key 前缀
    private static final String TASK_INDEX_KEY_PREFIX = "delayed:notifier:task:index:";

    public RedisTaskStorage(StringRedisTemplate redisTemplate,
                            ObjectMapper objectMapper,
                            DelayedNotifierProperties properties) {
        this.redisTemplate = redisTemplate;
        this.objectMapper = objectMapper;
        this.properties = properties;
        // Parsed once here, so an invalid offset string fails at construction rather than on first
        // use.
        this.zoneOffset = ZoneOffset.of(properties.getZoneOffset());
    }

    /**
     * 获取分桶 Key，包装了实际分桶粒度
     */
    private String getBucketKey(LocalDateTime time) {
        GranularityEnum granularity = properties.getBucket().getGranularity();
        // The same time yields the same key, so every method that takes an execute or bucket time
        // reaches the same hash addTask wrote to.
        String bucketId = BucketUtils.getBucketKey(granularity, time);
        return BUCKET_KEY_PREFIX + bucketId;
    }

    /**
     * 按分桶粒度截取时间，得到桶的起始时间
     */
    private LocalDateTime truncateToBucket(LocalDateTime time) {
        // Gives the bucket start used as the sorted-set score; with HOUR, 10:37:12 becomes
        // 10:00:00.
        GranularityEnum granularity = properties.getBucket().getGranularity();
        // 使用switch语句根据不同的枚举值执行不同的清空逻辑
        switch (granularity) {
            case HOUR:
                // 小时级别时间 清空分钟、秒 和 纳秒
                return time.withMinute(0).withSecond(0).withNano(0);
            case DAY:
                // 天级别时间 清空小时、分钟、秒 和 纳秒
                return time.withHour(0).withMinute(0).withSecond(0).withNano(0);
            // Sets the day to the first and clears the time; the 17th at 15:20 becomes the 1st at
            // midnight.
            case MOUTH:
                // 月级别时间 清空日、小时、分钟、秒 和 纳秒
                return time.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
            // Any other granularity falls back to hour truncation, while the key still comes from
            // BucketUtils.
            default:
                // 如果遇到未知情况，默认按小时级别处理
                return time.withMinute(0).withSecond(0).withNano(0);
        }
    }

    @Override
    public void addTask(DelayedTask task) {
        // The hash is written first and then the sorted set and the task index; a failure partway
        // leaves the earlier writes in place.
        try {
            // 1. 计算分桶 这里使用的真正的执行时间
            String bucketKey = getBucketKey(task.getExecuteAt());
            // Serialized before any Redis write, so a JSON failure adds nothing.
            String taskJson = objectMapper.writeValueAsString(task);

            // 2. 存入 Bucket Hash (Key: Bucket, Field: TaskID, Value: JSON)
            redisTemplate.opsForHash().put(bucketKey, task.getId(), taskJson);

            // 3. 更新 Bucket Index ZSet  使用截取到桶起始的时间
            LocalDateTime bucketTime = truncateToBucket(task.getExecuteAt());
            // Scored by bucket start rather than task time, so re-adding to an existing bucket
            // leaves its sorted-set entry unchanged.
            double score = bucketTime.toEpochSecond(zoneOffset); // 使用与项目一致的时区偏移
            redisTemplate.opsForZSet().add(BUCKET_INDEX_KEY, bucketKey, score);

            // 4. 创建 Task Index
            String taskIndexKey = TASK_INDEX_KEY_PREFIX + task.getId();
            // 索引存活时间 7 天
            redisTemplate.opsForValue().set(taskIndexKey, bucketKey, 7, TimeUnit.DAYS);

            // The task index written just above expires after seven days, after which getTaskById
            // returns null even if the hash still holds the task.
            log.debug("Task added: id={}, bucket={}", task.getId(), bucketKey);
        } catch (Exception e) {
            log.error("Failed to add task", e);
            // Unlike the other write methods, failures here are thrown, so they also surface
            // through updateTask when a task moves between buckets.
            throw new RuntimeException("Failed to add task", e);
        }
    }

    @Override
    public List<DelayedTask> getTasksByBucket(LocalDateTime bucketTime) {
        try {
            String bucketKey = getBucketKey(bucketTime);
            // HGETALL: 获取该桶所有任务
            Map<Object, Object> entries = redisTemplate.opsForHash().entries(bucketKey);

            // A bucket with no hash, or one emptied by removals, yields an empty list.
            if (entries.isEmpty()) {
                return Collections.emptyList();
            }

            List<DelayedTask> tasks = new ArrayList<>();
            // Returns every task in the bucket whether due or not; callers must check each
            // executeAt themselves.
            for (Object value : entries.values()) {
                try {
                    DelayedTask task = objectMapper.readValue(value.toString(), DelayedTask.class);
                    tasks.add(task);
                } catch (Exception e) {
                    // A value that fails to parse is skipped, and the rest of the bucket is still
                    // returned.
                    log.error("Failed to deserialize task, this task will be lost! bucket={}, data={}", bucketKey, value, e);
                }
            }
            return tasks;

        } catch (Exception e) {
            log.error("Failed to get tasks", e);
            return Collections.emptyList();
        }
    }

    @Override
    public LocalDateTime getCurrentBucketTime(LocalDateTime now) {
        // The bucket that contains now; with DAY granularity, 18:45 becomes midnight of the same
        // day.
        return truncateToBucket(now);
    }

    @Override
    public String getCurrentBucketKey(LocalDateTime now) {
        LocalDateTime bucketTime = getCurrentBucketTime(now);
        return getBucketKey(bucketTime);
    }

    @Override
    public void removeTask(String taskId, LocalDateTime executeAt) {
        // The bucket comes from executeAt alone, so a wrong time deletes nothing from the hash but
        // still deletes the task index.
        try {
            // 直接根据 executeAt 算出 bucketKey，免去查索引的麻烦
            String bucketKey = getBucketKey(executeAt);

            // HDEL: 从 Hash 中删除该任务
            Long deleted = redisTemplate.opsForHash().delete(bucketKey, taskId);

            // 删除任务索引
            redisTemplate.delete(TASK_INDEX_KEY_PREFIX + taskId);

            log.debug("Task removed: id={}, deleted={}", taskId, deleted);
        } catch (Exception e) {
            log.error("Failed to remove task", e);
        }
    }

    @Override
    public void updateTask(DelayedTask task, LocalDateTime oldExecuteAt) {
        // 情况1：在同一个桶内 -> 直接覆盖 HSET
        // 情况2：跨桶了 -> 删旧插新
        LocalDateTime newExecuteAt = task.getExecuteAt();
        // Both keys are computed up front; equal keys mean both times fall in one bucket, such as
        // 10:05 and 10:50 under HOUR.
        String oldBucketKey = getBucketKey(oldExecuteAt);
        String newBucketKey = getBucketKey(newExecuteAt);

        // 如果桶没变，HSET覆盖即可
        if (oldBucketKey.equals(newBucketKey)) {
            // Only the hash field is rewritten; the sorted-set entry and task index already point
            // at this bucket.
            try {
                String taskJson = objectMapper.writeValueAsString(task);
                redisTemplate.opsForHash().put(newBucketKey, task.getId(), taskJson);
                log.debug("Task updated in same bucket: id={}", task.getId());
            } catch (Exception e) {
                log.error("Failed to update task", e);
            }
        } else {
            // 桶变了，先删旧的
            removeTask(task.getId(), oldExecuteAt);
            // 再加新的
            addTask(task);
            // removeTask leaves the old bucket's sorted-set entry in place, so it may stay listed
            // as due even after it is empty.
            log.debug("Task moved: id={}, old={}, new={}", task.getId(), oldBucketKey, newBucketKey);
        }
    }

    @Override
    public List<LocalDateTime> getDueBuckets(LocalDateTime deadline) {
        try {
            // A bucket counts as due once its start is at or before the deadline, so the current,
            // partly elapsed bucket is included.
            long maxScore = deadline.toEpochSecond(zoneOffset);

            // ZRANGEBYSCORE 0 deadline: 获取截止时间前的所有桶 Key
            Set<String> bucketKeys = redisTemplate.opsForZSet().rangeByScore(BUCKET_INDEX_KEY, 0, maxScore);

            if (bucketKeys == null || bucketKeys.isEmpty()) {
                return Collections.emptyList();
            }

            // 解析 Key 为 LocalDateTime
            // 实际粒度
            GranularityEnum granularity = properties.getBucket().getGranularity();

            // Keys are turned back into bucket start times by stripping the prefix and parsing;
            // unparseable ones are dropped, and the result is sorted oldest first.
            return bucketKeys.stream()
                    .map(key -> key.substring(BUCKET_KEY_PREFIX.length()))
                    .map(bucketId -> BucketUtils.parseBucketTime(bucketId, granularity))
                    .filter(Objects::nonNull)
                    .sorted()
                    .collect(Collectors.toList());

        } catch (Exception e) {
            log.error("Failed to get due buckets", e);
            return Collections.emptyList();
        }
    }

    @Override
    public void removeBucketFromIndex(LocalDateTime bucketTime) {
        try {
            // The hash itself is untouched; only the sorted-set entry is removed, so getDueBuckets
            // stops returning this bucket.
            String bucketKey = getBucketKey(bucketTime);
            // ZREM: 从索引中移除该桶
            redisTemplate.opsForZSet().remove(BUCKET_INDEX_KEY, bucketKey);

            log.debug("Bucket removed from index: {}", bucketKey);
        } catch (Exception e) {
            log.error("Failed to remove bucket from index", e);
        }
    }

    @Override
    public DelayedTask getTaskById(String taskId) {
        try {
            String taskIndexKey = TASK_INDEX_KEY_PREFIX + taskId;
            // Two lookups: the task index gives the bucket key, then the hash gives the JSON.
            String bucketKey = redisTemplate.opsForValue().get(taskIndexKey);

            // A missing or expired index returns null without checking any bucket.
            if (bucketKey == null) {
                return null;
            }

            // 获取任务内容
            Object taskJson = redisTemplate.opsForHash().get(bucketKey, taskId);
            // The index can outlive the hash entry, for example after the bucket was emptied, so a
            // missing field also gives null.
            if (taskJson == null) {
                return null;
            }

            return objectMapper.readValue(taskJson.toString(), DelayedTask.class);
        } catch (Exception e) {
            log.error("Failed to get task by id: {}", taskId, e);
            return null;
        }
    }
}
