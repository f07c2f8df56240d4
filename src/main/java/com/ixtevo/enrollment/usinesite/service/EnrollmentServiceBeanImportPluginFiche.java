/*
 * Imports enrollment models from plugin export beans. importBean accepts only
 * EnrollmentExportableDTO payloads, requires the metatag they reference to exist, and then hands
 * the DTO to importPluginDTO. That method saves the model normally, or overwrites the stored one
 * when the model lookup reports it missing. enrollmentService comes from its setter, and
 * serviceMetatag comes from the parent class.
 */
package com.ixtevo.enrollment.usinesite.service;

import com.jsbsoft.jtf.exception.ErreurImportException;
import com.ixtevo.enrollment.usinesite.bean.EnrollmentExportableDTO;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.calrafen.extension.module.bean.PluginFicheBeanExport;
import com.calrafen.extension.module.service.impl.beanimport.ServiceBeanImportPluginFiche;
import com.drarinor.objetspartages.service.EnrollmentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentServiceBeanImportPluginFiche extends ServiceBeanImportPluginFiche {

    private static final Logger LOG = LoggerFactory.getLogger(EnrollmentServiceBeanImportPluginFiche.class);

    private EnrollmentService enrollmentService;

    protected void importBean(PluginFicheBeanExport<?> pluginFicheBeanExport) throws ErreurImportException {
        Object sourceBean = pluginFicheBeanExport.getBean();
        if (sourceBean instanceof EnrollmentExportableDTO) {
            EnrollmentExportableDTO importDto = (EnrollmentExportableDTO) sourceBean;
            // On vérifie que le metatag existe
            if (this.serviceMetatag.getById(importDto.getIdMeta()) == null) {
                // An unknown metatag aborts this bean's import with an exception, so no model is
                // written for it.
                throw new ErreurImportException(String.format("Metatag inexistant pour le plugin \"%s\", import avorté", importDto));
            }
            this.importPluginDTO(importDto);
        } else {
            // Beans of any other type are only logged at info level and skipped, without an error.
            LOG.info("Impossible d'importer le bean de type {}", sourceBean.getClass().getSimpleName());
        }
    }

    private void importPluginDTO(EnrollmentExportableDTO beanToImport) {
        // Version simplifiée : si le modèle référencé n'existe pas en base, on overwrite le model existant
        try {
            // The lookup result is discarded and serves only to raise
            // RegistrationModelNotFoundException. With a null or 0 id the lookup is skipped and
            // the model goes straight to save. With an id of 5 that is absent from the database,
            // the exception jumps to the overwrite branch.
            if (beanToImport.getModel().getId() != null && beanToImport.getModel().getId() != 0L) {
                this.enrollmentService.getModel(beanToImport.getModel().getId());
            }
            this.enrollmentService.saveEnrollmentModel(beanToImport.getIdMeta(), beanToImport.getModel());
        } catch (RegistrationModelNotFoundException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("EnrollmentModel avec l'ID {} non présent en base, on le créé", beanToImport.getModel().getModelDescriptorId(), e);
            } else {
                LOG.info("EnrollmentModel avec l'ID {} non présent en base, on le créé", beanToImport.getModel().getModelDescriptorId());
            }
            this.enrollmentService.overwriteEnrollmentModel(beanToImport.getIdMeta(), beanToImport.getModel());
        }
    }

    public void setEnrollmentService(EnrollmentService enrollmentService) {
        this.enrollmentService = enrollmentService;
    }
}
