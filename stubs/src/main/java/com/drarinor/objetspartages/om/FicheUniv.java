/* Stand-in for the CMS (host): a content item (fiche) of any content class. */
package com.drarinor.objetspartages.om;

public interface FicheUniv {

    String getLibelleAffichable();

    /** The content's state, a code of EtatFiche. */
    String getEtatObjet();

    String getCode();

    /** The content's id within its content class. */
    Long getIdFiche();
}
