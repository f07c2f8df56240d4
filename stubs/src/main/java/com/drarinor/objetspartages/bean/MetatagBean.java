/*
 * Stand-in for the CMS (host): the metatag of a content item, its identity across content classes.
 * getIdMetatag() is another name of getId().
 */
package com.drarinor.objetspartages.bean;

public class MetatagBean {

    private Long id;

    private String metaClasse;

    private String metaCodeObjet;

    private Long metaIdFiche;

    private String metaCode;

    private String metaLibelleFiche;

    private String metaEtatObjet;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdMetatag() {
        return id;
    }

    /** The content class (its full name). */
    public String getMetaClasse() {
        return metaClasse;
    }

    public void setMetaClasse(String metaClasse) {
        this.metaClasse = metaClasse;
    }

    /** The object code of the content class. */
    public String getMetaCodeObjet() {
        return metaCodeObjet;
    }

    public void setMetaCodeObjet(String metaCodeObjet) {
        this.metaCodeObjet = metaCodeObjet;
    }

    public Long getMetaIdFiche() {
        return metaIdFiche;
    }

    public void setMetaIdFiche(Long metaIdFiche) {
        this.metaIdFiche = metaIdFiche;
    }

    public String getMetaCode() {
        return metaCode;
    }

    public void setMetaCode(String metaCode) {
        this.metaCode = metaCode;
    }

    public String getMetaLibelleFiche() {
        return metaLibelleFiche;
    }

    public void setMetaLibelleFiche(String metaLibelleFiche) {
        this.metaLibelleFiche = metaLibelleFiche;
    }

    public String getMetaEtatObjet() {
        return metaEtatObjet;
    }

    public void setMetaEtatObjet(String metaEtatObjet) {
        this.metaEtatObjet = metaEtatObjet;
    }

    @Override
    public String toString() {
        return String.format("MetatagBean[id=%d, %s/%d, %s]", id, metaCodeObjet, metaIdFiche, metaLibelleFiche);
    }
}
