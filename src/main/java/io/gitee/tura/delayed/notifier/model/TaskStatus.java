package io.gitee.tura.delayed.notifier.model;

/**
 * 枚举：任务状态
 * - PENDING：待处理
 * - PROCESSING：处理中
 * - COMPLETED：已完成
 * - FAILED：已失败
 * - RETRY：待重试
 */
public enum TaskStatus {
    /**
     * New tasks start as PENDING. The processor moves them to PROCESSING and RETRY.
     */
    PENDING,
    PROCESSING,
    COMPLETED,
    FAILED,
    RETRY
}
