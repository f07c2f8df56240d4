/*
 * Holds a model id with its e-mail recipients, kept as one unparsed string.
 */
package com.drarinor.objetspartages.view.model.bo;

public class EnrollmentMailModel {
    private String emails;
    private Long modelId;

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
