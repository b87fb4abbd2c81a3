/*
 * Schedules and cancels delayed tasks: it checks the topic and the time, builds a PENDING
 * DelayedTask and hands it to TaskStorage. The shorter overloads all route to the four-argument
 * form, which supplies a random UUID as id and an empty HashMap as payload when these are omitted.
 * The DelayedTask overload stores the caller's object after the same two checks and leaves id,
 * createdAt and status as given. Cancelling looks the task up first, because removal takes its
 * executeAt as well as its id.
 */
package io.gitee.tura.delayed.notifier.core;

import io.gitee.tura.delayed.notifier.model.DelayedTask;
import io.gitee.tura.delayed.notifier.model.TaskStatus;
import io.gitee.tura.delayed.notifier.storage.TaskStorage;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayedTaskService {

    private static final Logger log = LoggerFactory.getLogger(DelayedTaskService.class);
    private final TaskStorage taskStorage;

    public DelayedTaskService(TaskStorage taskStorage) {
        this.taskStorage = taskStorage;
    }

    /**
     * 提交延迟任务
     *
     * @param topic     主题
     * @param payload   任务数据
     * @param executeAt 执行时间
     * @return 任务ID
     */
    public String submitTask(String topic,
                             Map<String, Object> payload,
                             LocalDateTime executeAt) {
        // A literal null as the second argument does not compile, since it fits both this overload
        // and the (taskId, topic, executeAt) one.
        return submitTask(UUID.randomUUID().toString(), topic, payload, executeAt);
    }

    /**
     * 提交延迟任务
     *
     * @param taskId    任务ID
     * @param topic     主题
     * @param executeAt 执行时间
     * @return 任务ID
     */
    public String submitTask(String taskId,
                             String topic,
                             LocalDateTime executeAt) {
        // With the empty map, a handler that takes a Map parameter receives an empty map rather
        // than null.
        return submitTask(taskId, topic, new HashMap<>(), executeAt);
    }

    /**
     * 提交延迟任务
     *
     * @param topic     主题
     * @param executeAt 执行时间
     * @return 任务ID
     */
    public String submitTask(String topic,
                             LocalDateTime executeAt) {
        return submitTask(UUID.randomUUID().toString(), topic, new HashMap<>(), executeAt);
    }

    /**
     * 提交延迟任务
     *
     * @param taskId    任务ID
     * @param topic     主题
     * @param payload   任务数据
     * @param executeAt 执行时间
     * @return 任务ID
     */
    public String submitTask(String taskId,
                             String topic,
                             Map<String, Object> payload,
                             LocalDateTime executeAt) {
        // Rejects a null, empty or whitespace-only topic such as "  "; taskId and payload are
        // stored as given, and executeAt may lie in the past.
        if (topic == null || topic.trim().isEmpty()) {
            throw new IllegalArgumentException("Topic cannot be empty");
        }
        if (executeAt == null) {
            throw new IllegalArgumentException("ExecuteAt cannot be null");
        }

        DelayedTask task = new DelayedTask();
        task.setId(taskId);
        task.setTopic(topic);
        task.setPayload(payload);
        task.setExecuteAt(executeAt);
        task.setCreatedAt(LocalDateTime.now());
        task.setStatus(TaskStatus.PENDING);

        taskStorage.addTask(task);

        log.debug("Task submitted: id={}, topic={}, executeAt={}", taskId, topic, executeAt);
        return taskId;
    }

    /**
     * 提交延迟任务
     *
     * @param task 任务信息
     */
    public void submitTask(DelayedTask task) {
        // A null task fails here with NullPointerException before either check.
        if (task.getTopic() == null || task.getTopic().trim().isEmpty()) {
            throw new IllegalArgumentException("Topic cannot be empty");
        }
        if (task.getExecuteAt() == null) {
            throw new IllegalArgumentException("ExecuteAt cannot be null");
        }

        taskStorage.addTask(task);

        log.debug("Task submitted: id={}, topic={}, executeAt={}", task.getId(), task.getTopic(), task.getExecuteAt());
    }

    /**
     * 取消任务
     *
     * @param taskId 任务ID
     * @return 是否成功
     */
    public boolean cancelTask(String taskId) {

        DelayedTask task = taskStorage.getTaskById(taskId);

        // An unknown id returns false with a warning instead of throwing.
        if (task == null) {
            log.warn("Task not found: {}", taskId);
            return false;
        }

        taskStorage.removeTask(task.getId(), task.getExecuteAt());
        log.debug("Task cancelled: id={}", taskId);
        return true;
    }

}
