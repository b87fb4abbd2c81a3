package io.gitee.tura.delayed.notifier.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * =延时任务模型=
 * 包含1s时间精度
 * :: 设计说明 ::
 *      1. 任务唯一标识 id
 *      2. 任务主题 topic
 *      3. 任务数据 payload
 *      4. 任务执行时间 executeAt
 *      5. 任务创建时间 createdAt
 *      6. 任务更新时间 updatedAt
 *      7. 任务重试次数 retries
 *      8. 任务最大重试次数 maxRetries
 *      9. 任务状态 status
 */
@Getter
@Setter
public class DelayedTask implements Serializable {

    /**
     * Storage keeps tasks as Jackson JSON. This id only matters for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /** 任务唯一标识 */
    private String id;

    /** 任务主题（业务方接收端标识，也可以理解为业务类型标识） */
    private String topic;

    /** 任务数据，负载 */
    private Map<String, Object> payload;

    /** 任务执行时间（绝对时间，1秒精度） */
    private LocalDateTime executeAt;

    /** 任务创建时间 */
    private LocalDateTime createdAt;

    /** 任务更新时间 */
    private LocalDateTime updatedAt;

    /** 任务当前重试次数 */
    private int retries;

    /** 任务最大重试次数（任务级别，不设置时使用全局配置） */
    private int maxRetries = 0;

    /** 任务状态 */
    private TaskStatus status;

    /**
     * 构造任务
     */
    public DelayedTask() {
        // Every construction draws a fresh random id and the current time. Jackson builds tasks
        // through this constructor, then sets the stored values over these.
        this.id = UUID.randomUUID().toString();
        this.createdAt = LocalDateTime.now();
        this.status = TaskStatus.PENDING;
    }

    /**
     * 构造任务
     * @param topic 任务主题
     * @param payload 任务数据
     * @param executeAt 任务执行时间
     */
    public DelayedTask(String topic, Map<String, Object> payload, LocalDateTime executeAt) {
        // this() runs first, so id, createdAt and PENDING are always set.
        this();
        this.topic = topic;
        this.payload = payload;
        this.executeAt = executeAt;
    }

    /**
     * 构造任务
     * @param id 任务ID
     * @param topic 任务主题
     * @param payload 任务数据
     * @param executeAt 任务执行时间
     */
    public DelayedTask(String id, String topic, Map<String, Object> payload, LocalDateTime executeAt) {
        this(topic, payload, executeAt);
        // Replaces the generated UUID. A null id leaves the task with no id.
        this.id = id;
    }

    /**
     * 构造任务
     * @param id 任务ID
     * @param topic 任务主题
     * @param executeAt 任务执行时间
     */
    public DelayedTask(String id, String topic, LocalDateTime executeAt) {
        // The payload starts as an empty HashMap, never null.
        this(topic, new HashMap<>(), executeAt);
        this.id = id;
    }
}
