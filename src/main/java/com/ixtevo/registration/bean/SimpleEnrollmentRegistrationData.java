package com.ixtevo.registration.bean;

/**
 * Données du formulaire d'inscription simple (clés simple_enrollment_registration_data.*).
 */
public class SimpleEnrollmentRegistrationData extends AbstractEnrollmentRegistrationData {
}
