/*
 * Gives static callers beans by name through the context Spring handed this component. Each new
 * context that scans it overwrites the field, and getBean called before any context exists throws
 * NullPointerException.
 */
package common.session.service;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文，供非Spring管理的调用方（如SessionServiceFactory）取得bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringUtil.applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
