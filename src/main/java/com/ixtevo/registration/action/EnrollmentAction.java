/*
 * Runs the enrollment step of a registration: it gives the submitted data a default state and
 * reports the step as finished at once. Only the data argument is read or changed; the
 * configuration, registration, identity and action identifier go unused.
 */
package com.ixtevo.registration.action;

import com.ixtevo.registration.action.history.ActionHistory;
import com.ixtevo.registration.bean.EnrollmentState;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationState;
import com.ixtevo.registration.bean.SimpleEnrollmentRegistrationData;
import com.ixtevo.registration.exception.RegistrationExecutionException;

import java.util.Date;

/**
 * Réserve une nouvelle inscription (état BOOKED) ; un état déjà fixé, par la modération, est conservé.
 */
public class EnrollmentAction extends DefaultAction<SimpleEnrollmentRegistrationData, EnrollmentActionConfiguration> {

    @Override
    public ActionHistory execute(
        SimpleEnrollmentRegistrationData data, EnrollmentActionConfiguration configuration, Registration registration, String identity,
        String actionID
    ) throws RegistrationExecutionException {
        // A state already present is left alone, so only data with no state yet becomes BOOKED.
        if (data.getState() == null) {
            data.setState(EnrollmentState.BOOKED);
        }
        ActionHistory history = new ActionHistory();
        history.setCreationDate(new Date());
        history.setState(RegistrationState.FINISHED);
        return history;
    }
}
