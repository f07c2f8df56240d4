/** Stand-in for the registration framework: the base of a registration model (a form attached to a content). */
package com.ixtevo.registration.bean;

import com.ixtevo.registration.action.ActionConfiguration;

import java.io.Serializable;
import java.util.Map;

/**
 * A model: its id, the id of the descriptor that gives its actions, and one configuration per action id.
 */
public class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String modelDescriptorId;

    private Map<String, ? extends ActionConfiguration> actionConfigurationById;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getModelDescriptorId() {
        return modelDescriptorId;
    }

    public void setModelDescriptorId(String modelDescriptorId) {
        this.modelDescriptorId = modelDescriptorId;
    }

    public Map<String, ? extends ActionConfiguration> getActionConfigurationById() {
        return actionConfigurationById;
    }

    public void setActionConfigurationById(Map<String, ? extends ActionConfiguration> actionConfigurationById) {
        this.actionConfigurationById = actionConfigurationById;
    }
}
