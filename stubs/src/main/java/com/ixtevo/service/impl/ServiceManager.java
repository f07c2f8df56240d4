package com.ixtevo.service.impl;

import com.jsbsoft.jtf.core.ApplicationContextManager;

import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;

/**
 * Stand-in for the CMS (host): finds the service of a bean type among the beans of the
 * registered Spring contexts.
 */
public final class ServiceManager {

    private ServiceManager() {
    }

    /**
     * The AbstractServiceBean whose bean type is that class, looked for in the registered contexts in
     * their order; null when no context holds one.
     */
    @SuppressWarnings("unchecked")
    public static <S> S getServiceForBean(Class<?> beanClass) {
        for (ApplicationContext context : ApplicationContextManager.getContexts()) {
            for (AbstractServiceBean<?, ?> service : context.getBeansOfType(AbstractServiceBean.class).values()) {
                Class<?> serviceBeanClass = ResolvableType.forClass(service.getClass()).as(AbstractServiceBean.class).resolveGeneric(0);
                if (beanClass.equals(serviceBeanClass)) {
                    return (S) service;
                }
            }
        }
        return null;
    }
}
