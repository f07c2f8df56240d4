/** Stand-in for the registration framework: the state an action leaves in its history. */
package com.ixtevo.registration.bean;

/**
 * State of an executed action.
 */
public enum RegistrationState {
    IN_PROGRESS,
    FINISHED
}
