/** Stand-in for the registration framework: the data one action of a registration holds. */
package com.ixtevo.registration.bean;

import java.io.Serializable;

/**
 * Marker of the data beans of registrations; each action of a descriptor has its own data type.
 */
public interface RegistrationData extends Serializable {
}
