/*
 * Runtime exception for a failed task execution that can carry the task id and topic along with
 * the message and cause. The two constructors without an id or topic leave both getters returning
 * null.
 */
package io.gitee.tura.delayed.notifier.exception;

/**
 * =任务执行异常=
 * 当任务执行失败时抛出
 */
public class TaskExecutionException extends RuntimeException {

    private final String taskId;
    private final String topic;

    /**
     * 构造异常
     */
    public TaskExecutionException(String message) {
        super(message);
        // Both fields are final, so the message-only constructors must assign them explicitly,
        // here to null.
        this.taskId = null;
        this.topic = null;
    }

    /**
     * 构造异常
     */
    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
        this.taskId = null;
        this.topic = null;
    }

    /**
     * 构造异常
     */
    public TaskExecutionException(String taskId, String topic, String message) {
        super(message);
        this.taskId = taskId;
        this.topic = topic;
    }

    /**
     * 构造异常
     */
    public TaskExecutionException(String taskId, String topic, String message, Throwable cause) {
        super(message, cause);
        this.taskId = taskId;
        this.topic = topic;
    }

    /**
     * 获取任务ID
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * 获取任务主题
     */
    public String getTopic() {
        return topic;
    }
}
