/*
 * Binds settings under delayed.notifier into one object, with nested groups for the Redis
 * connection, time buckets, task execution and scanning. Every group is created with defaults, so
 * an application that sets nothing still gets a full tree and every getter returns a value. The
 * auto-configuration reads the redis group to build a dedicated connection, and BucketScanner
 * reads scanner.interval on each run. zoneOffset is fixed once, when the object is constructed.
 */
package io.gitee.tura.delayed.notifier.config;

import io.gitee.tura.delayed.notifier.constants.GranularityEnum;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "delayed.notifier")
public class DelayedNotifierProperties {
    /**
     * Only mirrors delayed.notifier.enabled; the auto-configuration's own property condition
     * decides whether any bean is created.
     */
    private boolean enabled = true;
    private RedisConfig redis = new RedisConfig();
    /**
     * bucket 分桶配置，默认按小时分桶
     */
    private BucketConfig bucket = new BucketConfig();

    private ExecutionConfig execution = new ExecutionConfig();
    private ScannerConfig scanner = new ScannerConfig();

    /**
     * The default zone's offset at construction time, as an ID such as +08:00, or Z for UTC; in a
     * zone with daylight saving it keeps whichever offset applied at startup.
     */
    private String zoneOffset = ZoneOffset.systemDefault().getRules().getOffset(Instant.now()).getId();

    /**
     * Spring Boot binds enums leniently, so granularity: day and granularity: DAY both select DAY.
     */
    public static class BucketConfig {
        public void setGranularity(GranularityEnum granularity) {
            this.granularity = granularity;
        }

        // hour, day, month
        private GranularityEnum granularity = GranularityEnum.HOUR;

        public GranularityEnum getGranularity() {
            return granularity;
        }
    }

    public static class ExecutionConfig {
        /**
         * Defaults are 10 workers, 3 retries, a 5 second retry delay and a 5 minute task timeout;
         * Durations bind from values such as 5s or PT5S, and a bare number counts as milliseconds.
         */
        private int workerCount = 10;
        private int maxRetries = 3;
        private Duration retryDelay = Duration.ofSeconds(5);
        private Duration taskTimeout = Duration.ofMinutes(5);

        public void setWorkerCount(int workerCount) {
            this.workerCount = workerCount;
        }

        public void setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        public void setRetryDelay(Duration retryDelay) {
            this.retryDelay = retryDelay;
        }

        public void setTaskTimeout(Duration taskTimeout) {
            this.taskTimeout = taskTimeout;
        }

        public int getWorkerCount() {
            return workerCount;
        }

        public int getMaxRetries() {
            return maxRetries;
        }

        public Duration getRetryDelay() {
            return retryDelay;
        }

        public Duration getTaskTimeout() {
            return taskTimeout;
        }


    }

    public static class ScannerConfig {
        private Long interval = Duration.ofSeconds(5).getSeconds();
        private Duration lockTimeout = Duration.ofSeconds(30);

        public void setInterval(Long interval) {
            this.interval = interval;
        }

        public void setLockTimeout(Duration lockTimeout) {
            this.lockTimeout = lockTimeout;
        }

        public Long getInterval() {
            return interval;
        }

        public Duration getLockTimeout() {
            return lockTimeout;
        }
    }

    /**
     * The auto-configuration reads all of these for the dedicated pooled connection. The dedicated
     * connection depends on the host property being present in configuration, not on this
     * "localhost" default.
     */
    public static class RedisConfig {
        private String host = "localhost";
        private int port = 6379;
        private String password = "";
        private int database = 0;
        private int maxActive = 8;
        private int maxIdle = 8;
        private int minIdle = 0;
        private Duration timeout = Duration.ofSeconds(3);

        // getters and setters
        public void setHost(String host) {
            this.host = host;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setDatabase(int database) {
            this.database = database;
        }

        public void setMaxActive(int maxActive) {
            this.maxActive = maxActive;
        }

        public void setMaxIdle(int maxIdle) {
            this.maxIdle = maxIdle;
        }

        public void setMinIdle(int minIdle) {
            this.minIdle = minIdle;
        }

        public void setTimeout(Duration timeout) {
            this.timeout = timeout;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getPassword() {
            return password;
        }

        public int getDatabase() {
            return database;
        }

        public int getMaxActive() {
            return maxActive;
        }

        public int getMaxIdle() {
            return maxIdle;
        }

        public int getMinIdle() {
            return minIdle;
        }

        public Duration getTimeout() {
            return timeout;
        }
    }


    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setRedis(final RedisConfig redis) {
        this.redis = redis;
    }

    public void setBucket(final BucketConfig bucket) {
        this.bucket = bucket;
    }

    public void setExecution(final ExecutionConfig execution) {
        this.execution = execution;
    }

    public void setScanner(final ScannerConfig scanner) {
        this.scanner = scanner;
    }

    public void setZoneOffset(final String zoneOffset) {
        this.zoneOffset = zoneOffset;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RedisConfig getRedis() {
        return redis;
    }

    public BucketConfig getBucket() {
        return bucket;
    }

    public ExecutionConfig getExecution() {
        return execution;
    }

    public ScannerConfig getScanner() {
        return scanner;
    }

    public String getZoneOffset() {
        return zoneOffset;
    }
}
