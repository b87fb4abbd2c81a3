/*
 * Wires the delayed-task beans into a Spring context: storage, handler registry, executor,
 * submission service, processor and the scheduled scanner. When delayed.notifier.redis.host is
 * set, it also builds a dedicated pooled Lettuce connection factory and string template. Storage,
 * processor and scanner prefer that dedicated template and otherwise fall back to the
 * application's StringRedisTemplate. Every bean except the two Redis ones is guarded by
 * @ConditionalOnMissingBean, so an application can supply its own replacement. The scanner can be
 * left out on its own through delayed.notifier.scanner.enabled.
 */
package io.gitee.tura.delayed.notifier.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.gitee.tura.delayed.notifier.core.BucketScanner;
import io.gitee.tura.delayed.notifier.core.DelayedTaskService;
import io.gitee.tura.delayed.notifier.core.TaskExecutor;
import io.gitee.tura.delayed.notifier.core.TaskHandlerRegistry;
import io.gitee.tura.delayed.notifier.core.TaskProcessor;
import io.gitee.tura.delayed.notifier.storage.RedisTaskStorage;
import io.gitee.tura.delayed.notifier.storage.TaskStorage;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableConfigurationProperties(DelayedNotifierProperties.class)
@ConditionalOnProperty(prefix = "delayed.notifier", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableScheduling
public class DelayedNotifierAutoConfiguration {

    /**
     * 如果配置了独立的 delayed-notifier Redis，创建专用连接工厂
     */
    @Bean
    @ConditionalOnProperty(prefix = "delayed.notifier.redis", name = "host")
    public RedisConnectionFactory delayedNotifierRedisConnectionFactory(
            DelayedNotifierProperties properties) {

        // Builds a pooled standalone connection from host, port, password and database, with the
        // pool sizes and command timeout of RedisConfig.
        DelayedNotifierProperties.RedisConfig redisConfig = properties.getRedis();

        // 创建 Redis 配置
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        // An unset port, password or database keeps the RedisConfig defaults of 6379, an empty
        // password and database 0.
        config.setHostName(redisConfig.getHost());
        config.setPort(redisConfig.getPort());
        config.setPassword(redisConfig.getPassword());
        config.setDatabase(redisConfig.getDatabase());

        GenericObjectPoolConfig<?> poolConfig = new GenericObjectPoolConfig<>();
        // maxActive becomes the pool's maxTotal, so with the default of 8 no more than eight
        // connections are open at once; minIdle 0 keeps no idle connections warm.
        poolConfig.setMaxTotal(redisConfig.getMaxActive());
        poolConfig.setMaxIdle(redisConfig.getMaxIdle());
        poolConfig.setMinIdle(redisConfig.getMinIdle());
        // The pooling builder relies on commons-pool2, the library that also supplies
        // GenericObjectPoolConfig; timeout, 3 seconds by default, bounds each Redis command.
        LettuceClientConfiguration clientConfig = LettucePoolingClientConfiguration.builder()
                .poolConfig(poolConfig)
                .commandTimeout(redisConfig.getTimeout())
                .build();

        // 创建连接工厂
        return new LettuceConnectionFactory(config, clientConfig);
    }

    /**
     * Created under the same host condition as the factory, so the two exist together; the
     * parameter name matches the factory's bean name, which Spring uses to pick it when another
     * RedisConnectionFactory is also defined.
     */
    @Bean
    @ConditionalOnProperty(prefix = "delayed.notifier.redis", name = "host")
    public StringRedisTemplate delayedNotifierStringRedisTemplate(RedisConnectionFactory delayedNotifierRedisConnectionFactory) {
        StringRedisTemplate template = new StringRedisTemplate();
        template.setConnectionFactory(delayedNotifierRedisConnectionFactory);

        // 设置序列化器
        template.setKeySerializer(new StringRedisSerializer());
        // Keys, values, hash keys and hash values are all read and written as plain strings.
        template.setValueSerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(new StringRedisSerializer());

        template.afterPropertiesSet();
        return template;
    }

    /**
     * Both templates are optional: the qualified one exists only when delayed.notifier.redis.host
     * is set, and the plain one only when the application or Spring Boot provides a
     * StringRedisTemplate.
     */
    @Bean
    @ConditionalOnMissingBean
    public TaskStorage taskStorage(
            @Autowired(required = false) @Qualifier("delayedNotifierStringRedisTemplate") StringRedisTemplate delayedNotifierStringRedisTemplate,
            @Autowired(required = false) StringRedisTemplate stringRedisTemplate,
            DelayedNotifierProperties properties) {

        // 配置 ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();
        // JavaTimeModule lets the mapper handle java.time values such as a task's LocalDateTime
        // fields, which plain Jackson rejects.
        objectMapper.registerModule(new JavaTimeModule());

        // 优先使用 delayed-notifier Redis，否则用默认 Redis
        StringRedisTemplate template = delayedNotifierStringRedisTemplate != null
                ? delayedNotifierStringRedisTemplate
                : stringRedisTemplate;

        // Stops context startup with a message naming both configuration routes, instead of
        // building storage on a null template.
        if (template == null) {
            throw new IllegalStateException(
                    "Redis configuration is required. Please configure spring.redis or delayed.notifier.redis");
        }

        return new RedisTaskStorage(template, objectMapper, properties);
    }

    @Bean
    @ConditionalOnMissingBean
    public TaskHandlerRegistry taskHandlerRegistry(ApplicationContext applicationContext) {
        // Created here although the class also carries @Component; its @PostConstruct scan runs
        // once, when this bean is initialised.
        return new TaskHandlerRegistry(applicationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    public TaskExecutor delayedNotifierTaskExecutor(TaskHandlerRegistry registry) {
        return new TaskExecutor(registry);
    }

    @Bean
    @ConditionalOnMissingBean
    public DelayedTaskService delayedTaskService(TaskStorage taskStorage) {
        return new DelayedTaskService(taskStorage);
    }

    @Bean
    @ConditionalOnMissingBean
    public TaskProcessor taskProcessor(
            DelayedNotifierProperties properties,
            TaskStorage taskStorage,
            TaskExecutor taskExecutor,
            @Autowired(required = false) @Qualifier("delayedNotifierStringRedisTemplate") StringRedisTemplate delayedNotifierStringRedisTemplate,
            @Autowired(required = false) StringRedisTemplate stringRedisTemplate) {

        // Same choice as the storage bean: the dedicated template when present, otherwise the
        // default one, and a missing template stops startup.
        StringRedisTemplate template = delayedNotifierStringRedisTemplate != null
                ? delayedNotifierStringRedisTemplate
                : stringRedisTemplate;

        if (template == null) {
            throw new IllegalStateException(
                    "Redis configuration is required. Please configure spring.redis or delayed.notifier.redis");
        }

        return new TaskProcessor(properties, taskStorage, taskExecutor, template);
    }

    /**
     * Left out when delayed.notifier.scanner.enabled is set to anything but true; this instance
     * can then still submit tasks but runs no scan.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "delayed.notifier.scanner", name = "enabled", havingValue = "true", matchIfMissing = true)
    public BucketScanner bucketScanner(
            DelayedNotifierProperties properties,
            TaskStorage taskStorage,
            TaskProcessor taskProcessor,
            @Autowired(required = false) @Qualifier("delayedNotifierStringRedisTemplate") StringRedisTemplate delayedNotifierStringRedisTemplate,
            @Autowired(required = false) StringRedisTemplate stringRedisTemplate) {

        // Picks the template the same way but without the null check; the scanner uses it only for
        // its scan lock.
        StringRedisTemplate template = delayedNotifierStringRedisTemplate != null
                ? delayedNotifierStringRedisTemplate
                : stringRedisTemplate;

        return new BucketScanner(properties, taskStorage, taskProcessor, template);
    }
}
