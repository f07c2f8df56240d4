/*
 * Mutable row of one enrollment: its id, the registration it belongs to, its model, and the
 * registrant's name, last name, email and places. It only carries values; the back-office tests
 * expect deleting a registration to remove its row and purging a model to remove all of them.
 */
package com.ixtevo.registration.bean;

/**
 * Une ligne de la table ENROLLMENT : l'inscription liée à une préinscription.
 */
public class SimpleEnrollmentBean {

    private Long id;

    /**
     * Links back to the registration; the delete test looks these rows up by this key.
     */
    private Long registrationId;

    private Long modelId;

    private String name;

    private String lastName;

    private String email;

    private Integer numberOfPlaces;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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
}
