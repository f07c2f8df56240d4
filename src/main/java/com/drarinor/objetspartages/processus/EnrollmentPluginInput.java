/*
 * Handles the enrollment buttons of the content input form by changing only the form data map,
 * without saving anything. traiterAction reads ACTION and either fills the map from the default
 * model, clears it, or fills it from the model named by MODEL_KEY, updating ACTIVE for add and
 * remove. EnrollmentController.traiterPrincipal reads the ACTIVE and MODEL_KEY values from this
 * map. isActive limits all of this to the configured content classes and, when the context code is
 * not blank, to users with the management permission.
 */
package com.drarinor.objetspartages.processus;

import com.ixtevo.registration.bean.DefaultEnrollmentModel;
import com.calrafen.extension.module.component.EnrollmentComponent;
import com.calrafen.extension.module.plugin.objetspartages.DefaultPluginSaisieFiche;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.manager.EnrollmentModelManager;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.utils.ContexteUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentPluginInput extends DefaultPluginSaisieFiche {

    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentPluginInput.class);

    public static final String ADD_ENROLLMENT = "ADD_ENROLLMENT";

    public static final String REM_ENROLLMENT = "REM_ENROLLMENT";

    public static final String CHANGE_ENROLLMENT = "CHANGE_ENROLLMENT";

    private EnrollmentModelManager modelManager;

    /**
     * Fully qualified class names of the content types the plugin applies to; when null, no type
     * is active.
     */
    private List<String> classes;

    public void setModelManager(EnrollmentModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public List<String> getClasses() {
        return classes;
    }

    public void setClasses(List<String> classes) {
        this.classes = classes;
    }

    /**
     * Actions other than the three constants, and content classes that fail isActive, leave the
     * map untouched.
     */
    public void traiterAction(Map<String, Object> data, FicheUniv ficheUniv, MetatagBean meta) throws Exception {
        if (isActive(ficheUniv.getClass().getName())) {
            String action = (String) data.get("ACTION");
            if (ADD_ENROLLMENT.equals(action)) {

                DefaultEnrollmentModel model = modelManager.getDefaultModel();

                if (model != null) {
                    model.setObjectLabel(ficheUniv.getLibelleAffichable());
                    // Prepares the form with 0 instead of a metatag id, unlike preparerPrincipal,
                    // which passes the metatag's id.
                    EnrollmentProcessHelper.prepareData(model, data, 0L);
                    data.put("ACTIVE", true);
                }

            } else if (REM_ENROLLMENT.equals(action)) {

                DefaultEnrollmentModel model = modelManager.getDefaultModel();

                if (model != null) {
                    // When getDefaultModel returns null, neither cleaning nor the ACTIVE update
                    // happens.
                    EnrollmentProcessHelper.cleanData(model, data);
                    data.put("ACTIVE", false);
                }

            } else if (CHANGE_ENROLLMENT.equals(action)) {
                String modelKey = (String) data.get("MODEL_KEY");
                // An unknown or missing key finds no model and leaves the map as it was; ACTIVE is
                // not changed in this branch.
                DefaultEnrollmentModel model = modelManager.getModels().get(modelKey);

                if (model != null) {
                    model.setObjectLabel(ficheUniv.getLibelleAffichable());
                    EnrollmentProcessHelper.prepareData(model, data, 0L);
                }
            }
        }
    }

    /**
     * Unlike the controller's isActive, this does not consult the inherited rule: only membership
     * in classes counts, then the same permission check applies when the context code is not
     * blank.
     */
    public boolean isActive(String classe) {
        boolean isActive = false;
        if (classes == null) {
            isActive = false;
        } else if (classes.contains(classe)) {
            isActive = true;
        }

        if (isActive && StringUtils.isNotBlank(ContexteUtil.getContexteUniv().getCode())) {
            AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
            isActive = autorisationBean.possedePermission(EnrollmentComponent.getManagementPermission());
        }
        return isActive;
    }
}
