/*
 * Sends the confirmation emails of an enrollment registration. execute takes the enrollment data
 * stored under the "enrollmentAction" key of the registration. It always mails the enrollee a
 * localized message chosen by enrollment state. For any state other than BOOKED it also sends the
 * configured subject and content. Send failures are only logged, so the returned history is always
 * IN_PROGRESS.
 */
package com.ixtevo.registration.action;

import com.jsbsoft.jtf.email.JSBMailbox;
import com.ixtevo.registration.action.history.ActionHistory;
import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.EmptyRegistrationData;
import com.ixtevo.registration.bean.EnrollmentState;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationState;
import com.ixtevo.registration.exception.RegistrationExecutionException;
import com.calrafen.core.config.PropertyHelper;
import com.drarinor.objetspartages.util.EnrollmentUtil;
import com.drarinor.utils.Chaine;

import java.util.Date;
import java.util.Locale;

import javax.mail.MessagingException;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.mail.EmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentActionMailing extends DefaultAction<EmptyRegistrationData, EnrollmentActionMailingConfiguration> {

    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentActionMailing.class);

    /**
     * Each run starts a fresh history stamped with the current time.
     */
    private ActionHistory getNewActionHistory() {
        ActionHistory history = new ActionHistory();
        history.setCreationDate(new Date());
        history.setState(RegistrationState.IN_PROGRESS);
        return history;
    }

    @Override
    public ActionHistory execute(
        EmptyRegistrationData data, EnrollmentActionMailingConfiguration configuration, Registration registration, String identity,
        String actionID
    ) throws RegistrationExecutionException {
        ActionHistory history = getNewActionHistory();
        // The data argument is not read. The enrollment details come from the data recorded by the
        // "enrollmentAction" step, so that step must already have run on this registration.
        AbstractEnrollmentRegistrationData enrollmentData = (AbstractEnrollmentRegistrationData) registration.getDataByAction()
            .get("enrollmentAction");
        sendMail(enrollmentData, configuration);
        if (!enrollmentData.getState().equals(EnrollmentState.BOOKED)) {
            sendManagerMail(enrollmentData, configuration);
        }
        return history;
    }

    /**
     * Catching the mail exceptions here keeps a delivery failure from failing the registration
     * action.
     */
    private void sendMail(AbstractEnrollmentRegistrationData enrollmentData, EnrollmentActionMailingConfiguration configuration) {
        Pair<String, String> content = getMailContent(enrollmentData, configuration);
        try {
            JSBMailbox mailbox = new JSBMailbox(false);
            mailbox.sendHtmlMsg(getFrom(configuration), enrollmentData.getEmail(), content.getLeft(), content.getRight());
        } catch (MessagingException | EmailException e) {
            LOG.error(
                String.format(
                    "Une erreur est survenue lors de l'envoi d'un mail concernant l'inscription rattaché au meta id \"%d\"",
                    enrollmentData.getMetaId()
                ),
                e
            );
        }
    }

    /**
     * Sends nothing unless both the configured subject and the configured content are non-blank.
     * The mail goes to the same enrollment email address as the main message.
     */
    private void sendManagerMail(AbstractEnrollmentRegistrationData enrollmentData, EnrollmentActionMailingConfiguration configuration) {
        if (StringUtils.isNotBlank(configuration.getSubject()) && StringUtils.isNotBlank(configuration.getContent())) {
            try {
                JSBMailbox mailbox = new JSBMailbox(false);
                mailbox.sendHtmlMsg(
                    getFrom(configuration),
                    enrollmentData.getEmail(),
                    configuration.getSubject(),
                    Chaine.formatToHtml(configuration.getContent())
                );
            } catch (MessagingException | EmailException e) {
                LOG.error(
                    String.format(
                        "Une erreur est survenue lors de l'envoi d'un mail concernant l'inscription rattaché au meta id \"%d\"",
                        enrollmentData.getMetaId()
                    ),
                    e
                );
            }
        }
    }

    /**
     * Message keys are derived from the state name. For example, state CANCELED reads
     * "BO.ENROLLMENT.MAIL.CANCELED.SUBJECT" and "...MESSAGE" in the enrollment's locale. The
     * subject template receives the enrollment title as its format argument.
     */
    private Pair<String, String> getMailContent(
        AbstractEnrollmentRegistrationData enrollmentData,
        EnrollmentActionMailingConfiguration configuration
    ) {
        Locale locale = LocaleUtils.toLocale(enrollmentData.getLocale());
        String subject = String.format(
            EnrollmentUtil.getMessage(
                String.format("BO.ENROLLMENT.MAIL.%s.SUBJECT", StringUtils.upperCase(enrollmentData.getState().name())),
                locale
            ),
            enrollmentData.getTitle()
        );
        String message = EnrollmentUtil.getMessage(
            String.format("BO.ENROLLMENT.MAIL.%s.MESSAGE", StringUtils.upperCase(enrollmentData.getState().name())),
            locale
        );
        // Only the canceled message is treated as a format template. It receives the configured
        // content, or an empty string when that content is blank.
        if (enrollmentData.getState() == EnrollmentState.CANCELED) {
            if (StringUtils.isNotBlank(configuration.getContent())) {
                message = String.format(message, configuration.getContent());
            } else {
                message = String.format(message, "");
            }
        }
        return new ImmutablePair<>(subject, Chaine.formatToHtml(message));
    }

    /**
     * Sender resolution: the configured name followed by the email in angle brackets, or the bare
     * email when no name is set. Without a configured email, the core property mail.webmaster is
     * used.
     */
    private String getFrom(EnrollmentActionMailingConfiguration configuration) {
        if (StringUtils.isNotBlank(configuration.getEmail())) {
            if (StringUtils.isNotBlank(configuration.getName())) {
                return configuration.getName() + " <" + configuration.getEmail() + ">";
            }
            return configuration.getEmail();
        }
        return PropertyHelper.getCoreProperty("mail.webmaster");
    }
}
