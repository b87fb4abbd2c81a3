/*
 * Starts separate TestApp contexts with different command-line properties, each closed once its
 * checks are done. The tests cover the feature flags that drop beans, the bucket key and due time
 * for each bucket granularity, a dedicated Redis connection kept apart from the application's
 * database, and the shutdown of the worker pool when the context closes.
 */
package io.gitee.tura.delayed.testapp;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.tura.delayed.notifier.core.BucketScanner;
import io.gitee.tura.delayed.notifier.core.DelayedTaskService;
import io.gitee.tura.delayed.notifier.core.TaskProcessor;
import io.gitee.tura.delayed.notifier.model.DelayedTask;
import io.gitee.tura.delayed.notifier.storage.TaskStorage;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Applications started with other settings, each closed at the end of its test.
 */
class DelayedNotifierContextsTest {

    @Test
    void enabledFlagsLeaveOutTheirBeans() {
        // With the whole notifier switched off, no DelayedTaskService bean is created.
        try (ConfigurableApplicationContext context = TestApp.start("--delayed.notifier.enabled=false")) {
            assertTrue(context.getBeansOfType(DelayedTaskService.class).isEmpty());
        }
        // The scanner flag drops only the scanner, so the service bean still exists.
        try (ConfigurableApplicationContext context = TestApp.start("--delayed.notifier.scanner.enabled=false")) {
            assertTrue(context.getBeansOfType(BucketScanner.class).isEmpty());
            assertNotNull(context.getBean(DelayedTaskService.class));
        }
    }

    @Test
    void taskLandsInTheBucketOfItsGranularity() {
        LocalDateTime at = LocalDateTime.of(2030, 5, 17, 9, 15, 30);
        // Each row gives the granularity value as configured, the expected bucket key suffix, and
        // the expected bucket start. For example, 09:15:30 under HOUR falls in bucket
        // "2030-05-17-09", which starts at 09:00.
        String[][] cases = {
                {"HOUR", "2030-05-17-09", "2030-05-17T09:00"},
                {"DAY", "2030-05-17", "2030-05-17T00:00"},
                {"MOUTH", "2030-05", "2030-05-01T00:00"}};
        for (String[] c : cases) {
            try (ConfigurableApplicationContext context = TestApp.start(
                    "--delayed.notifier.bucket.granularity=" + c[0], "--delayed.notifier.scanner.enabled=false")) {
                StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
                // Flushing first means getDueBuckets can only see the bucket of this one task.
                redis.getRequiredConnectionFactory().getConnection().flushDb();
                TaskStorage storage = context.getBean(TaskStorage.class);
                String id = context.getBean(DelayedTaskService.class).submitTask("none", at);

                assertTrue(redis.opsForHash().hasKey("delayed:notifier:bucket:" + c[1], id), c[0]);
                LocalDateTime bucketStart = LocalDateTime.parse(c[2]);
                // The bucket counts as due exactly at its start time, and the next assertion shows
                // that one second earlier it is not yet due.
                assertEquals(Collections.singletonList(bucketStart), storage.getDueBuckets(bucketStart), c[0]);
                assertTrue(storage.getDueBuckets(bucketStart.minusSeconds(1)).isEmpty(), c[0]);
            }
        }
    }

    @Test
    void dedicatedRedisHoldsAndRunsTheTasks() {
        // Both databases are flushed through the test's own connections. Database 14 is the
        // notifier's dedicated store and database 15 is the application's.
        StringRedisTemplate dedicated = TestApp.flushed(14);
        StringRedisTemplate application = TestApp.flushed(15);
        try (ConfigurableApplicationContext context = TestApp.start(
                "--delayed.notifier.redis.host=127.0.0.1", "--delayed.notifier.redis.database=14",
                "--delayed.notifier.redis.max-active=4", "--delayed.notifier.redis.timeout=2s")) {
            DelayedTaskService service = context.getBean(DelayedTaskService.class);
            TaskStorage storage = context.getBean(TaskStorage.class);
            TestApp.Handlers handlers = context.getBean(TestApp.Handlers.class);
            LocalDateTime later = LocalDateTime.now().plusHours(3);
            String waiting = service.submitTask("none", later);
            // This task is due at once, so the scanner should run it and remove it, while the task
            // three hours out stays in its bucket.
            String due = service.submitTask("none", LocalDateTime.now());

            await().atMost(Duration.ofSeconds(10)).until(() -> storage.getTaskById(due) == null);
            assertEquals(1, handlers.calls("none").size());
            assertTrue(dedicated.opsForHash().hasKey(storage.getCurrentBucketKey(later), waiting));
            // No notifier keys in the application database show that every write went to the
            // dedicated connection.
            assertTrue(application.keys("delayed:notifier:*").isEmpty());

            // The named factory is the dedicated one, and its pooling settings carry the
            // max-active and timeout properties.
            LettuceConnectionFactory factory = context.getBean("delayedNotifierRedisConnectionFactory", LettuceConnectionFactory.class);
            LettucePoolingClientConfiguration client = (LettucePoolingClientConfiguration) factory.getClientConfiguration();
            assertEquals(4, client.getPoolConfig().getMaxTotal());
            assertEquals(Duration.ofSeconds(2), client.getCommandTimeout());
        }
    }

    @Test
    void closingTheContextShutsTheWorkerPoolDown() {
        ConfigurableApplicationContext context = TestApp.start("--delayed.notifier.scanner.enabled=false");
        TaskProcessor processor = context.getBean(TaskProcessor.class);
        context.close();
        // After close, processTask throws RejectedExecutionException, which shows the worker
        // executor has been shut down.
        assertThrows(RejectedExecutionException.class, () -> processor.processTask(new DelayedTask()));
    }
}
