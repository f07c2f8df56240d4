package com.jsbsoft.jtf.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stand-in for the CMS (host): the registry of the Spring contexts of the core and of each
 * extension, by id, in the order they were registered.
 */
public final class ApplicationContextManager {

    public static final String CORE = "core";

    private static final Map<String, ApplicationContext> CONTEXTS = new LinkedHashMap<>();

    private ApplicationContextManager() {
    }

    public static synchronized void register(String id, ApplicationContext context) {
        CONTEXTS.put(id, context);
    }

    public static synchronized void clear() {
        CONTEXTS.clear();
    }

    /**
     * The registered contexts that are running, in registration order.
     */
    public static synchronized Collection<ApplicationContext> getContexts() {
        Collection<ApplicationContext> contexts = new ArrayList<>();
        for (ApplicationContext context : CONTEXTS.values()) {
            if (isRunning(context)) {
                contexts.add(context);
            }
        }
        return contexts;
    }

    /**
     * The bean of that id in the context of that id, null when the context or the bean is absent.
     */
    public static <T> T getBean(String contextId, String beanId, Class<T> type) {
        ApplicationContext context;
        synchronized (ApplicationContextManager.class) {
            context = CONTEXTS.get(contextId);
        }
        if (context == null || beanId == null || !isRunning(context) || !context.containsBean(beanId)) {
            return null;
        }
        return context.getBean(beanId, type);
    }

    public static <T> T getCoreContextBean(String beanId, Class<T> type) {
        return getBean(CORE, beanId, type);
    }

    /**
     * Every bean of that type, by bean name, over the registered contexts in registration order;
     * each context gives its own beans only (not its parent's). A name met twice keeps the first bean.
     */
    public static <T> Map<String, T> getAllBeansOfType(Class<T> type) {
        Map<String, T> beans = new LinkedHashMap<>();
        for (ApplicationContext context : getContexts()) {
            for (Map.Entry<String, T> entry : context.getBeansOfType(type).entrySet()) {
                beans.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return beans;
    }

    private static boolean isRunning(ApplicationContext context) {
        return !(context instanceof ConfigurableApplicationContext) || ((ConfigurableApplicationContext) context).isActive();
    }
}
