/*
 * Runs due delayed tasks on a fixed-size thread pool so that only one instance executes a given
 * task at a time. processTask queues the work; the worker takes a per-task Redis lock, then
 * executeTask rechecks the due time, marks the task PROCESSING, and calls TaskExecutor. On success
 * the task is removed from TaskStorage. On failure it is rescheduled or dropped according to its
 * retry count. shutdown should be called once, after which no new tasks are accepted.
 */
package io.gitee.tura.delayed.notifier.core;

import io.gitee.tura.delayed.notifier.config.DelayedNotifierProperties;
import io.gitee.tura.delayed.notifier.constants.RedisKey;
import io.gitee.tura.delayed.notifier.model.DelayedTask;
import io.gitee.tura.delayed.notifier.model.TaskStatus;
import io.gitee.tura.delayed.notifier.storage.TaskStorage;
import io.gitee.tura.delayed.notifier.util.DistributedLockUtils;

import java.time.LocalDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * =任务处理器=
 * 核心执行逻辑，负责并发执行任务
 */
public class TaskProcessor {
    private static final Logger log = LoggerFactory.getLogger(TaskProcessor.class);
    private final DelayedNotifierProperties properties;
    private final TaskStorage taskStorage;
    private final TaskExecutor taskExecutor;
    /**
     * Sized once in the constructor from the configured worker count; every submitted task shares
     * this pool until shutdown.
     */
    private final ExecutorService executorService;
    private final StringRedisTemplate redisTemplate;

    /**
     * 构造任务处理器
     */
    public TaskProcessor(DelayedNotifierProperties properties,
                         TaskStorage taskStorage,
                         TaskExecutor taskExecutor,
                         StringRedisTemplate redisTemplate) {
        this.properties = properties;
        this.taskStorage = taskStorage;
        this.taskExecutor = taskExecutor;
        // A fixed pool queues extra submissions instead of rejecting them, so processTask never
        // blocks the caller even when all workers are busy.
        this.executorService = Executors.newFixedThreadPool(properties.getExecution().getWorkerCount());
        this.redisTemplate = redisTemplate;
    }

    /**
     * 处理单个任务 (加分布式锁)
     */
    public void processTask(DelayedTask task) {
        // Returns at once; locking, execution and storage updates all happen later on a pool
        // thread, so the caller cannot see the outcome.
        executorService.submit(() -> {
            // 1. 生成分布式锁key
            String lockKey = RedisKey.TASK_LOCK_PREFIX + task.getId();

            // 2. 尝试获取锁
            long lockTimeoutSeconds = properties.getExecution().getTaskTimeout().getSeconds() + 60; // 锁超时时间为任务超时时间再加60秒
            // The lock lives longer than the task timeout so it cannot expire mid-run; for
            // example, a 30-second task timeout gives a 90-second lock.
            String lockValue = DistributedLockUtils.tryAcquireLock(redisTemplate, lockKey, lockTimeoutSeconds);

            // A null value means another holder already owns this task's lock key, so this run is
            // skipped without touching storage.
            if (lockValue == null) {
                log.warn("Task is already being executed by another instance: id={}", task.getId());
                return;
            }

            try {
                // 3. 执行任务
                executeTask(task);
            } catch (Exception e) {
                log.error("Error processing task: {}", task.getId(), e);
            } finally {
                // Released in finally so a failing executor or storage call cannot leave the lock
                // held until it times out.
                DistributedLockUtils.releaseLockSafely(redisTemplate, lockKey, lockValue);
            }
        });
    }

    /**
     * 执行任务核心逻辑
     */
    private void executeTask(DelayedTask task) {
        // 0. 二次校验
        if(task.getExecuteAt().isAfter(LocalDateTime.now())){
            // Tasks read from a bucket may not be due yet, because a bucket spans a whole hour,
            // day or month; such tasks stay stored untouched for a later pass.
            return;
        }

        // 1. 更新状态为处理中
        task.setStatus(TaskStatus.PROCESSING);
        // Old and new execute times are the same here, so storage overwrites the task in its
        // current bucket, recording PROCESSING.
        taskStorage.updateTask(task, task.getExecuteAt());

        try {
            // 2. 执行任务
            taskExecutor.execute(task);

            // 3. 执行成功，删除任务
            taskStorage.removeTask(task.getId(), task.getExecuteAt());
            log.info("Task executed successfully: id={}, topic={}", task.getId(), task.getTopic());

        } catch (Exception e) {
            log.error("Task execution failed: id={}, topic={}", task.getId(), task.getTopic(), e);

            // 4. 判断是否可以重试
            int maxRetries = Math.max(task.getMaxRetries(), properties.getExecution().getMaxRetries());

            // The limit is the larger of the task's and the global value; with the task default of
            // 0 and a global 3, failures at retries 0, 1 and 2 are rescheduled, and the next
            // failure removes the task.
            if (task.getRetries() < maxRetries) {
                // 记录原始时间
                LocalDateTime oldExecuteAt = task.getExecuteAt();

                // 增加重试次数，更新状态
                task.setRetries(task.getRetries() + 1);
                task.setStatus(TaskStatus.RETRY);
                // The old time must be kept so storage can find the bucket the task is still in; a
                // retry pushed past a bucket boundary moves it to the next bucket.
                task.setExecuteAt(LocalDateTime.now().plus(properties.getExecution().getRetryDelay()));

                // 重新存储，基于修改任务时间的原始时间值 修改存储中的执行时间
                taskStorage.updateTask(task, oldExecuteAt);
                log.debug("Task will retry: id={}, retry={}/{}",task.getId(), task.getRetries(), maxRetries);

            } else {
                // 5. 重试次数用完，删除任务
                taskStorage.removeTask(task.getId(), task.getExecuteAt());
                log.error("Task failed after {} retries: id={}", task.getRetries(), task.getId());
            }
        }
    }

    /**
     * 关闭处理器
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            // Running tasks get up to 30 seconds to finish before the pool is interrupted.
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
