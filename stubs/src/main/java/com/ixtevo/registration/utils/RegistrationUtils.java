/** Stand-in for the registration framework: the data and configuration types of an action. */
package com.ixtevo.registration.utils;

import com.ixtevo.registration.action.Action;

import org.springframework.core.ResolvableType;

public final class RegistrationUtils {

    private RegistrationUtils() {
    }

    /**
     * The type argument of the action (its D or C) that lies within the bound: RegistrationData gives the data type,
     * ActionConfiguration the configuration type.
     */
    public static Class<?> getActionDataType(Action<?, ?> action, Class<?> bound) {
        for (Class<?> type : ResolvableType.forClass(action.getClass()).as(Action.class).resolveGenerics()) {
            if (type != null && bound.isAssignableFrom(type)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("The action %s has no type argument within %s", action.getClass().getName(), bound.getName()));
    }
}
