/*
 * Links enrollment models to content items through their metatag, both when a content form is
 * prepared and when it is saved. preparerPrincipal loads the model stored for the metatag into the
 * form map and sets ACTIVE. traiterPrincipal reads the submitted map back, picks a model,
 * validates every action configuration and saves the model under the metatag id. Validation
 * failures are written into the same map under per-field keys, then an ErreurApplicative stops the
 * save. The model manager and enrollment service come from setters and must be set before these
 * methods run.
 */
package com.drarinor.objetspartages.processus;

import com.jsbsoft.jtf.core.ApplicationContextManager;
import com.jsbsoft.jtf.exception.ErreurApplicative;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.adapter.impl.WebRegistrationAdapter;
import com.ixtevo.registration.bean.DefaultEnrollmentModel;
import com.ixtevo.registration.exception.RegistrationViolationValidationException;
import com.ixtevo.validation.ValidationUtils;
import com.calrafen.extension.module.component.EnrollmentComponent;
import com.calrafen.extension.module.plugin.objetspartages.DefaultPluginFiche;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.manager.EnrollmentModelManager;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.EtatFiche;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.service.EnrollmentService;
import com.drarinor.objetspartages.util.EnrollmentUtil;
import com.drarinor.utils.ContexteUtil;
import com.drarinor.utils.json.NamingStrategyHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affecte les modèles d'inscriptions aux contenus dans la gestion des fiches mais aussi dans l'affichage en front
 */
public class EnrollmentController extends DefaultPluginFiche {

    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentController.class);

    public static final String ID_BEAN = "enrollmentController";

    public static final String MODEL_ID = "MODEL_ID";

    public static final String VIEW_MODEL = "VIEW_MODEL";

    public static final String ACTIVE = "ACTIVE";

    private EnrollmentModelManager modelManager;

    private EnrollmentService enrollmentService;

    /**
     * Resolved from the core context under the name "webAdapter" when the object is created, not
     * through a setter.
     */
    private WebRegistrationAdapter webAdapter = ApplicationContextManager.getCoreContextBean("webAdapter", WebRegistrationAdapter.class);

    /**
     * Builds the form key for a violation from the bean's simple class name, the property path
     * when not empty, then ".constraint", before the naming translation. For example, a violation
     * on property "delay" of class Config gives "Config.delay.constraint", and a class-level
     * violation with an empty path gives "Config.constraint".
     */
    private static String getErrorKey(ConstraintViolation<?> constraintViolation) {
        String errorKey = constraintViolation.getRootBeanClass().getSimpleName();
        if (StringUtils.isNotEmpty(constraintViolation.getPropertyPath().toString())) {
            errorKey += "." + constraintViolation.getPropertyPath();
        }
        errorKey += ".constraint";
        return NamingStrategyHelper.translateUppercaseToUnderscore(errorKey);
    }

    public void setModelManager(EnrollmentModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void setEnrollmentService(EnrollmentService enrollmentService) {
        this.enrollmentService = enrollmentService;
    }

    /**
     * When a model is stored for the metatag id, the helper fills the map from it and ACTIVE
     * becomes true; otherwise VIEW_MODEL is cleared and ACTIVE is false.
     */
    public void preparerPrincipal(Map<String, Object> infoBean, FicheUniv ficheUniv, MetatagBean metatag) throws Exception {
        DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModelForMetaId(metatag.getId());
        if (model != null) {
            EnrollmentProcessHelper.prepareData(model, infoBean, metatag.getId());
            infoBean.put(ACTIVE, true);
        } else {
            infoBean.put(VIEW_MODEL, null);
            infoBean.put(ACTIVE, false);
        }
    }

    public void traiterPrincipal(Map<String, Object> infoBean, FicheUniv ficheUniv, MetatagBean metatag) throws Exception {
        String actionUtilisateur = (String) infoBean.get("ACTION");

        // Aucun traitement lors d'une duplication, d'un aperçu ou d'une sauvegarde automatique
        if (!"DUPLIQUER".equals(actionUtilisateur) && !EtatFiche.APERCU.getEtat().equals(ficheUniv.getEtatObjet())
            && !EtatFiche.SAUVEGARDE_AUTO.getEtat().equals(ficheUniv.getEtatObjet())) {

            // ACTIVE may arrive as a Boolean put by the prepare methods or as a String from the
            // submitted form.
            boolean isActive = getIsEnrollmentActive(infoBean);
            if (isActive) {
                String modelKey = (String) infoBean.get("MODEL_KEY");
                // Only an all-digit MODEL_ID is parsed: "12" gives 12, while "abc", an empty value
                // or no value gives 0, which selects the lookup by metatag below.
                Long modelId = (StringUtils.isNumeric((String) infoBean.get(MODEL_ID))) ? Long.parseLong(StringUtils.defaultIfBlank((String) infoBean.get(MODEL_ID), "0")) : 0L;

                DefaultEnrollmentModel model = (modelId == 0L) ? (DefaultEnrollmentModel) enrollmentService.getModelForMetaId(metatag.getId()) : (DefaultEnrollmentModel) enrollmentService.getModel(modelId);

                // Falls back to the manager's model for MODEL_KEY when nothing is stored, or when
                // a non-blank submitted key differs from the stored model's key, which is how a
                // model change in the form takes effect.
                if (model == null || (StringUtils.isNotBlank(modelKey) && !modelKey.equals(model.getModelKey()))) {
                    model = modelManager.getModels().get(modelKey);
                    if (model != null) {
                        // on renseigne la clé du modèle
                        model.setModelKey(modelKey);
                    } else {
                        // The code after this point calls methods on model without a null check,
                        // so the default model is expected to exist here.
                        model = modelManager.getDefaultModel();
                    }
                }

                // The adapter reads the configurations from the submitted map for the model's
                // descriptor id, keyed by configuration id.
                Map<String, ? extends ActionConfiguration> configurations = webAdapter.retrieveActionConfigurationDatas(infoBean, model.getModelDescriptorId());

                // Any violation is published into infoBean for the form and the exception aborts
                // before the configurations are attached or anything is saved.
                Set<ConstraintViolation<ActionConfiguration>> violations = validateConfiguration(configurations);
                if (CollectionUtils.isNotEmpty(violations)) {
                    handleViolations(infoBean, violations);
                    throw new ErreurApplicative(EnrollmentUtil.getMessage("VALIDATION.DATA_ERROR"));
                }

                model.setActionConfigurationById(configurations);

                // The label is refreshed from the content's displayable label on each save.
                model.setObjectLabel(ficheUniv.getLibelleAffichable());
                enrollmentService.saveEnrollmentModel(metatag.getId(), model);
            } else {
                // With enrollment inactive, an existing stored model is kept and only its label is
                // refreshed; nothing is removed here.
                DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModelForMetaId(metatag.getId());
                if (model != null) {
                    model.setObjectLabel(ficheUniv.getLibelleAffichable());
                    enrollmentService.saveEnrollmentModel(metatag.getId(), model);
                }
            }
        }
    }

    /**
     * Fait le lien entre les erreurs de validation et les champs correspondant au niveau de l'interface
     *
     * @param infoBean
     * @param violations
     */
    protected void handleViolations(Map<String, Object> infoBean, Set<ConstraintViolation<ActionConfiguration>> violations) {
        // Groups violations by error key so several violations on one field end up in one set
        // under one map entry; these entries replace any existing infoBean value with the same
        // key.
        Map<String, Set<ConstraintViolation<?>>> constraintsViolationByField = new HashMap<>();
        for (ConstraintViolation<?> constraintViolation : violations) {
            String errorKey = getErrorKey(constraintViolation);
            Set<ConstraintViolation<?>> constraintViolationsForCurrentField = constraintsViolationByField.get(errorKey);
            if (constraintViolationsForCurrentField == null) {
                constraintViolationsForCurrentField = new HashSet<>();
            }
            constraintViolationsForCurrentField.add(constraintViolation);
            constraintsViolationByField.put(errorKey, constraintViolationsForCurrentField);
        }
        for (Map.Entry<String, Set<ConstraintViolation<?>>> constraintsByField : constraintsViolationByField.entrySet()) {
            infoBean.put(constraintsByField.getKey(), constraintsByField.getValue());
        }
    }

    /**
     * A Boolean is returned as is; a String is parsed with Boolean.parseBoolean, so "TRUE" gives
     * true and blank gives false; a missing value or any other type gives false.
     */
    private boolean getIsEnrollmentActive(Map<String, Object> infoBean) {
        Object active = infoBean.get(ACTIVE);
        if (Boolean.class.isInstance(active)) {
            return (boolean) active;
        } else if (String.class.isInstance(active)) {
            return Boolean.parseBoolean(StringUtils.isNotBlank((String) infoBean.get(ACTIVE)) ? (String) infoBean.get(ACTIVE) : "false");
        } else {
            return false;
        }
    }

    /**
     * Collects the violations of every configuration into one set; an empty map yields an empty
     * set and so no error.
     */
    private Set<ConstraintViolation<ActionConfiguration>> validateConfiguration(Map<String, ? extends ActionConfiguration> configurations)
        throws RegistrationViolationValidationException {
        Set<ConstraintViolation<ActionConfiguration>> violations = new HashSet<>();
        for (ActionConfiguration currentConfiguration : configurations.values()) {
            violations.addAll(ValidationUtils.validateBean(currentConfiguration));
        }
        return violations;
    }

    @Override
    public boolean isActive(String classe) {
        boolean isActive = super.isActive(classe);
        if (isActive && StringUtils.isNotBlank(ContexteUtil.getContexteUniv().getCode())) {
            AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
            isActive = autorisationBean.possedePermission(EnrollmentComponent.getManagementPermission());
        }
        return isActive;
    }

    public String buildExportFilename() {
        // Delegates to the inherited overload with "Inscription" as the name.
        return buildExportFilename("Inscription");
    }
}
