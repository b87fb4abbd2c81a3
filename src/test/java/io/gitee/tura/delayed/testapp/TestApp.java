/*
 * Configuration the tests boot, with the starter loaded through auto-configuration and one bean of
 * @Delayed handlers that record what they receive, keyed by topic. start builds a non-web context
 * from given command-line properties. flushed gives the tests a separate connection to one local
 * Redis database, emptied first.
 */
package io.gitee.tura.delayed.testapp;

import io.gitee.tura.delayed.notifier.annotation.Delayed;
import io.gitee.tura.delayed.notifier.model.DelayedTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The application the tests run: the starter loaded through spring.factories, with handlers of
 * every parameter shape that record what they get. It lives outside the starter's package, as an
 * application's beans do.
 */
@Configuration
@EnableAutoConfiguration
@Import(TestApp.Handlers.class)
public class TestApp {

    static ConfigurableApplicationContext start(String... args) {
        // Without a web server the context only runs the notifier beans, and the args override
        // settings as command-line properties.
        return new SpringApplicationBuilder(TestApp.class).web(WebApplicationType.NONE).run(args);
    }

    /** A connection of the tests' own to one database of the local Redis, flushed. */
    static StringRedisTemplate flushed(int database) {
        // The configuration keeps its default local host and port, and only the database is
        // chosen.
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        config.setDatabase(database);
        LettuceConnectionFactory factory = new LettuceConnectionFactory(config);
        // afterPropertiesSet initialises the factory; getConnection needs this first.
        factory.afterPropertiesSet();
        factory.getConnection().flushDb();
        return new StringRedisTemplate(factory);
    }

    public static class Handlers {
        /**
         * Handlers run on worker threads while the test thread reads, hence a concurrent map with
         * copy-on-write lists.
         */
        final Map<String, List<Object>> calls = new ConcurrentHashMap<>();

        List<Object> calls(String topic) {
            // The list is created on first access, so reading a topic that was never called yields
            // an empty list, not null.
            return calls.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        }

        @Delayed(topic = "none")
        public void none() {
            calls("none").add("called");
        }

        @Delayed(topic = "map")
        public void map(Map<String, Object> payload) {
            calls("map").add(payload);
        }

        @Delayed(topic = "task")
        public void task(DelayedTask task) {
            calls("task").add(task);
        }

        @Delayed(topic = "id")
        public void id(String taskId) {
            calls("id").add(taskId);
        }

        @Delayed(topic = "two")
        public void two(String taskId, Map<String, Object> payload) {
            calls("two").add(taskId);
            calls("two").add(payload);
        }

        @Delayed(topic = "fails")
        public void fails() {
            calls("fails").add("called");
            // The call is recorded before the throw, so every attempt, retries included, is
            // counted.
            throw new IllegalStateException("handler failure");
        }

        /**
         * Being disabled, this handler is left out of the registry, which the registration test
         * checks.
         */
        @Delayed(topic = "disabled", enabled = false)
        public void disabled() {
            calls("disabled").add("called");
        }
    }
}
