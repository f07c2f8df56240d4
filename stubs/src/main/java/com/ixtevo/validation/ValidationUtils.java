/** Stand-in for the registration framework: Bean Validation of registration beans. */
package com.ixtevo.validation;

import com.ixtevo.registration.exception.RegistrationViolationValidationException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;

public final class ValidationUtils {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private ValidationUtils() {
    }

    /**
     * Validates the bean with its constraints and returns the violations (empty when valid).
     *
     * @throws RegistrationViolationValidationException when the bean is null or a constraint cannot be checked
     */
    public static <T> Set<ConstraintViolation<T>> validateBean(T bean) throws RegistrationViolationValidationException {
        if (bean == null) {
            throw new RegistrationViolationValidationException("No bean to validate");
        }
        try {
            return VALIDATOR.validate(bean);
        } catch (ValidationException e) {
            throw new RegistrationViolationValidationException(String.format("The bean %s cannot be validated", bean.getClass().getName()), e);
        }
    }
}
