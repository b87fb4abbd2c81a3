/*
 * Starts a Spring Boot application whose command-line runner turns its arguments into one delayed
 * task and hands it to DelayedTaskService. The first argument is the topic, the second is the
 * delay in seconds added to the current time, and every later argument becomes a payload entry.
 * The id returned by the service is logged, and handlers such as GreetingHandler pick up the task
 * when the scanner finds it due.
 */
package io.gitee.tura.delayed.example;

import io.gitee.tura.delayed.notifier.core.DelayedTaskService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Submits one task from the arguments: topic, delay in seconds, then key=value payload pairs.
 * The application keeps running, so the scanner fires the task when it is due.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner submitFromArgs(DelayedTaskService delayedTaskService) {
        return args -> {
            // With fewer than two arguments it only logs the usage line and submits nothing.
            if (args.length < 2) {
                log.info("Usage: <topic> <delaySeconds> [key=value ...]");
                return;
            }
            Map<String, Object> payload = new HashMap<>();
            for (int i = 2; i < args.length; i++) {
                // A limit of 2 splits at the first '=' only, so "a=b=c" gives key "a" and value
                // "b=c", and an argument with no '=' maps to an empty string. A repeated key keeps
                // the last value.
                String[] pair = args[i].split("=", 2);
                payload.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            // A non-numeric delay makes Long.parseLong throw before anything is submitted.
            LocalDateTime executeAt = LocalDateTime.now().plusSeconds(Long.parseLong(args[1]));
            String taskId = delayedTaskService.submitTask(args[0], payload, executeAt);
            log.info("Submitted task {} on topic {} for {}", taskId, args[0], executeAt);
        };
    }
}
