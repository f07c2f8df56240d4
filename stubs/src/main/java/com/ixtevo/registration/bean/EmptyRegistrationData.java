/** Stand-in for the registration framework: the data of an action that needs no input. */
package com.ixtevo.registration.bean;

/**
 * Data of an action that reads nothing from the form: it has no fields.
 */
public class EmptyRegistrationData implements RegistrationData {
}
