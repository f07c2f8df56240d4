/** Stand-in for the registration framework: the configuration a model gives one of its actions. */
package com.ixtevo.registration.action;

import java.io.Serializable;

/**
 * Marker of the configuration beans of actions; each action of a descriptor has its own configuration type.
 */
public interface ActionConfiguration extends Serializable {
}
