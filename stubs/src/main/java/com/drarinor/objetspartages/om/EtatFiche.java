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

    /** The state of that code; an unknown code is refused. */
    public static EtatFiche getEtatParCode(String etat) {
        for (EtatFiche etatFiche : values()) {
            if (etatFiche.etat.equals(etat)) {
                return etatFiche;
            }
        }
        throw new IllegalArgumentException(String.format("État de fiche inconnu : %s", etat));
    }
}
