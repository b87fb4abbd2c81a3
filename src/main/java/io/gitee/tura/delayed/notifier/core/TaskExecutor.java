/*
 * Finds a task's handler by topic in TaskHandlerRegistry and calls it; a missing handler or any
 * handler failure reaches the caller as an exception.
 */
package io.gitee.tura.delayed.notifier.core;

import io.gitee.tura.delayed.notifier.model.DelayedTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(TaskExecutor.class);

    private final TaskHandlerRegistry registry;

    public TaskExecutor(TaskHandlerRegistry registry) {
        this.registry = registry;
    }

    /**
     * 执行任务
     *
     * @param task 要执行的任务
     * @throws Exception 执行异常
     */
    public void execute(DelayedTask task) throws Exception {
        String topic = task.getTopic();

        TaskHandlerRegistry.HandlerMethod handler = registry.getHandler(topic);

        // A null topic never reaches this check, because the registry's ConcurrentHashMap lookup
        // throws NullPointerException first.
        if (handler == null) {
            log.warn("No handler found for topic: {}", topic);
            throw new IllegalArgumentException("No handler for topic: " + topic);
        }

        log.debug("Executing task: id={}, topic={}, executeAt={}", task.getId(), topic, task.getExecuteAt());

        // 执行处理方法
        handler.invoke(task);
    }
}
