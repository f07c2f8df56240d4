/*
 * Mutable bean carrying what a public enrollment form for one content needs: the content's meta
 * identifier, a title, a place cap, the current enrollment model, an existing registration and its
 * form values. It holds references as set, with no validation or defaults, so any field may be
 * null.
 */
package com.drarinor.objetspartages.view.model.fo;

import com.ixtevo.registration.bean.DefaultEnrollmentModel;
import com.ixtevo.registration.bean.Registration;
import java.util.Map;

/**
 * Formulaire d'inscription du site pour un contenu.
 */
public class EnrollmentFoViewModel {

    private Long metaId;

    private String enrollmentTitle;

    /**
     * Boxed, so it can be null when no limit is set; callers must check before unboxing to int.
     */
    private Integer maxPlaces;

    private DefaultEnrollmentModel currentModel;

    private Registration registration;

    /**
     * Form values by field name, held apart from the registration object itself.
     */
    private Map<String, Object> registrationData;

    public Long getMetaId() {
        return metaId;
    }

    public void setMetaId(Long metaId) {
        this.metaId = metaId;
    }

    public String getEnrollmentTitle() {
        return enrollmentTitle;
    }

    public void setEnrollmentTitle(String enrollmentTitle) {
        this.enrollmentTitle = enrollmentTitle;
    }

    public Integer getMaxPlaces() {
        return maxPlaces;
    }

    public void setMaxPlaces(Integer maxPlaces) {
        this.maxPlaces = maxPlaces;
    }

    public DefaultEnrollmentModel getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(DefaultEnrollmentModel currentModel) {
        this.currentModel = currentModel;
    }

    public Registration getRegistration() {
        return registration;
    }

    public void setRegistration(Registration registration) {
        this.registration = registration;
    }

    public Map<String, Object> getRegistrationData() {
        return registrationData;
    }

    public void setRegistrationData(Map<String, Object> registrationData) {
        this.registrationData = registrationData;
    }
}
