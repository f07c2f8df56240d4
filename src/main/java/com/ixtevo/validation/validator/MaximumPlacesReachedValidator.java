/*
 * Bean validation constraint that rejects an enrollment asking for more places than remain for its
 * metatag. The service is looked up once per validator instance, and each check queries the
 * current remaining count.
 */
package com.ixtevo.validation.validator;

import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.ixtevo.service.impl.ServiceManager;
import com.ixtevo.validation.constraint.MaximumPlacesReached;
import com.drarinor.objetspartages.service.EnrollmentService;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.constraintvalidation.HibernateConstraintValidatorContext;

public class MaximumPlacesReachedValidator implements ConstraintValidator<MaximumPlacesReached, AbstractEnrollmentRegistrationData> {

    private final EnrollmentService enrollmentService;

    public MaximumPlacesReachedValidator() {
        enrollmentService = (EnrollmentService) ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
    }

    @Override
    public void initialize(MaximumPlacesReached constraintAnnotation) {
        // nothing to initialize for now
    }

    @Override
    public boolean isValid(AbstractEnrollmentRegistrationData value, ConstraintValidatorContext context) {
        // A null count from the service is accepted. Otherwise the request passes when it fits
        // exactly. For example, 3 remaining accepts 3 places and rejects 4.
        Integer remaining = enrollmentService.getRemainingPlaces(value.getMetaId());
        HibernateConstraintValidatorContext hibernateContext = (HibernateConstraintValidatorContext) context;
        // Exposes the count to the constraint message expression as the variable "remaining".
        hibernateContext.addExpressionVariable("remaining", remaining);
        if (remaining == null || remaining >= value.getNumberOfPlaces()) {
            return true;
        }
        return false;
    }
}
