/*
 * Exports the enrollment model attached to a metatag as a plugin bean, and records the enrollment
 * sequence in the export metadata. buildExportBeans loads the model by metatag id, wraps it in an
 * EnrollmentExportableDTO and turns that into a plugin export bean through UASServicesHelper. It
 * then tags the bean with its class name and module id, runs the inherited processors and stores
 * the result in the shared map. enrollmentService must be injected through its setter before
 * either method runs.
 */
package com.ixtevo.enrollment.usinesite.service;

import com.ixtevo.enrollment.usinesite.bean.EnrollmentExportableDTO;
import com.ixtevo.registration.bean.Model;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.usinesite.utils.UASServicesHelper;
import com.calrafen.extension.module.bean.BeanExportMap;
import com.calrafen.extension.module.bean.MetadataExport;
import com.calrafen.extension.module.bean.PluginFicheBeanExport;
import com.calrafen.extension.module.dto.ServiceBeanExportDto;
import com.calrafen.extension.module.service.impl.beanexport.ServiceBeanExportPluginFiche;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.service.EnrollmentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentServiceBeanExportPluginFiche extends ServiceBeanExportPluginFiche {

    private static final Logger LOG = LoggerFactory.getLogger(EnrollmentServiceBeanExportPluginFiche.class);

    private EnrollmentService enrollmentService;

    @Override
    public MetadataExport getMetadataExport(ServiceBeanExportDto serviceBeanExportDto) {
        MetadataExport metadataExport = new MetadataExport();
        // The sequence is stored under the "enrollment" key, with the service's current
        // auto-increment value as its value.
        metadataExport.addMetadataSequence("enrollment", this.enrollmentService.getAutoIncrement());
        return metadataExport;
    }

    @Override
    protected void buildExportBeans(ServiceBeanExportDto serviceBeanExportDto, MetatagBean metatagBean, BeanExportMap<PluginFicheBeanExport<?>> pluginFichesBeans) {
        try {
            EnrollmentExportableDTO enrollmentExportableDTO = new EnrollmentExportableDTO();
            Model model = this.enrollmentService.getModelForMetaId(metatagBean.getId());
            // A metatag with no model adds nothing to the map and logs nothing.
            if (model != null) {
                // On remplit le bean à exporter avec les infos du modèle
                enrollmentExportableDTO.setId(model.getId());
                enrollmentExportableDTO.setIdMeta(metatagBean.getId());
                enrollmentExportableDTO.setModel(model);
                // On obtient un bean d'export du plugin
                PluginFicheBeanExport<?> beanExport = UASServicesHelper.getPluginFicheBeanExport(enrollmentExportableDTO, enrollmentExportableDTO.getClass());
                // When the helper yields no wrapped bean, the entry is skipped with a warning and
                // the export goes on.
                if (beanExport.getBean() != null) {
                    beanExport.setClasseObjet(enrollmentExportableDTO.getClass().getName());
                    beanExport.setIdModule(serviceBeanExportDto.getModule().getId());
                    // Lance les processeurs de la méthodes
                    PluginFicheBeanExport finalPluginFicheBeanExport = (PluginFicheBeanExport) executeProcessors(beanExport, serviceBeanExportDto);
                    if (finalPluginFicheBeanExport != null) {
                        // The key joins the DTO class simple name and the model id; for example,
                        // model id 12 gives "EnrollmentExportableDTO,12".
                        pluginFichesBeans.put(enrollmentExportableDTO.getClass().getSimpleName() + "," + enrollmentExportableDTO.getId(), finalPluginFicheBeanExport);
                    }
                } else {
                    LOG.warn("Le bean du plugin de la fiche ({}) est null pour le metatag [{}] : contenu ignoré", enrollmentExportableDTO.getClass().getName(), metatagBean.getId());
                }
            }
        } catch (RegistrationModelNotFoundException rmnfe) {
            // A missing model does not stop the export. At trace level the stack trace is logged;
            // otherwise only an error line is written. The message uses getIdMetatag, while the
            // lookup used getId.
            if (LOG.isTraceEnabled()) {
                LOG.trace("Pas de modèle trouvé lors de l'export du plugin enrollment lié à l'idMetatag - {}", metatagBean.getIdMetatag(), rmnfe);
            } else {
                LOG.error("Pas de modèle trouvé lors de l'export du plugin enrollment lié à l'idMetatag - {}", metatagBean.getIdMetatag());
            }
        }
    }

    public void setEnrollmentService(EnrollmentService enrollmentService) {
        this.enrollmentService = enrollmentService;
    }
}
