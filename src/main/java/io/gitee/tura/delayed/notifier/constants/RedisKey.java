/*
 * Redis key of the shared scan lock and prefix for per-task lock keys.
 */
package io.gitee.tura.delayed.notifier.constants;

public interface RedisKey {

    // 分布式锁 key
     String LOCK_KEY = "delayed:notifier:scan:lock";
     String TASK_LOCK_PREFIX = "delayed:notifier:task:lock:";
}
