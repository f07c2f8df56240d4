/** Stand-in for the registration framework: the usual base of actions, which knows its data and configuration types. */
package com.ixtevo.registration.action;

import com.ixtevo.registration.bean.RegistrationData;

import org.springframework.core.ResolvableType;

/**
 * Base of the actions; the type arguments given by the subclass name the action's data and configuration types.
 */
public abstract class DefaultAction<D extends RegistrationData, C extends ActionConfiguration> implements Action<D, C> {

    /**
     * The data type D of this action.
     */
    public Class<?> getDataType() {
        return resolveTypeArgument(0);
    }

    /**
     * The configuration type C of this action.
     */
    public Class<?> getConfigurationType() {
        return resolveTypeArgument(1);
    }

    private Class<?> resolveTypeArgument(int index) {
        Class<?> type = ResolvableType.forClass(getClass()).as(DefaultAction.class).getGeneric(index).resolve();
        if (type == null) {
            throw new IllegalStateException(String.format("The action %s does not give the type arguments of DefaultAction", getClass().getName()));
        }
        return type;
    }
}
