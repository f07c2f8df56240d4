/*
 * Mutable holder for the back-office enrollment input view. It carries the meta id, the model
 * currently chosen and the models that can be picked, keyed by string, along with a free-form
 * configuration map. The setters store the given references as they are.
 */
package com.drarinor.objetspartages.view.model.bo;

import com.ixtevo.registration.bean.DefaultEnrollmentModel;

import java.util.Map;

public class EnrollmentInputViewModel {

    private Long metaId;

    private DefaultEnrollmentModel currentModel;

    /**
     * Keys are strings chosen by whoever fills the map.
     */
    private Map<String, DefaultEnrollmentModel> availableModels;

    private Map<String, Object> configuration;

    public Long getMetaId() {
        return metaId;
    }

    public void setMetaId(Long metaId) {
        this.metaId = metaId;
    }

    public DefaultEnrollmentModel getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(DefaultEnrollmentModel currentModel) {
        this.currentModel = currentModel;
    }

    public Map<String, DefaultEnrollmentModel> getAvailableModels() {
        return availableModels;
    }

    public void setAvailableModels(Map<String, DefaultEnrollmentModel> availableModels) {
        this.availableModels = availableModels;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, Object> configuration) {
        this.configuration = configuration;
    }
}
