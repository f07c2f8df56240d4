/** Stand-in for the registration framework: the base of the processes (screens) that take registrations. */
package com.ixtevo.registration.process;

import com.jsbsoft.jtf.core.ApplicationContextManager;
import com.jsbsoft.jtf.core.InfoBean;
import com.jsbsoft.jtf.exception.ErreurApplicative;
import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.action.history.ActionHistory;
import com.ixtevo.registration.adapter.impl.WebRegistrationAdapter;
import com.ixtevo.registration.bean.Model;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.service.impl.ModelService;
import com.ixtevo.registration.service.impl.RegistrationService;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.validation.ValidationUtils;
import com.drarinor.utils.ContexteUniv;
import com.drarinor.utils.ContexteUtil;

import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Runs one action of a registration screen: the subclass's pre-processing, then for a submission (an action starting
 * with SUBMIT_) the form bound into a new registration of the model MODEL_ID, validated, run through the model's
 * actions and saved; then the subclass's post-processing.
 */
public abstract class AbstractRegistrationProcessus {

    private static final String ACTION = "ACTION";

    private static final String MODEL_ID = "MODEL_ID";

    private static final String SUBMIT_PREFIX = "SUBMIT_";

    private static final String ANONYMOUS = "anonymous";

    /** State set once a registration has been submitted and saved. */
    protected static final int REGISTRATION_SAVED = 2;

    protected InfoBean infoBean;

    protected String ecranLogique;

    protected int etat;

    public AbstractRegistrationProcessus(InfoBean infoBean) {
        this.infoBean = infoBean;
    }

    /**
     * Entry point of the framework: processes the ACTION of the infoBean.
     *
     * @return what handlePostRegistration returns
     */
    public boolean traiterAction() throws Exception {
        String action = infoBean.get(ACTION, String.class);
        handlePreRegistration(action);
        Registration registration;
        if (action != null && action.startsWith(SUBMIT_PREFIX)) {
            registration = submitRegistration();
        } else {
            registration = new Registration();
        }
        return handlePostRegistration(action, registration);
    }

    /**
     * Binds, validates, executes and saves a new registration of the model MODEL_ID. Returns null, with the violations
     * as error messages of the infoBean, when the form is not valid.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Registration submitRegistration() throws Exception {
        String modelIdValue = infoBean.get(MODEL_ID, String.class);
        if (!StringUtils.isNumeric(modelIdValue)) {
            throw new RegistrationModelNotFoundException(String.format("No valid model id given: \"%s\"", modelIdValue));
        }
        ModelService modelService = ApplicationContextManager.getCoreContextBean("modelService", ModelService.class);
        Model model = modelService.get(Long.valueOf(modelIdValue));
        ModelDescriptor descriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
        if (descriptor == null) {
            throw new RegistrationModelNotFoundException(String.format("Unknown model descriptor %s", model.getModelDescriptorId()));
        }
        String identity = getConnectedUserIdentity();

        WebRegistrationAdapter webAdapter = ApplicationContextManager.getCoreContextBean("webAdapter", WebRegistrationAdapter.class);
        Registration registration = new Registration();
        registration.setModelId(model.getId());
        registration.setLastUpdateIdentity(identity);
        registration.setDataByAction(webAdapter.getRegistrationData(infoBean, descriptor.getId()));

        boolean valid = true;
        for (RegistrationData data : registration.getDataByAction().values()) {
            if (data != null) {
                Set<ConstraintViolation<RegistrationData>> violations = ValidationUtils.validateBean(data);
                for (ConstraintViolation<RegistrationData> violation : violations) {
                    infoBean.addMessageErreur(violation.getMessage());
                    valid = false;
                }
            }
        }
        if (!valid) {
            return null;
        }

        Map<String, ? extends ActionConfiguration> configurations = model.getActionConfigurationById();
        for (Map.Entry<String, Action> entry : descriptor.getActions().entrySet()) {
            String actionId = entry.getKey();
            RegistrationData data = registration.getDataByAction().get(actionId);
            ActionConfiguration configuration = configurations != null ? configurations.get(actionId) : null;
            ActionHistory history = entry.getValue().execute(data, configuration, registration, identity, actionId);
            registration.getActionHistory().add(new ImmutablePair<>(actionId, history));
        }

        RegistrationService registrationService = ApplicationContextManager.getCoreContextBean("registrationService", RegistrationService.class);
        registrationService.save(registration);
        etat = REGISTRATION_SAVED;
        return registration;
    }

    /**
     * The code of the connected user, "anonymous" for a visitor.
     */
    protected String getConnectedUserIdentity() {
        ContexteUniv contexte = ContexteUtil.getContexteUniv();
        String code = contexte != null ? contexte.getCode() : null;
        return StringUtils.isNotBlank(code) ? code : ANONYMOUS;
    }

    /**
     * Called first, with the ACTION of the infoBean.
     */
    protected abstract void handlePreRegistration(String action) throws ErreurApplicative;

    /**
     * Called last, with the submitted registration (null when the form was not valid) or a new empty one.
     */
    protected abstract boolean handlePostRegistration(String action, Registration registration);
}
