/*
 * Persists the enrollment settings of a content item when the item is saved, and prepares those
 * settings when its form is shown. preparerPrincipal looks up the model stored for the metatag id
 * and marks the form ACTIVE or not. traiterPrincipal reads the submitted ACTIVE flag, MODEL_ID and
 * MODEL_KEY from infoBean and resolves a model. It then validates the action configurations posted
 * for that model and saves the model against the metatag. Bean validation failures are grouped
 * into infoBean entries before an ErreurApplicative aborts the save. isActive further restricts
 * the plugin to users holding the enrollment management permission.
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

public class EnrollmentController extends DefaultPluginFiche {

    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentController.class);

    public static final String ID_BEAN = "enrollmentController";
    /**
     * Keys shared with the form through infoBean: MODEL_ID carries the chosen stored model,
     * VIEW_MODEL is cleared when no model exists, and ACTIVE holds the enrollment switch.
     */
    public static final String MODEL_ID = "MODEL_ID";
    public static final String VIEW_MODEL = "VIEW_MODEL";
    public static final String ACTIVE = "ACTIVE";

    private EnrollmentModelManager modelManager;

    private EnrollmentService enrollmentService;

    /**
     * Resolved once, when the controller is constructed, from the core application context rather
     * than through a setter like the two services above.
     */
    private WebRegistrationAdapter webAdapter = ApplicationContextManager.getCoreContextBean("webAdapter", WebRegistrationAdapter.class);

    /**
     * Builds a message key from the violated bean's simple class name, the property path when
     * there is one, and the suffix ".constraint". For example, class Foo with path bar gives
     * "Foo.bar.constraint", and an empty path gives "Foo.constraint". The result is then passed
     * through the naming-strategy translation.
     */
    private static String getErrorKey(ConstraintViolation<?> constraintViolation) {
        String errorKey = constraintViolation.getRootBeanClass().getSimpleName();
        if (StringUtils.isNotEmpty(constraintViolation.getPropertyPath().toString())) {
            errorKey = errorKey + "." + constraintViolation.getPropertyPath();
        }
        errorKey = errorKey + ".constraint";
        return NamingStrategyHelper.translateUppercaseToUnderscore(errorKey);
    }

    public void setModelManager(EnrollmentModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void setEnrollmentService(EnrollmentService enrollmentService) {
        this.enrollmentService = enrollmentService;
    }

    /**
     * Only a model already stored for this metatag counts as active. Without one, the view gets a
     * null model and ACTIVE set to false.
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
        final String actionUtilisateur = (String) infoBean.get("ACTION");
        // Duplication, preview and auto-save states skip persistence entirely, so none of those
        // paths writes an enrollment model.
        if (!"DUPLIQUER".equals(actionUtilisateur)) {
            if (
                !EtatFiche.APERCU.getEtat().equals(ficheUniv.getEtatObjet()) &&
                    !EtatFiche.SAUVEGARDE_AUTO.getEtat().equals(ficheUniv.getEtatObjet())
            ) {
                boolean isActive = getIsEnrollmentActive(infoBean);
                if (isActive) {
                    String modelKey = (String) infoBean.get("MODEL_KEY");
                    // A missing, blank or non-numeric MODEL_ID becomes 0. For example, "12" gives
                    // 12 and "abc" gives 0. The value 0 then selects the lookup by metatag id
                    // instead of by model id.
                    Long modelId = (StringUtils.isNumeric((String) infoBean.get(MODEL_ID))
                        ? Long.parseLong(StringUtils.defaultIfBlank((String) infoBean.get(MODEL_ID), "0"))
                        : 0L);
                    DefaultEnrollmentModel model = (modelId == 0)
                        ? (DefaultEnrollmentModel) enrollmentService.getModelForMetaId(metatag.getId())
                        : (DefaultEnrollmentModel) enrollmentService.getModel(modelId);
                    // When no model was found, or the submitted key differs from the stored
                    // model's key, the model registered under that key is used. If no model is
                    // registered under the key, the manager's default model is used.
                    if (model == null || (StringUtils.isNotBlank(modelKey) && !modelKey.equals(model.getModelKey()))) {
                        model = (DefaultEnrollmentModel) modelManager.getModels().get(modelKey);
                        if (model != null) {
                            model.setModelKey(modelKey);
                        } else {
                            model = modelManager.getDefaultModel();
                        }
                    }
                    Map<String, ? extends ActionConfiguration> configurations = webAdapter.retrieveActionConfigurationDatas(
                        infoBean,
                        model.getModelDescriptorId()
                    );
                    // Every configuration is validated before any of them is set on the model, so
                    // a single invalid action leaves the stored model untouched.
                    Set<ConstraintViolation<ActionConfiguration>> violations = validateConfiguration(configurations);
                    if (CollectionUtils.isNotEmpty(violations)) {
                        handleViolations(infoBean, violations);
                        throw new ErreurApplicative(EnrollmentUtil.getMessage("VALIDATION.DATA_ERROR"));
                    }
                    model.setActionConfigurationById(configurations);

                    model.setObjectLabel(ficheUniv.getLibelleAffichable());
                    enrollmentService.saveEnrollmentModel(metatag.getId(), model);
                } else {
                    // With enrollment switched off, an existing model is not removed. Only its
                    // object label is refreshed and saved again.
                    DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModelForMetaId(metatag.getId());
                    if (model != null) {
                        model.setObjectLabel(ficheUniv.getLibelleAffichable());
                        enrollmentService.saveEnrollmentModel(metatag.getId(), model);
                    }
                }
            }
        }
    }

    /**
     * Violations are grouped into one set per error key, so several violations on the same
     * property end up under a single infoBean entry that the form can display.
     */
    protected void handleViolations(Map<String, Object> infoBean, Set<ConstraintViolation<ActionConfiguration>> violations) {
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
     * Accepts either a Boolean or a String. A blank string counts as false, and any other string
     * is true only if it equals "true" ignoring case. Any other type, including null, gives false.
     */
    private boolean getIsEnrollmentActive(Map<String, Object> infoBean) {
        Object active = infoBean.get(ACTIVE);
        if (Boolean.class.isInstance(active)) {
            return (Boolean) active;
        } else if (String.class.isInstance(active)) {
            return Boolean.parseBoolean(StringUtils.isNotBlank((String) infoBean.get(ACTIVE)) ? (String) infoBean.get(ACTIVE) : "false");
        } else {
            return false;
        }
    }

    /**
     * Collects the violations of all configurations into one set. An empty map therefore yields an
     * empty set, and the save then proceeds.
     */
    private Set<ConstraintViolation<ActionConfiguration>> validateConfiguration(
        Map<String, ? extends ActionConfiguration> configurations
    ) throws RegistrationViolationValidationException {
        Set<ConstraintViolation<ActionConfiguration>> violations = new HashSet<>();
        for (ActionConfiguration currentConfiguration : configurations.values()) {
            violations.addAll(ValidationUtils.validateBean(currentConfiguration));
        }
        return violations;
    }

    /**
     * The permission check only runs when the current context carries a non-blank user code. With
     * no code, the parent's result is returned unchanged.
     */
    @Override
    public boolean isActive(String classe) {
        boolean isActive = super.isActive(classe);
        if (isActive && StringUtils.isNotBlank(ContexteUtil.getContexteUniv().getCode())) {
            AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
            isActive = autorisationBean.possedePermission(EnrollmentComponent.getManagementPermission());
        }
        return isActive;
    }
}
