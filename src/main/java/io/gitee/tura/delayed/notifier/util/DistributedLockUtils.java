package io.gitee.tura.delayed.notifier.util;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * Distributed lock utility for Redis
 * Provides safe acquire/release operations with proper validation
 *
 */
public class DistributedLockUtils {

    private static final Logger log = LoggerFactory.getLogger(DistributedLockUtils.class);

    /**
     * Lua script for safe lock release (check value before delete)
     */
    private static final RedisScript<Long> RELEASE_LOCK_SCRIPT;

    static {
        // Get and del run as one script, so the key cannot expire and be taken by another holder
        // between the check and the delete. It returns 1 only when this value was deleted.
        String luaScript = "if redis.call('get', KEYS[1]) == ARGV[1] then " +
                "    return redis.call('del', KEYS[1]) " +
                "else " +
                "    return 0 " +
                "end";
        RELEASE_LOCK_SCRIPT = new DefaultRedisScript<>(luaScript, Long.class);
    }

    /**
     * Try to acquire a distributed lock
     *
     * @param redisTemplate Redis template
     * @param lockKey Lock key
     * @param timeoutSeconds Lock timeout in seconds
     * @return Lock value (a random UUID) if acquired, null otherwise
     */
    public static String tryAcquireLock(StringRedisTemplate redisTemplate,
                                        String lockKey,
                                        long timeoutSeconds) {
        // Each acquisition gets a fresh random value, which lets a release tell this holder apart
        // from a later one on the same key.
        try {
            // Generate unique lock value (random UUID)
            String lockValue = UUID.randomUUID().toString();

            // SETNX with expiration (atomic operation)
            Boolean acquired = redisTemplate.opsForValue()
                    .setIfAbsent(lockKey, lockValue, timeoutSeconds, TimeUnit.SECONDS);

            // setIfAbsent can yield null, so only an explicit TRUE counts as acquired.
            if (Boolean.TRUE.equals(acquired)) {
                log.debug("Lock acquired: key={}, value={}", lockKey, lockValue);
                return lockValue;
            } else {
                log.debug("Failed to acquire lock: key={}", lockKey);
                return null;
            }
        } catch (Exception e) {
            // Redis errors come back as null, the same as contention, so callers cannot tell the
            // two apart.
            log.error("Failed to acquire lock: key={}", lockKey, e);
            return null;
        }
    }

    /**
     * Try to acquire lock with retry
     *
     * @param redisTemplate Redis template
     * @param lockKey Lock key
     * @param timeoutSeconds Lock timeout in seconds
     * @param retryTimes Number of retry attempts
     * @param retryIntervalMs Retry interval in milliseconds
     * @return Lock value if acquired, null otherwise
     */
    public static String tryAcquireLockWithRetry(StringRedisTemplate redisTemplate,
                                                 String lockKey,
                                                 long timeoutSeconds,
                                                 int retryTimes,
                                                 long retryIntervalMs) {
        // A retryTimes of zero or less makes no attempt and returns null. With 3, it tries up to
        // three times and sleeps twice.
        for (int i = 0; i < retryTimes; i++) {
            String lockValue = tryAcquireLock(redisTemplate, lockKey, timeoutSeconds);
            if (lockValue != null) {
                return lockValue;
            }

            // There is no sleep after the last failed attempt.
            if (i < retryTimes - 1) {
                try {
                    Thread.sleep(retryIntervalMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers further up still see it.
                    Thread.currentThread().interrupt();
                    log.warn("Lock retry interrupted: key={}", lockKey);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Safely release a lock (only if held by this instance)
     * Uses Lua script for atomic check-and-delete
     *
     * @param redisTemplate Redis template
     * @param lockKey Lock key
     * @param expectedValue Expected lock value (to verify ownership)
     */
    public static void releaseLockSafely(StringRedisTemplate redisTemplate,
                                         String lockKey,
                                         String expectedValue) {
        if (expectedValue == null) {
            log.warn("Cannot release lock with null value: key={}", lockKey);
            return;
        }

        try {
            List<String> keys = Collections.singletonList(lockKey);
            Long result = redisTemplate.execute(RELEASE_LOCK_SCRIPT, keys, expectedValue);

            // A result of 0 means the key was gone or held a different value, and nothing was
            // deleted.
            boolean released = Long.valueOf(1L).equals(result);
            if (released) {
                log.debug("Lock released successfully: key={}", lockKey);
            } else {
                log.debug("Lock already expired or held by another instance: key={}", lockKey);
            }
        } catch (Exception e) {
            log.error("Failed to release lock: key={}", lockKey, e);
        }
    }

    /**
     * Check if a lock is held by the exact owner
     *
     * @param redisTemplate Redis template
     * @param lockKey Lock key
     * @param expectedValue Expected lock value
     * @return true if held by owner
     */
    public static boolean isLockHeld(StringRedisTemplate redisTemplate,
                                     String lockKey,
                                     String expectedValue) {
        if (expectedValue == null) {
            return false;
        }
        try {
            // The answer holds only at the moment of this read; the key may expire right after it.
            String currentValue = redisTemplate.opsForValue().get(lockKey);
            return expectedValue.equals(currentValue);
        } catch (Exception e) {
            log.error("Failed to check lock status: key={}", lockKey, e);
            return false;
        }
    }

    /**
     * Force release a lock (USE WITH CAUTION)
     * Only use for cleanup or emergency scenarios
     * Prefer releaseLockSafely() in normal operations
     *
     * @param redisTemplate Redis template
     * @param lockKey Lock key
     */
    public static boolean forceReleaseLock(StringRedisTemplate redisTemplate, String lockKey) {
        try {
            // Deletes whatever value is stored, so it can remove a lock that another holder owns.
            Boolean deleted = redisTemplate.delete(lockKey);
            if (Boolean.TRUE.equals(deleted)) {
                log.warn("Lock force released: key={}", lockKey);
                return true;
            }
        } catch (Exception e) {
            log.error("Failed to force release lock: key={}", lockKey, e);
        }
        return false;
    }
}
