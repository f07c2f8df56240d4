/*
 * Builds back-office views and form data for enrollment registrations and their models. getBoView
 * reads the "enrollmentAction" data and adds three things: the registration's field values from
 * getRegistrationData, the next allowed states from getAvailableStates and the history lines from
 * getHistoryView. getConfiguration flattens a model's action configurations by reflection into
 * "prefix.field" keys. prepareData pushes those keys and a view model into an info bean, and
 * cleanData rebuilds the same keys from the bean and then nulls them. The only shared state is the
 * static formatters and logger.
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
import com.drarinor.objetspartages.manager.EnrollmentModelManager;
import com.drarinor.objetspartages.util.EnrollmentUtil;
import com.drarinor.objetspartages.view.model.bo.EnrollmentInputViewModel;
import com.drarinor.objetspartages.view.model.bo.SimpleEnrollmentBoView;
import com.drarinor.utils.json.NamingStrategyHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentProcessHelper {

    /** The Constant LOG. */
    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentProcessHelper.class);

    /**
     * Key under which prepareData stores the view model and cleanData sets it back to null.
     */
    private static final String VIEW_MODEL   = "VIEW_MODEL";
    /**
     * FastDateFormat instances are immutable and can be shared across threads, so both formats are
     * static constants; this one formats registration creation dates.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy");
    /**
     * Formats history modification timestamps, down to the second.
     */
    private static final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("dd/MM/yyyy - HH:mm:ss");

    /**
     * Returns null when the registration has no "enrollmentAction" data; otherwise every view
     * field is filled, with number of places defaulting to 1 when unset.
     */
    @SuppressWarnings("unchecked")
    public static SimpleEnrollmentBoView getBoView(final DefaultEnrollmentModel model, final Registration registration, final Collection<EnrollmentStateHistoryBean> history) throws Exception {
        // The cast requires the "enrollmentAction" entry to be an
        // AbstractEnrollmentRegistrationData; any other type throws ClassCastException.
        final AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");

        if (data != null) {
            final SimpleEnrollmentBoView boView = new SimpleEnrollmentBoView();

            boView.setSpecificFragment(model.getSpecificFragment());
            boView.setRegistrationId(registration.getId());
            boView.setModelId(model.getId());
            boView.setMetaId(data.getMetaId());
            // Last name comes first, so last name "X" and name "Y" give "X Y".
            boView.setName(String.format("%s %s", data.getLastName(), data.getName()));
            boView.setEmail(data.getEmail());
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
     * Yields one line per history entry, in the collection's iteration order; a null history gives
     * an empty list, never null.
     */
    public static Collection<String> getHistoryView(final Collection<EnrollmentStateHistoryBean> history) {
        final Collection<String> stringHistory = new ArrayList<String>();

        if (history != null) {
            for (final EnrollmentStateHistoryBean currentHistory : history) {
                // The message resource is used as a format string and receives the formatted date
                // and the last identity as its two arguments.
                final String message = String.format(EnrollmentUtil.getMessage("BO.ENROLLMENT.DETAILS.MODERATE_BY"), dateTimeFormat.format(currentHistory.getLastModificationDate()), currentHistory.getLastIdentity());
                stringHistory.add(String.format("%s %s", EnrollmentUtil.getDisplayableState(currentHistory.getState()), message));
            }

            return stringHistory;
        }
        return stringHistory;
    }

    /**
     * Encodes the moderation transitions: BOOKED may go to CONFIRMED or CANCELED, CONFIRMED only
     * to CANCELED, and any other state gets an empty map.
     */
    public static Map<EnrollmentState, String> getAvailableStates(final Registration registration) {
        final Map<EnrollmentState, String> states = new HashMap<EnrollmentState, String>();
        final AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");

        // A null state makes this switch throw NullPointerException.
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
     * Keys are the converted data class name and field name joined by a dot; if two actions share
     * a data type, their keys collide and the later entry in iteration wins.
     */
    public static Map<String, Object> getRegistrationData(final DefaultEnrollmentModel model, final Registration registration) throws Exception {
        final Map<String, Object> data = new HashMap<String, Object>();
        final ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());

        // Unchecked cast: the descriptor's actions map is assumed to map names to Action.
        for (final Entry<String, Action> currentEntry : (Collection<Entry<String, Action>>) modelDescriptor.getActions().entrySet()) {
            final Class<?> registrationDataType = RegistrationUtils.getActionDataType(currentEntry.getValue(), RegistrationData.class);
            final String classPrefix = NamingStrategyHelper.translateUppercaseToUnderscore(StringUtils.uncapitalize(registrationDataType.getSimpleName()));

            // getAllFields includes inherited fields, unlike getConfiguration, which reads only
            // declared ones.
            final Field[] fields = FieldUtils.getAllFields(registrationDataType);

            // Every field of the action's data type gets a key, null when the action has no data
            for (Field currentField : fields) {
                final String key = String.format("%s.%s", classPrefix, NamingStrategyHelper.translateUppercaseToUnderscore(currentField.getName()));

                // Checks both the map and the action's entry, so missing data never reaches the
                // reflective read.
                if (registration.getDataByAction() != null && registration.getDataByAction().get(currentEntry.getKey()) != null) {
                    final RegistrationData registrationData = registration.getDataByAction().get(currentEntry.getKey());

                    // Needed because data fields are typically private; field.get would otherwise
                    // throw IllegalAccessException.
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
     * Returns an empty map when the model has no configurations, when the descriptor is missing,
     * or on any reflection error, which is logged.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getConfiguration(final DefaultEnrollmentModel model) {
        if (model.getActionConfigurationById() != null) {
            try {
                final ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());

                // The descriptor is only checked for existence here; its content is not used.
                if (modelDescriptor == null) {
                    return Collections.emptyMap();
                }

                final Map<String, Object> data = new HashMap<String, Object>();

                for (Entry<String, ? extends ActionConfiguration> actionEntry : model.getActionConfigurationById().entrySet()) {
                    final ActionConfiguration configuration = actionEntry.getValue();
                    final String classPrefix = NamingStrategyHelper.translateUppercaseToUnderscore(StringUtils.uncapitalize(configuration.getClass().getSimpleName()));

                    // Declared fields only, so fields inherited from a configuration's superclass
                    // produce no keys.
                    for (final Field currentField : configuration.getClass().getDeclaredFields()) {
                        final String key = String.format("%s.%s", classPrefix, NamingStrategyHelper.translateUppercaseToUnderscore(currentField.getName()));

                        currentField.setAccessible(true);
                        // Primitive and boxed booleans both map to "1" or "0", so a null Boolean
                        // becomes "0".
                        if (currentField.getType().equals(boolean.class) || currentField.getType().equals(Boolean.class)) {
                            final boolean value = Boolean.TRUE.equals(currentField.get(configuration));

                            data.put(key, value ? "1" : "0");
                        } else {
                            data.put(key, currentField.get(configuration));
                        }
                    }
                }
                return data;

            } catch (final Exception e) {
                LOG.error("Une erreur s'est produite lors de la constrution du mapping de configuration.", e);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Fills the info bean for the edit form: each configuration key at top level, plus the view
     * model under VIEW_MODEL. A blank model key is replaced on the model itself by the manager's
     * default.
     */
    public static void prepareData(final DefaultEnrollmentModel model, final Map<String, Object> infoBean, final Long idMetatag) {
        final EnrollmentModelManager modelManager = ApplicationContextManager.getBean("enrollment", EnrollmentModelManager.ID_BEAN, EnrollmentModelManager.class);
        final EnrollmentInputViewModel viewModel = new EnrollmentInputViewModel();
        final Map<String, Object> configuration = EnrollmentProcessHelper.getConfiguration(model);

        // getConfiguration above does not read the model key, so defaulting it after that call
        // does not change the configuration.
        if (StringUtils.isBlank(model.getModelKey())) {
            model.setModelKey(modelManager.getDefaultModelId());
        }
        viewModel.setMetaId(idMetatag);
        viewModel.setCurrentModel(model);
        viewModel.setAvailableModels(modelManager.getModels());
        viewModel.setConfiguration(configuration);
        infoBean.putAll(configuration);
        infoBean.put(EnrollmentProcessHelper.VIEW_MODEL, viewModel);
    }

    /**
     * Reverses prepareData. Configurations are read back from the info bean, their keys are
     * overwritten with null rather than removed, and the model is left with no configurations.
     */
    public static void cleanData(final DefaultEnrollmentModel model, final Map<String, Object> infoBean) throws RegistrationModelNotFoundException {
        final WebRegistrationAdapter webAdapter = ApplicationContextManager.getCoreContextBean("webAdapter", WebRegistrationAdapter.class);
        final Map<String, ? extends ActionConfiguration> configurations = webAdapter.retrieveActionConfigurationDatas(infoBean, model.getModelDescriptorId());

        // Must come before getConfiguration, which derives its keys from the model's current
        // configurations.
        model.setActionConfigurationById(configurations);

        final Map<String, Object> configuration = EnrollmentProcessHelper.getConfiguration(model);

        for (String key : configuration.keySet()) {
            infoBean.put(key, null);
        }
        // Clears the model's configurations once their keys have been collected, so nothing from
        // the form stays on the model.
        model.setActionConfigurationById(Collections.emptyMap());
        infoBean.put(EnrollmentProcessHelper.VIEW_MODEL, null);

    }

}
