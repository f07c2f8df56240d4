/*
 * Holds the collection of enrollment model view models for the back-office home view.
 */
package com.drarinor.objetspartages.view.model.bo;

import java.util.Collection;

public class EnrollmentHomeViewModel {

    private Collection<EnrollmentModelViewModel> models;

    public Collection<EnrollmentModelViewModel> getModels() {
        return models;
    }

    public void setModels(final Collection<EnrollmentModelViewModel> models) {
        this.models = models;
    }
}
