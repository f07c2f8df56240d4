/*
 * Mutable row linking an enrollment model to a content meta entry by their identifiers, with its
 * own id; toString prints all three for logs.
 */
package com.ixtevo.registration.bean;

/**
 * Lien entre un modèle d'inscription et le metatag d'un contenu (table ENROLLMENT_MODEL_META).
 */
public class EnrollmentModelMetaBean {

    private Long id;

    private Long metaId;

    private Long modelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMetaId() {
        return metaId;
    }

    public void setMetaId(Long metaId) {
        this.metaId = metaId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public String toString() {
        // %s accepts null, so an unsaved row prints id=null rather than failing.
        return String.format("id=%s, metaId=%s, modelId=%s", id, metaId, modelId);
    }
}
