/*
 * Spring component whose greet method is the @Delayed handler for topic "example.greeting" and
 * prints the payload map it receives.
 */
package io.gitee.tura.delayed.example;

import io.gitee.tura.delayed.notifier.annotation.Delayed;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GreetingHandler {

    @Delayed(topic = "example.greeting")
    public void greet(Map<String, Object> payload) {
        System.out.println("Handler fired with payload: " + payload);
    }
}
