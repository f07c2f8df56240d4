/* Stand-in for the CMS (host): the states of a content item and their codes. */
package com.drarinor.objetspartages.om;

public enum EtatFiche {

    BROUILLON("0001"),
    A_VALIDER("0002"),
    EN_LIGNE("0003"),
    A_SUPPRIMER("0004"),
    SAUVEGARDE_AUTO("0005"),
    APERCU("0006");

    private final String etat;

    EtatFiche(String etat) {
        this.etat = etat;
    }

    public String getEtat() {
        return etat;
    }
}
