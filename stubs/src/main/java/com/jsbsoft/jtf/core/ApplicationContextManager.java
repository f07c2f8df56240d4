package com.jsbsoft.jtf.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the CMS (host): the registry of the Spring contexts of the core and of each
 * extension, by id, in the order they were registered.
 */
public final class ApplicationContextManager {

    public static final String CORE = "core";

    private static final Map<String, ApplicationContext> CONTEXTS = new LinkedHashMap<>();

    private ApplicationContextManager() {
    }

    public static void register(String id, ApplicationContext context) {
        CONTEXTS.put(id, context);
    }

    public static void clear() {
        CONTEXTS.clear();
    }

    /**
     * The registered contexts, in registration order.
     */
    public static Collection<ApplicationContext> getContexts() {
        return new ArrayList<>(CONTEXTS.values());
    }

    /**
     * The bean of that id in the context of that id, null when the context or the bean is absent.
     */
    public static <T> T getBean(String contextId, String beanId, Class<T> type) {
        ApplicationContext context = CONTEXTS.get(contextId);
        if (context == null || beanId == null || !context.containsBean(beanId)) {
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
}
