/** Stand-in for the registration framework: thrown when a model (or its descriptor) cannot be found. */
package com.ixtevo.registration.exception;

public class RegistrationModelNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistrationModelNotFoundException(String message) {
        super(message);
    }

    public RegistrationModelNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
