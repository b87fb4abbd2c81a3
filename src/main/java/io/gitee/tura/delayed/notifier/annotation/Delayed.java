package io.gitee.tura.delayed.notifier.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记延迟任务处理方法的注解
 * <p>
 * 使用此注解标记的方法将被 DelayedNotifier 框架识别为延迟任务处理器。
 * 当捕获到任务后，框架会根据主题（topic）找到对应的处理方法并执行。
 * </p>
 * <p>
 * <b>使用示例:</b>
 * <pre>
 * &#064;Service
 * public class OrderService {
 *     &#064;Delayed(topic = "order.timeout.cancel")
 *     public void cancelOrder(Map&lt;String, Object&gt; payload) {
 *         // 处理订单超时取消逻辑
 *         String orderId = (String) payload.get("orderId");
 *         // ...
 *     }
 *
 *     &#064;Delayed(topic = "order.auto.confirm")
 *     public void confirmOrder(DelayedTask task) {
 *         // 处理订单自动确认逻辑
 *     }
 * }
 * </pre>
 * </p>
 * <p>
 * <b>注意事项:</b>
 * <ul>
 *   <li>标记此注解的类必须是 Spring 管理的 Bean（使用 @Service、@Component 等注解）</li>
 *   <li>方法可以接受以下参数类型（可选）:
 *       <ul>
 *         <li>无参数</li>
 *         <li>Map&lt;String, Object&gt; - 任务的 payload 数据</li>
 *         <li>DelayedTask - 完整的任务对象</li>
 *         <li>String - 任务 ID</li>
 *       </ul>
 *   </li>
 *   <li>方法抛出的异常会影响任务的重试逻辑</li>
 * </ul>
 * </p>
 *
 * @see io.gitee.tura.delayed.notifier.model.DelayedTask
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Delayed {

    /**
     * 指定此处理方法监听的主题名称
     * <p>
     * 每个主题对应一个任务类型，框架会根据这个主题将任务路由到正确的处理方法。
     * 主题名称应该具有业务含义，便于识别和管理。
     * </p>
     * <p><b>命名建议:</b></p>
     * <ul>
     *   <li>使用点号（.）进行分层命名，如: "order.timeout.cancel"</li>
     *   <li>按业务域组织，如: "user.registration.reminder", "payment.confirm.timeout"</li>
     *   <li>避免使用特殊字符，建议只使用字母、数字、点号和下划线</li>
     * </ul>
     * <p><b>示例:</b></p>
     * <pre>
     * &#064;Delayed(topic = "order.timeout.cancel")
     * &#064;Delayed(topic = "user.auto.logout")
     * &#064;Delayed(topic = "payment.reminder")
     * </pre>
     *
     * @return 主题名称，不能为空
     */
    String topic();

    /**
     * 是否启用此处理方法
     * <p>
     * 可以通过设置为 false 来临时禁用某个处理方法，
     * 而不需要删除或注释代码。这在测试或维护时很有用。
     * </p>
     * <p>
     * 默认值为 true，表示方法默认启用。
     * </p>
     *
     * @return true 表示启用，false 表示禁用
     */
    boolean enabled() default true;

}
