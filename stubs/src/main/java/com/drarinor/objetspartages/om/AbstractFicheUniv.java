/* Stand-in for the CMS (host): what every content class of the stand-in holds. */
package com.drarinor.objetspartages.om;

public abstract class AbstractFicheUniv implements FicheUniv {

    private Long idFiche;

    private String code;

    private String libelle;

    private String etatObjet;

    @Override
    public String getLibelleAffichable() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    @Override
    public String getEtatObjet() {
        return etatObjet;
    }

    public void setEtatObjet(String etatObjet) {
        this.etatObjet = etatObjet;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public Long getIdFiche() {
        return idFiche;
    }

    public void setIdFiche(Long idFiche) {
        this.idFiche = idFiche;
    }
}
