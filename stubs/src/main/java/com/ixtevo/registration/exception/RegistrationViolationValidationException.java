/** Stand-in for the registration framework: thrown when a bean could not be validated. */
package com.ixtevo.registration.exception;

public class RegistrationViolationValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationViolationValidationException(String message) {
        super(message);
    }

    public RegistrationViolationValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
