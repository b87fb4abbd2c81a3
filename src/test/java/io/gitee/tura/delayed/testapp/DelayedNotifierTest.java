/*
 * Tests one shared TestApp context against database 15 of the local Redis, clearing the database
 * and the recorded handler calls before each test. They check handler registration, submitting and
 * cancelling, due tasks running once with each handler parameter shape while later tasks wait,
 * retries and removal of failing or unhandled tasks, and the owner rules of the distributed lock
 * helpers. Completion is detected by polling until a task id no longer resolves in storage.
 */
package io.gitee.tura.delayed.testapp;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.tura.delayed.notifier.core.DelayedTaskService;
import io.gitee.tura.delayed.notifier.core.TaskHandlerRegistry;
import io.gitee.tura.delayed.notifier.model.DelayedTask;
import io.gitee.tura.delayed.notifier.model.TaskStatus;
import io.gitee.tura.delayed.notifier.storage.TaskStorage;
import io.gitee.tura.delayed.notifier.util.DistributedLockUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The jobs of one running application, on the local Redis in database 15.
 */
@SpringBootTest(classes = TestApp.class)
@DirtiesContext
class DelayedNotifierTest {

    @Autowired
    DelayedTaskService service;
    @Autowired
    TaskStorage storage;
    @Autowired
    TaskHandlerRegistry registry;
    @Autowired
    TestApp.Handlers handlers;
    @Autowired
    StringRedisTemplate redis;

    @BeforeEach
    void clean() {
        // The Handlers bean lives for the whole context, so its recorded calls must be cleared
        // along with Redis, or counts would carry over between tests.
        redis.getRequiredConnectionFactory().getConnection().flushDb();
        handlers.calls.clear();
    }

    /**
     * Waits up to ten seconds until every id has left storage, which is how a finished or dropped
     * task shows.
     */
    void awaitGone(String... ids) {
        await().atMost(Duration.ofSeconds(10))
                .until(() -> Arrays.stream(ids).allMatch(id -> storage.getTaskById(id) == null));
    }

    @Test
    void startRegistersEnabledHandlersByTopic() {
        // Topic "disabled" is absent because its handler sets enabled = false.
        assertEquals(new HashSet<>(Arrays.asList("none", "map", "task", "id", "two", "fails")),
                registry.getAllHandlers().keySet());
    }

    @Test
    void submitStoresTaskAndRefusesBlankTopicOrNoTime() {
        Map<String, Object> payload = Collections.singletonMap("orderId", "42");
        LocalDateTime at = LocalDateTime.now().plusHours(3);
        String id = service.submitTask("map", payload, at);

        DelayedTask stored = storage.getTaskById(id);
        assertEquals("map", stored.getTopic());
        assertEquals(payload, stored.getPayload());
        assertEquals(at, stored.getExecuteAt());

        // Both refused calls pass "refused" as the first argument, and the null is cast to select
        // the same String, String, LocalDateTime overload. The check below shows neither call
        // stored anything under that id.
        assertThrows(IllegalArgumentException.class, () -> service.submitTask("refused", " ", at));
        assertThrows(IllegalArgumentException.class, () -> service.submitTask("refused", "map", (LocalDateTime) null));
        assertNull(storage.getTaskById("refused"));
    }

    @Test
    void cancelRemovesTaskOnce() {
        LocalDateTime at = LocalDateTime.now().plusHours(3);
        String id = service.submitTask("none", at);

        // Cancel returns true once, and removes the task both from storage and from its bucket
        // hash. A second cancel, or a cancel of an unknown id, returns false.
        assertTrue(service.cancelTask(id));
        assertNull(storage.getTaskById(id));
        assertFalse(redis.opsForHash().hasKey(storage.getCurrentBucketKey(at), id));
        assertFalse(service.cancelTask(id));
        assertFalse(service.cancelTask("unknown"));
    }

    @Test
    void dueTaskRunsOnceWithItsParameterShapeAndLaterTaskWaits() {
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> payload = new HashMap<>();
        payload.put("orderId", "42");
        // Each topic exercises one handler parameter shape. The last task is due two seconds
        // later, so it must still be pending when the others are gone.
        String none = service.submitTask("none", now);
        String map = service.submitTask("map", payload, now);
        String task = service.submitTask("task", now);
        String id = service.submitTask("id", now);
        String two = service.submitTask("two", payload, now);
        String later = service.submitTask("id", now.plusSeconds(2));

        awaitGone(none, map, task, id, two);
        assertEquals(Collections.singletonList("called"), handlers.calls("none"));
        assertEquals(Collections.singletonList(payload), handlers.calls("map"));
        assertEquals(1, handlers.calls("task").size());
        // The task-shaped handler receives the DelayedTask itself, carrying the submitted id.
        assertEquals(task, ((DelayedTask) handlers.calls("task").get(0)).getId());
        assertEquals(Collections.singletonList(id), handlers.calls("id"));
        // The two-parameter handler records the id first and then the payload.
        assertEquals(Arrays.asList(two, payload), handlers.calls("two"));

        DelayedTask waiting = storage.getTaskById(later);
        assertNotNull(waiting);
        assertEquals(TaskStatus.PENDING, waiting.getStatus());

        awaitGone(later);
        // The later task reaches the same handler, so the "id" calls now hold both ids in order.
        assertEquals(Arrays.asList(id, later), handlers.calls("id"));
    }

    @Test
    void failingTaskRetriesThenIsRemoved() {
        LocalDateTime now = LocalDateTime.now();
        String fails = service.submitTask("fails", now);
        // No handler exists for "no.handler", yet the task must still leave storage.
        String noHandler = service.submitTask("no.handler", now);

        awaitGone(fails, noHandler);
        // max-retries=2 in application.properties: the first run and two retries
        assertEquals(3, handlers.calls("fails").size());
    }

    @Test
    void locksRefuseOthersUntilReleasedByOwner() {
        String key = "test:lock";
        // A successful acquire returns the owner token, and a second acquire on the held key
        // returns null.
        String owner = DistributedLockUtils.tryAcquireLock(redis, key, 30);
        assertNotNull(owner);
        assertNull(DistributedLockUtils.tryAcquireLock(redis, key, 30));

        // Releasing with a token that is not the owner's leaves the lock held.
        DistributedLockUtils.releaseLockSafely(redis, key, "not-the-owner");
        assertTrue(DistributedLockUtils.isLockHeld(redis, key, owner));
        DistributedLockUtils.releaseLockSafely(redis, key, owner);
        assertFalse(DistributedLockUtils.isLockHeld(redis, key, owner));

        String other = DistributedLockUtils.tryAcquireLock(redis, key, 30);
        long start = System.nanoTime();
        // Three attempts 100 ms apart on a held lock all fail. The elapsed time must be at least
        // 200 ms, which fits the two waits between three tries.
        assertNull(DistributedLockUtils.tryAcquireLockWithRetry(redis, key, 30, 3, 100));
        assertTrue(System.nanoTime() - start >= Duration.ofMillis(200).toNanos());
        assertTrue(DistributedLockUtils.isLockHeld(redis, key, other));

        // Force release ignores the owner. It returns true when a lock was removed and false when
        // none existed, after which a fresh acquire succeeds.
        assertTrue(DistributedLockUtils.forceReleaseLock(redis, key));
        assertFalse(DistributedLockUtils.forceReleaseLock(redis, key));
        assertNotNull(DistributedLockUtils.tryAcquireLockWithRetry(redis, key, 30, 3, 100));
    }
}
