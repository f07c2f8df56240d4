/*
 * Mutable settings of the enrollment step: an open flag, optional start and end dates, a place
 * total, a per-user cap and an authentication flag. Its single check, isDateInputValid, is a Bean
 * Validation @AssertTrue property, so a validator calls it along with the other getters and a
 * false result becomes a constraint violation. The content-editing test shows such a violation
 * blocking the save when the start date follows the end date.
 */
package com.ixtevo.registration.action;

import com.drarinor.objetspartages.util.EnrollmentUtil;

import java.util.Date;

import javax.validation.constraints.AssertTrue;

/**
 * Configuration de l'action d'inscription : ouverture, période, places et authentification.
 */
public class EnrollmentActionConfiguration implements ActionConfiguration {

    private boolean active;

    private Date startDate;

    private Date endDate;

    /**
     * Boxed counts may be null; the home test shows a model saved without a place total as
     * "Illimité".
     */
    private Integer availablePlaces;

    private Integer maxPlacesPerUser;

    private boolean authenticated;

    /**
     * La date de début doit précéder la date de fin quand les deux sont renseignées.
     */
    @AssertTrue(message = "La date de début doit précéder la date de fin.")
    public boolean isDateInputValid() {
        return EnrollmentUtil.isDateInputValid(startDate, endDate);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getAvailablePlaces() {
        return availablePlaces;
    }

    public void setAvailablePlaces(Integer availablePlaces) {
        this.availablePlaces = availablePlaces;
    }

    public Integer getMaxPlacesPerUser() {
        return maxPlacesPerUser;
    }

    public void setMaxPlacesPerUser(Integer maxPlacesPerUser) {
        this.maxPlacesPerUser = maxPlacesPerUser;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
