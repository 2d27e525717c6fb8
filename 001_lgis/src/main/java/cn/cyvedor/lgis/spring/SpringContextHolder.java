/*
 * Spring bean that copies the application context into a static field when the container calls
 * setApplicationContext, letting code outside the container, such as static initializers, look up
 * beans by type.
 */
package cn.cyvedor.lgis.spring;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 获取实例
 *
 */
@Component
@ConditionalOnClass({ApplicationContextAware.class, ApplicationContext.class})
public class SpringContextHolder implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    private static void set(ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext = applicationContext;
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext ctx) throws BeansException {
        set(ctx);
    }

    public static <T> T getBean(Class<T> clazz) {
        // Throws a NullPointerException if called before the container has set the context,
        // because applicationContext is still null.
        return applicationContext.getBean(clazz);
    }
}
