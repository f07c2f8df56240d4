/** Stand-in for the registration framework: one step run on a submitted registration. */
package com.ixtevo.registration.action;

import com.ixtevo.registration.action.history.ActionHistory;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.exception.RegistrationExecutionException;

/**
 * An action of a model descriptor.
 *
 * @param <D> the type of the data the action reads from the form
 * @param <C> the type of the configuration the model gives the action
 */
public interface Action<D extends RegistrationData, C extends ActionConfiguration> {

    /**
     * Runs the action on the registration and returns what it did.
     */
    ActionHistory execute(D data, C configuration, Registration registration, String identity, String actionID)
        throws RegistrationExecutionException;
}
