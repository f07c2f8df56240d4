package com.drarinor.objetspartages.manager;

import com.jsbsoft.jtf.core.ApplicationContextManager;
import com.ixtevo.registration.bean.DefaultEnrollmentModel;

import java.util.Map;

public class EnrollmentModelManager {

    public static String ID_BEAN = "enrollmentModelManager";
    private String defaultModelId;

    /**
     * Spring setter
     *
     * @param defaultModelId identifiant du modèle par défaut
     */
    public void setDefaultModelId(String defaultModelId) {
        this.defaultModelId = defaultModelId;
    }

    /**
     * Retourne l'identifiant du modèle d'inscription par défaut
     *
     * @return l'identifiant du modèle d'inscription par défaut
     */
    public String getDefaultModelId() {
        return defaultModelId;
    }

    /**
     * Retourne le modèle d'inscription par défaut
     *
     * @return le modèle d'inscription par défaut
     */
    public DefaultEnrollmentModel getDefaultModel() {
        // Looks up the bean named by defaultModelId in the "enrollment" context. When it is found,
        // its key is set to that bean name, matching the keys getModels gives. When it is not
        // found, null is returned.
        DefaultEnrollmentModel model = ApplicationContextManager.getBean("enrollment", defaultModelId, DefaultEnrollmentModel.class);
        if (model != null) {
            model.setModelKey(defaultModelId);
            return model;
        }
        return null;
    }

    /**
     * Retourne les modèles de formulaire d'inscription déclarés, indexés par leur clé.
     *
     * @return Les modèles d'inscription possibles
     */
    public Map<String, DefaultEnrollmentModel> getModels() {
        // The map is indexed by bean name. Each model's key is set to that name on every call, so
        // getModelKey and the map key always agree.
        Map<String, DefaultEnrollmentModel> models = ApplicationContextManager.getAllBeansOfType(DefaultEnrollmentModel.class);
        for (Map.Entry<String, DefaultEnrollmentModel> currentEntry : models.entrySet()) {
            currentEntry.getValue().setModelKey(currentEntry.getKey());
        }
        return models;
    }
}
