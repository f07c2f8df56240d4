/** Stand-in for the registration framework: thrown when an action failed while it ran. */
package com.ixtevo.registration.exception;

public class RegistrationExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationExecutionException(String message) {
        super(message);
    }

    public RegistrationExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
