package io.gitee.tura.delayed.notifier.storage;

import io.gitee.tura.delayed.notifier.model.DelayedTask;

import java.time.LocalDateTime;
import java.util.List;

/**
 * =任务存储接口=
 * 定义任务存储的基本操作
 */
public interface TaskStorage {

    /**
     * 添加任务
     * @param task 任务
     */
    void addTask(DelayedTask task);

    /**
     * 获取某个桶内的所有任务
     * @param bucketTime 桶时间
     * @return 任务列表
     */
    List<DelayedTask> getTasksByBucket(LocalDateTime bucketTime);

    /**
     * 获取给定时间所在桶的起始时间
     * @return 桶的起始时间
     */
    LocalDateTime getCurrentBucketTime(LocalDateTime now);

    /**
     * 获取给定时间所在桶的 bucket key 字符串
     * @return 桶的 bucket key
     */
    String getCurrentBucketKey(LocalDateTime now);

    /**
     * 删除任务
     * @param taskId 任务ID
     * @param executeAt 执行时间（用于定位桶，从而删除任务）
     */
    void removeTask(String taskId, LocalDateTime executeAt);

    /**
     * 更新任务
     * @param task 任务
     * @param oldExecuteAt 旧的执行时间（用于定位桶，如果不在同一个桶内，则先删旧的，再加新的 Hash）
     */
    void updateTask(DelayedTask task, LocalDateTime oldExecuteAt);

    /**
     * 获取所有到期的时间桶
     * @param now 当前时间（用于计算范围的上限）
     * @return 到期的时间桶时间
     */
    List<LocalDateTime> getDueBuckets(LocalDateTime now);

    /**
     * 从索引中移除桶 (仅移除 ZSet 索引)
     * @param bucketTime 桶时间
     */
    void removeBucketFromIndex(LocalDateTime bucketTime);

    /**
     * 根据任务ID获取任务详情
     * @param taskId 任务ID
     * @return 任务详情，如果不存在返回null
     */
    DelayedTask getTaskById(String taskId);
}
