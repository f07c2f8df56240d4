/*
 * Mutable bean for one line of a model overview: an identifier plus eight text fields, so each
 * count and status arrives already formatted as text and nothing here computes or checks it. The
 * back-office home test reads fields of the same names, expecting "Ouvertes" or "Fermées" in
 * active and "Illimité" in maxNumber when no place total is set.
 */
package com.drarinor.objetspartages.view.model.bo;

/**
 * Une ligne de l'accueil : un modèle d'inscription, son statut et ses compteurs, déjà mis en forme.
 */
public class EnrollmentModelViewModel {

    private Long modelId;

    private String title;

    private String objectLink;

    private String active;

    private String email;

    /**
     * Counts are strings so a word can stand in for a number, as maxNumber does in the home test
     * when the model has no limit.
     */
    private String number;

    /**
     * In the home test, number counts non-canceled registrations while totalReserved sums their
     * places: a booking of 2 places plus a canceled one of 1 gives number "1" and totalReserved
     * "2".
     */
    private String totalReserved;

    private String maxNumber;

    private String numberPerUser;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getObjectLink() {
        return objectLink;
    }

    public void setObjectLink(String objectLink) {
        this.objectLink = objectLink;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTotalReserved() {
        return totalReserved;
    }

    public void setTotalReserved(String totalReserved) {
        this.totalReserved = totalReserved;
    }

    public String getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }

    public String getNumberPerUser() {
        return numberPerUser;
    }

    public void setNumberPerUser(String numberPerUser) {
        this.numberPerUser = numberPerUser;
    }
}
