/*
 * Builds a topic-to-handler map once, in @PostConstruct, by walking every bean in the context and
 * collecting methods that carry an enabled @Delayed with a non-blank topic. Beans whose classes
 * belong to Spring or to this library are skipped. Afterwards lookups only read the map, so a
 * handler bean that appears after this point is never found. HandlerMethod pairs a bean with its
 * method and adapts the call to the method's parameter list. When two methods share a topic, the
 * one put last replaces the earlier one.
 */
package io.gitee.tura.delayed.notifier.core;

import io.gitee.tura.delayed.notifier.annotation.Delayed;
import io.gitee.tura.delayed.notifier.model.DelayedTask;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;

@Component
public class TaskHandlerRegistry {

    private static final Logger log = LoggerFactory.getLogger(TaskHandlerRegistry.class);
    private final ApplicationContext applicationContext;
    private final Map<String, HandlerMethod> handlerMap = new ConcurrentHashMap<>();

    public TaskHandlerRegistry(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    public void registerHandlers() {
        log.debug("=== Starting to register @Delayed handlers ===");

        String[] beanNames = applicationContext.getBeanDefinitionNames();
        log.debug("Total beans in context: {}", beanNames.length);

        for (String beanName : beanNames) {
            // getBean creates any bean that does not exist yet, so this pass can instantiate lazy
            // beans during startup.
            Object bean = applicationContext.getBean(beanName);
            // The target class is used so that annotations on the user's class are found behind a
            // proxy; the stored bean is still the object the context returned.
            Class<?> targetClass = AopUtils.getTargetClass(bean);
            if (targetClass == null) {
                targetClass = bean.getClass();
            }

            // 跳过 Spring 容器内部的类
            String className = targetClass.getName();
            if (className.startsWith("org.springframework") ||
                    className.startsWith("io.gitee.tura.delayed.notifier")) {
                continue;
            }


            // 只扫描用户自定义的类
            Method[] methods = targetClass.getDeclaredMethods();

            for (Method method : methods) {
                // findMergedAnnotation also finds @Delayed when it is present as a
                // meta-annotation.
                Delayed delayed = AnnotatedElementUtils.findMergedAnnotation(method, Delayed.class);
                if (delayed != null && delayed.enabled()) {
                    String topic = delayed.topic();

                    if (topic == null || topic.trim().isEmpty()) {
                        log.warn("Topic is empty for method: {}.{}, skipping",
                                targetClass.getSimpleName(), method.getName());
                        continue;
                    }

                    // 设置方法可访问
                    if (!method.isAccessible()) {
                        // Needed so that private or package-private handler methods can be called
                        // by reflection.
                        method.setAccessible(true);
                    }

                    HandlerMethod handlerMethod = new HandlerMethod(bean, method);
                    handlerMap.put(topic, handlerMethod);

                    log.info("✓ Registered handler for topic: '{}' -> {}.{}",
                            topic, targetClass.getSimpleName(), method.getName());
                }
            }
        }

        log.debug("Handler registration completed. Total handlers registered: {}", handlerMap.size());

        if (handlerMap.isEmpty()) {
            log.warn("No @Delayed handlers found! Please check:");
            log.warn("1. Are your handler methods annotated with @Delayed(topic='xxx')?");
            log.warn("2. Are your handler classes annotated with @Service or @Component?");
            log.warn("3. Is component scan configured correctly?");
            log.warn("4. Check if the class is not being proxied incorrectly");
        }

    }

    public HandlerMethod getHandler(String topic) {
        return handlerMap.get(topic);
    }

    public boolean hasHandler(String topic) {
        return handlerMap.containsKey(topic);
    }

    public Map<String, HandlerMethod> getAllHandlers() {
        // Returns the live map, so changes made through it affect later lookups.
        return handlerMap;
    }

    public static class HandlerMethod {
        private final Object bean;
        private final Method method;

        public HandlerMethod(Object bean, Method method) {
            this.bean = bean;
            this.method = method;
        }

        public Object getBean() {
            return bean;
        }

        public Method getMethod() {
            return method;
        }

        /**
         * Parameter types are compared with ==, so a parameter declared as HashMap or Object
         * matches none of the cases; for example, (String id, Map payload) falls through to the
         * loop and receives the id and the payload. Reflection wraps an exception thrown by a
         * handler in InvocationTargetException, and that is what callers receive.
         */
        public void invoke(DelayedTask task) throws Exception {
            Class<?>[] paramTypes = method.getParameterTypes();

            if (paramTypes.length == 0) {
                method.invoke(bean);
            } else if (paramTypes.length == 1 && paramTypes[0] == DelayedTask.class) {
                method.invoke(bean, task);
            } else if (paramTypes.length == 1 && paramTypes[0] == Map.class) {
                method.invoke(bean, task.getPayload());
            } else if (paramTypes.length == 1 && paramTypes[0] == String.class) {
                method.invoke(bean, task.getId());
            } else {
                // Each parameter gets the task, its payload or its id by the same types; any
                // other type gets null
                Object[] args = new Object[paramTypes.length];
                for (int i = 0; i < paramTypes.length; i++) {
                    args[i] = paramTypes[i] == DelayedTask.class ? task
                            : paramTypes[i] == Map.class ? task.getPayload()
                            : paramTypes[i] == String.class ? task.getId() : null;
                }
                method.invoke(bean, args);
            }
        }
    }
}
