/*
 * Class-level Bean Validation constraint, checked at run time by MaximumPlacesReachedValidator on
 * the whole annotated object, with the standard message, groups and payload members.
 */
package com.ixtevo.validation.constraint;

import com.ixtevo.validation.validator.MaximumPlacesReachedValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Le nombre de places demandé ne doit pas dépasser le nombre de places restantes.
 */
@Documented
@Constraint(validatedBy = MaximumPlacesReachedValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MaximumPlacesReached {

    /**
     * ${remaining} is an expression placeholder filled in when the message is interpolated.
     */
    String message() default "Le nombre de places demandé dépasse le nombre de places restantes (${remaining}).";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
