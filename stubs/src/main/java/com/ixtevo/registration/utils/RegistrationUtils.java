/** Stand-in for the registration framework: the data and configuration types of an action. */
package com.ixtevo.registration.utils;

import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.action.DefaultAction;
import com.ixtevo.registration.bean.RegistrationData;

import org.springframework.core.ResolvableType;

public final class RegistrationUtils {

    private RegistrationUtils() {
    }

    /**
     * The type argument of the action (its D or C) that lies within the bound: RegistrationData gives the data type,
     * ActionConfiguration the configuration type.
     */
    public static Class<?> getActionDataType(Action<?, ?> action, Class<?> bound) {
        Class<?>[] types;
        if (action instanceof DefaultAction) {
            DefaultAction<?, ?> defaultAction = (DefaultAction<?, ?>) action;
            types = new Class<?>[] {defaultAction.getDataType(), defaultAction.getConfigurationType()};
        } else {
            types = ResolvableType.forClass(action.getClass()).as(Action.class).resolveGenerics();
        }
        for (Class<?> type : types) {
            if (type != null && bound.isAssignableFrom(type)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("The action %s has no type argument within %s", action.getClass().getName(), bound.getName()));
    }

    /**
     * The data type of the action.
     */
    public static Class<?> getActionRegistrationDataType(Action<?, ?> action) {
        return getActionDataType(action, RegistrationData.class);
    }

    /**
     * The configuration type of the action.
     */
    public static Class<?> getActionConfigurationType(Action<?, ?> action) {
        return getActionDataType(action, ActionConfiguration.class);
    }
}
