/* Stand-in for the CMS (host): the context of the current request, i.e. who makes it. */
package com.drarinor.utils;

import com.drarinor.objetspartages.om.AutorisationBean;

public class ContexteUniv {

    private final String code;

    private final String prenom;

    private final String nom;

    private final String adresseMail;

    private final AutorisationBean autorisation;

    public ContexteUniv(String code, String prenom, String nom, String adresseMail, AutorisationBean autorisation) {
        this.code = code;
        this.prenom = prenom;
        this.nom = nom;
        this.adresseMail = adresseMail;
        this.autorisation = autorisation;
    }

    /** The signed-in user's code, null for an anonymous visitor. */
    public String getCode() {
        return code;
    }

    /** The signed-in user's rights, null for an anonymous visitor. */
    public AutorisationBean getAutorisation() {
        return autorisation;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getNom() {
        return nom;
    }

    public String getAdresseMail() {
        return adresseMail;
    }
}
