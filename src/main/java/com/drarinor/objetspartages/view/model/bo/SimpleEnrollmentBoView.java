/*
 * Mutable back-office view of one registration: identifiers tying it to its registration, model
 * and content, the registrant's name, email and places, its state, raw form values, the moderation
 * choices and a history rendered as text lines. It only stores what callers set, keeping maps and
 * collections by reference; nothing is derived or validated here.
 */
package com.drarinor.objetspartages.view.model.bo;

import com.ixtevo.registration.bean.EnrollmentState;
import java.util.Collection;
import java.util.Map;

/**
 * Vue back-office d'une inscription.
 */
public class SimpleEnrollmentBoView {

    private Long registrationId;

    private Long modelId;

    private Long metaId;

    private String name;

    private String email;

    private Integer numberOfPlaces;

    /**
     * Kept as formatted text; the list test expects two digits, two digits and a four-digit year
     * separated by slashes.
     */
    private String creationDate;

    private EnrollmentState state;

    /**
     * Form values keyed by their full field names, such as
     * simple_enrollment_registration_data.email in the list test.
     */
    private Map<String, Object> data;

    /**
     * Target states the registration may move to, each mapped to its action label; the list test
     * expects two entries for a booked registration and the label "Annuler" under CANCELED once it
     * is confirmed.
     */
    private Map<EnrollmentState, String> availableStates;

    /**
     * State changes already rendered as text lines; the details test expects the latest change
     * first.
     */
    private Collection<String> history;

    private String specificFragment;

    private String extensionId;

    public Long getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(Long registrationId) {
        this.registrationId = registrationId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getMetaId() {
        return metaId;
    }

    public void setMetaId(Long metaId) {
        this.metaId = metaId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getNumberOfPlaces() {
        return numberOfPlaces;
    }

    public void setNumberOfPlaces(Integer numberOfPlaces) {
        this.numberOfPlaces = numberOfPlaces;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public EnrollmentState getState() {
        return state;
    }

    public void setState(EnrollmentState state) {
        this.state = state;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<EnrollmentState, String> getAvailableStates() {
        return availableStates;
    }

    public void setAvailableStates(Map<EnrollmentState, String> availableStates) {
        this.availableStates = availableStates;
    }

    public Collection<String> getHistory() {
        return history;
    }

    public void setHistory(Collection<String> history) {
        this.history = history;
    }

    public String getSpecificFragment() {
        return specificFragment;
    }

    public void setSpecificFragment(String specificFragment) {
        this.specificFragment = specificFragment;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }
}
