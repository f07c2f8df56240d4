/*
 * Mutable carrier of one exported enrollment model: its own identifier, the identifier of the
 * content meta that holds it, and the model itself, with nothing checked.
 */
package com.ixtevo.enrollment.usinesite.bean;

import com.ixtevo.registration.bean.Model;

/**
 * Modèle d'inscription exporté avec le contenu qui le porte.
 */
public class EnrollmentExportableDTO {

    private Long id;

    private Long idMeta;

    private Model model;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getIdMeta() {
        return idMeta;
    }

    public void setIdMeta(Long idMeta) {
        this.idMeta = idMeta;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }
}
