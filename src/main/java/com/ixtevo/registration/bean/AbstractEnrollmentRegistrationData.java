/*
 * Mutable base for the values a registrant submits on an enrollment form: the content's meta
 * identifier, name and last name, email, number of places, state, title and locale. The
 * @MaximumPlacesReached constraint sits on the class, so its validator receives the whole object
 * rather than one field and can weigh the requested places against the model. The simple form's
 * subclass adds no fields.
 */
package com.ixtevo.registration.bean;

import com.ixtevo.validation.constraint.MaximumPlacesReached;

/**
 * Données saisies par l'inscrit, communes à tous les formulaires d'inscription.
 */
@MaximumPlacesReached
public abstract class AbstractEnrollmentRegistrationData implements RegistrationData {

    private Long metaId;

    private String name;

    private String lastName;

    private String email;

    /**
     * Boxed, so a form posted without a count leaves it null; the home test expects such a
     * submission to count as one reserved place.
     */
    private Integer numberOfPlaces;

    /**
     * Starts null; the enrollment action fills in BOOKED only while it is still null.
     */
    private EnrollmentState state;

    private String title;

    private String locale;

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

    public EnrollmentState getState() {
        return state;
    }

    public void setState(EnrollmentState state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
