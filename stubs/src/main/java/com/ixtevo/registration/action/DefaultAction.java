/** Stand-in for the registration framework: the usual base of actions. */
package com.ixtevo.registration.action;

import com.ixtevo.registration.bean.RegistrationData;

/**
 * Base of the actions; the type arguments given by the subclass name the action's data and configuration types
 * (see RegistrationUtils).
 */
public abstract class DefaultAction<D extends RegistrationData, C extends ActionConfiguration> implements Action<D, C> {
}
