/*
 * Mutable holder pairing one model identifier with the registration views listed for it; no
 * checks, and nulls are allowed.
 */
package com.drarinor.objetspartages.view.model.bo;

import java.util.Collection;

/**
 * Liste des inscriptions d'un modèle.
 */
public class EnrollmentListViewModel {

    private Long modelId;

    /**
     * Holds registration views, whatever the field name suggests; the setter keeps the caller's
     * collection reference.
     */
    private Collection<SimpleEnrollmentBoView> models;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Collection<SimpleEnrollmentBoView> getModels() {
        return models;
    }

    public void setModels(Collection<SimpleEnrollmentBoView> models) {
        this.models = models;
    }
}
