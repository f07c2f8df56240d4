/*
 * Mutable record of one state change of a registration: which registration, the new state, when it
 * happened and who made it. Plain accessors only; the details test reads such changes newest
 * first, rendered as lines ending in "par manager".
 */
package com.ixtevo.registration.bean;

import java.util.Date;

/**
 * Une ligne de l'historique des états d'une inscription (table ENROLLMENT_STATE_HISTORY).
 */
public class EnrollmentStateHistoryBean {

    private Long id;

    private Long registrationId;

    /**
     * The test notes this date is stored to the second, so two changes within one second sort as
     * ties.
     */
    private Date lastModificationDate;

    private String lastIdentity;

    private EnrollmentState state;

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

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public String getLastIdentity() {
        return lastIdentity;
    }

    public void setLastIdentity(String lastIdentity) {
        this.lastIdentity = lastIdentity;
    }

    public EnrollmentState getState() {
        return state;
    }

    public void setState(EnrollmentState state) {
        this.state = state;
    }
}
