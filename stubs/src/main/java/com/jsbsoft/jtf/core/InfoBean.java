package com.jsbsoft.jtf.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the CMS (host): the values of one request (parameters and what the processing
 * puts for the screen), plus the logical screen, the screen title, the error messages and the
 * redirection, which are kept beside the map.
 */
public class InfoBean extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private String ecranLogique;

    private String titreEcran;

    private String ecranRedirection;

    private final List<String> messagesErreur = new ArrayList<>();

    /**
     * The value under that key as that type; a value that is not a String asked as a String gives
     * its toString; null when absent.
     */
    public <T> T get(String key, Class<T> type) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (type == String.class && !(value instanceof String)) {
            return type.cast(value.toString());
        }
        return type.cast(value);
    }

    public void set(String key, Object value) {
        put(key, value);
    }

    public String getEcranLogique() {
        return ecranLogique;
    }

    public void setEcranLogique(String ecranLogique) {
        this.ecranLogique = ecranLogique;
    }

    public String getTitreEcran() {
        return titreEcran;
    }

    public void setTitreEcran(String titreEcran) {
        this.titreEcran = titreEcran;
    }

    public String getEcranRedirection() {
        return ecranRedirection;
    }

    public void setEcranRedirection(String ecranRedirection) {
        this.ecranRedirection = ecranRedirection;
    }

    public void addMessageErreur(String message) {
        messagesErreur.add(message);
    }

    public List<String> getMessagesErreur() {
        return messagesErreur;
    }
}
