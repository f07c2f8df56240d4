/*
 * Builds the back-office view of one enrollment registration, and moves enrollment model
 * configuration into and out of the infoBean map used by the edit forms. getBoView reads the
 * registration's "enrollmentAction" data and then calls getRegistrationData, getAvailableStates
 * and getHistoryView to fill the view. prepareData and cleanData both rely on getConfiguration,
 * which flattens each action configuration into "prefix.field" keys that match the form field
 * names. canEditContent decides edit rights from the current context's authorization. Every member
 * is static, so the two date formats are shared by all callers.
 */
package com.drarinor.objetspartages.processus;

import com.jsbsoft.jtf.core.ApplicationContextManager;
import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.adapter.impl.WebRegistrationAdapter;
import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.DefaultEnrollmentModel;
import com.ixtevo.registration.bean.EnrollmentState;
import com.ixtevo.registration.bean.EnrollmentStateHistoryBean;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.registration.utils.RegistrationUtils;
import com.ixtevo.service.impl.ServiceManager;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.manager.EnrollmentModelManager;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.drarinor.objetspartages.util.EnrollmentUtil;
import com.drarinor.objetspartages.view.model.bo.EnrollmentInputViewModel;
import com.drarinor.objetspartages.view.model.bo.SimpleEnrollmentBoView;
import com.drarinor.utils.ContexteUtil;
import com.drarinor.utils.FicheUnivHelper;
import com.drarinor.utils.json.NamingStrategyHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe utilitaire pour la classe EnrollmentController permettant de générer
 * les vues utilisées pour l'affichage et les écrans de saisie Utilisé dans les
 * contrôleurs métiers.
 */
public class EnrollmentProcessHelper {

    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentProcessHelper.class);

    private static final String VIEW_MODEL = "VIEW_MODEL";

    /**
     * FastDateFormat is thread-safe, so one shared static instance can serve concurrent requests;
     * it gives dates such as 05/03/2021.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy");

    private static final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("dd/MM/yyyy - HH:mm:ss");

    /**
     * Construit la vue relative à un modèle.
     *
     * @param model
     * @param registration
     * @return
     */
    public static SimpleEnrollmentBoView getBoView(DefaultEnrollmentModel model, Registration registration, Collection<EnrollmentStateHistoryBean> history)
        throws Exception {
        // Only the data stored under the "enrollmentAction" key is used for the summary fields; a
        // registration without that entry gets no view and the method returns null.
        AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");
        if (data != null) {
            SimpleEnrollmentBoView boView = new SimpleEnrollmentBoView();

            boView.setSpecificFragment(model.getSpecificFragment());
            boView.setRegistrationId(registration.getId());
            boView.setModelId(model.getId());
            boView.setMetaId(data.getMetaId());
            // The display name puts the last name first, then the name, separated by one space.
            boView.setName(String.format("%s %s", data.getLastName(), data.getName()));
            boView.setEmail(data.getEmail());
            // A registration with no recorded place count is shown as booking one place.
            boView.setNumberOfPlaces(data.getNumberOfPlaces() != null ? data.getNumberOfPlaces() : 1);
            boView.setCreationDate(dateFormat.format(registration.getCreationDate()));
            boView.setState(data.getState());

            boView.setData(getRegistrationData(model, registration));
            boView.setAvailableStates(getAvailableStates(registration));
            boView.setHistory(getHistoryView(history));
            boView.setExtensionId(model.getExtensionId());
            return boView;
        }
        return null;
    }

    /**
     * A null history gives an empty list. Each entry is the displayable state followed by the
     * moderation message, with date-time and identity.
     */
    public static Collection<String> getHistoryView(Collection<EnrollmentStateHistoryBean> history) {
        Collection<String> stringHistory = new ArrayList<>();
        if (history != null) {
            for (EnrollmentStateHistoryBean currentHistory : history) {
                // The message resource is used as a String.format pattern that receives the
                // formatted date-time first and the identity second.
                String message = String.format(EnrollmentUtil.getMessage("BO.ENROLLMENT.DETAILS.MODERATE_BY"), dateTimeFormat.format(currentHistory.getLastModificationDate()),
                    currentHistory.getLastIdentity());
                stringHistory.add(String.format("%s %s", EnrollmentUtil.getDisplayableState(currentHistory.getState()), message));
            }
            return stringHistory;
        } else {
            return stringHistory;
        }
    }

    /**
     * Retourne les actions de modération possibles sur une réponse précise
     *
     * @param registration
     * @return
     */
    public static Map<EnrollmentState, String> getAvailableStates(Registration registration) {
        Map<EnrollmentState, String> states = new HashMap<>();
        AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");
        // Moderation follows a fixed order: a BOOKED registration can be confirmed or canceled,
        // and a CONFIRMED one can only be canceled. Any other state yields an empty map, so no
        // moderation action is offered.
        switch (data.getState()) {
            case BOOKED:
                states.put(EnrollmentState.CONFIRMED, EnrollmentUtil.getStateAction(EnrollmentState.CONFIRMED));
                states.put(EnrollmentState.CANCELED, EnrollmentUtil.getStateAction(EnrollmentState.CANCELED));
                break;
            case CONFIRMED:
                states.put(EnrollmentState.CANCELED, EnrollmentUtil.getStateAction(EnrollmentState.CANCELED));
                break;
            default:
                break;
        }
        return states;
    }

    /**
     * Construction du mapping pour les réponses
     *
     * @param model
     * @param registration
     * @return
     * @throws Exception
     */
    public static Map<String, Object> getRegistrationData(DefaultEnrollmentModel model, Registration registration) throws Exception {
        Map<String, Object> data = new HashMap<>();
        ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
        // Each action in the descriptor adds keys for every field of its registration data type,
        // inherited fields included. For example, a type named EnrollmentData with a field
        // lastName gives "enrollmentData.lastName" before translateUppercaseToUnderscore is
        // applied.
        for (Map.Entry<String, Action> currentEntry : modelDescriptor.getActions().entrySet()) {
            Class<?> registrationDataType = RegistrationUtils.getActionDataType(currentEntry.getValue(), RegistrationData.class);
            String classPrefix = NamingStrategyHelper.translateUppercaseToUnderscore(StringUtils.uncapitalize(registrationDataType.getSimpleName()));
            Field[] fields = FieldUtils.getAllFields(registrationDataType);
            for (Field currentField : fields) {
                String key = String.format("%s.%s", classPrefix, NamingStrategyHelper.translateUppercaseToUnderscore(currentField.getName()));
                // When the registration has no data for an action, that action's keys are still
                // added with null values, so the set of keys depends only on the descriptor.
                if (registration.getDataByAction() != null && registration.getDataByAction().get(currentEntry.getKey()) != null) {
                    RegistrationData registrationData = registration.getDataByAction().get(currentEntry.getKey());
                    // Data fields may be private, so access is forced before the value is read by
                    // reflection.
                    currentField.setAccessible(true);
                    data.put(key, currentField.get(registrationData));
                } else {
                    data.put(key, null);
                }
            }
        }
        return data;
    }

    /**
     * Construit un mapping pour l'interface.
     *
     * @param model
     * @return
     */
    public static Map<String, Object> getConfiguration(DefaultEnrollmentModel model) {
        // Model initial, seule la configuration définie apparaît
        if (model.getActionConfigurationById() != null) {
            try {
                ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
                // The descriptor is fetched only to check that it exists; when it is unknown, no
                // configuration is exposed.
                if (modelDescriptor == null) {
                    return Collections.emptyMap();
                }
                Map<String, Object> data = new HashMap<>();
                for (Map.Entry<String, ? extends ActionConfiguration> actionEntry : model.getActionConfigurationById().entrySet()) {
                    ActionConfiguration configuration = actionEntry.getValue();
                    String classPrefix = NamingStrategyHelper.translateUppercaseToUnderscore(StringUtils.uncapitalize(configuration.getClass().getSimpleName()));
                    // Unlike getRegistrationData, only the fields declared on the concrete
                    // configuration class are read; fields inherited from a parent class produce
                    // no key.
                    Field[] fields = configuration.getClass().getDeclaredFields();
                    for (Field currentField : fields) {
                        String key = String.format("%s.%s", classPrefix, NamingStrategyHelper.translateUppercaseToUnderscore(currentField.getName()));
                        currentField.setAccessible(true);
                        // Gestion des booléens
                        if (currentField.getType().equals(boolean.class) || currentField.getType().equals(Boolean.class)) {
                            boolean value = Boolean.TRUE.equals(currentField.get(configuration));
                            data.put(key, (value) ? "1" : "0");
                        } else {
                            data.put(key, currentField.get(configuration));
                        }
                    }
                }
                return data;
            } catch (Exception e) {
                // Any reflection or lookup failure is logged, and callers receive an empty map, so
                // no configuration keys reach the form.
                LOG.error("Une erreur s'est produite lors de la constrution du mapping de configuration.", e);
                return Collections.EMPTY_MAP;
            }
        } else {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Configuration keys are also copied flat into infoBean so form fields find their values
     * directly. A blank model key is replaced by the manager's default id.
     */
    public static void prepareData(DefaultEnrollmentModel model, Map<String, Object> infoBean, Long idMetatag) {
        // The manager is looked up from the application context on each call and supplies both the
        // default model id and the list of models offered.
        EnrollmentModelManager modelManager = ApplicationContextManager.getBean("enrollment",
            EnrollmentModelManager.ID_BEAN, EnrollmentModelManager.class);
        EnrollmentInputViewModel viewModel = new EnrollmentInputViewModel();

        // The configuration is read before the key defaulting below, and setModelKey changes the
        // model object that the caller passed in.
        Map<String, Object> configuration = getConfiguration(model);
        if (StringUtils.isBlank(model.getModelKey())) {
            model.setModelKey(modelManager.getDefaultModelId());
        }
        viewModel.setMetaId(idMetatag);
        viewModel.setCurrentModel(model);
        viewModel.setAvailableModels(modelManager.getModels());
        viewModel.setConfiguration(configuration);

        // The flat keys overwrite any infoBean entries of the same name, so the form shows the
        // model's stored values.
        infoBean.putAll(configuration);
        infoBean.put(VIEW_MODEL, viewModel);
    }

    public static void cleanData(DefaultEnrollmentModel model, Map<String, Object> infoBean) throws RegistrationModelNotFoundException {

        // The adapter is fetched from the core context on each call.
        WebRegistrationAdapter webAdapter = ApplicationContextManager.getCoreContextBean("webAdapter", WebRegistrationAdapter.class);

        // The configuration is read from the form first, so getConfiguration yields the exact keys
        // to blank.
        Map<String, ? extends ActionConfiguration> configurations = webAdapter.retrieveActionConfigurationDatas(infoBean, model.getModelDescriptorId());
        // This sets the configuration read from the form on the passed model, which in the plugin
        // input is the manager's default model.
        model.setActionConfigurationById(configurations);

        // On nettoie les données
        Map<String, Object> configuration = getConfiguration(model);
        for (String key : configuration.keySet()) {
            // Keys are set to null rather than removed, so they stay present but empty.
            infoBean.put(key, null);
        }

        // Emptied afterwards so the model keeps no configuration.
        model.setActionConfigurationById(Collections.emptyMap());
        // A null VIEW_MODEL matches the state that preparerPrincipal leaves when a content has no
        // model.
        infoBean.put(VIEW_MODEL, null);
    }

    /**
     * Without a metatag, only a webmaster may edit. Otherwise edit rights on the content decide,
     * and a failure to read the content denies.
     */
    public static boolean canEditContent(Long idMeta) {
        // On vérifie les droits de la personne à éditer la fiche
        AutorisationBean auth = ContexteUtil.getContexteUniv().getAutorisation();
        // The metatag service is resolved through ServiceManager from the bean class.
        ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);

        MetatagBean meta = serviceMetatag.getById(idMeta);
        boolean result;
        if (meta == null) {
            // When the authorization is null, both branches deny.
            result = auth != null && auth.isWebMaster();
        } else {
            try {
                // The content is loaded from the metatag's object code and content id, so rights
                // are checked against the actual content.
                FicheUniv fiche = FicheUnivHelper.getFicheParCodeID(meta.getMetaCodeObjet(), meta.getMetaIdFiche());
                result = auth != null && auth.estAutoriseAModifierLaFiche(fiche);
            } catch (Exception e) {
                // The exception is passed as the last argument after the placeholders, so SLF4J
                // logs its stack trace along with the code and id.
                LOG.error("Impossible de lire la fiche Code Objet:{}, idFiche:{}", meta.getMetaCodeObjet(), meta.getMetaIdFiche(), e);
                result = false;
            }
        }
        return result;
    }
}
