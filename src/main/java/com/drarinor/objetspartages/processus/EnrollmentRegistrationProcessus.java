/*
 * Serves the enrollment workflow's front-office form and its back-office management screens,
 * choosing what to do from the action string carried in the InfoBean. ENROLLMENT and
 * SUBMIT_ENROLLMENT are handled in handlePostRegistration, which displays the form or records a
 * submitted reservation. Any other action goes through handlePreRegistration, which first requires
 * an authenticated user holding the management permission and then dispatches to a back-office
 * handler. Each handler reads numeric ids from the InfoBean, calls the EnrollmentService, stores a
 * view model in the InfoBean and assigns ecranLogique, which the dispatcher then copies to the
 * InfoBean as the logical screen. Handlers that change data end by rebuilding the list or home
 * view, so the screen shows the result.
 */
package com.drarinor.objetspartages.processus;

import com.jsbsoft.jtf.core.InfoBean;
import com.jsbsoft.jtf.email.JSBMailbox;
import com.jsbsoft.jtf.exception.ErreurActionNonAutorisee;
import com.jsbsoft.jtf.exception.ErreurApplicative;
import com.jsbsoft.jtf.exception.ErreurUtilisateurNonAuthentifie;
import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.action.EnrollmentActionConfiguration;
import com.ixtevo.registration.action.EnrollmentActionMailingConfiguration;
import com.ixtevo.registration.action.history.ActionHistory;
import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.DefaultEnrollmentModel;
import com.ixtevo.registration.bean.EnrollmentState;
import com.ixtevo.registration.bean.EnrollmentStateHistoryBean;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.process.AbstractRegistrationProcessus;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.service.impl.ServiceManager;
import com.calrafen.core.config.MessageHelper;
import com.calrafen.core.config.PropertyHelper;
import com.calrafen.extension.module.component.EnrollmentComponent;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.service.EnrollmentService;
import com.drarinor.objetspartages.util.EnrollmentUtil;
import com.drarinor.objetspartages.view.model.bo.EnrollmentHomeViewModel;
import com.drarinor.objetspartages.view.model.bo.EnrollmentListViewModel;
import com.drarinor.objetspartages.view.model.bo.EnrollmentMailModel;
import com.drarinor.objetspartages.view.model.bo.EnrollmentModelViewModel;
import com.drarinor.objetspartages.view.model.bo.SimpleEnrollmentBoView;
import com.drarinor.objetspartages.view.model.fo.EnrollmentFoViewModel;
import com.drarinor.utils.Chaine;
import com.drarinor.utils.ContexteUtil;
import com.drarinor.utils.FicheUnivHelper;
import com.drarinor.utils.URLResolver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default processus for the enrollment module.
 */
public class EnrollmentRegistrationProcessus extends AbstractRegistrationProcessus {

    /**
     * These strings serve as action names, InfoBean keys and logical screen names. HOME, LIST,
     * DETAILS, MAIL and ENROLLMENT are each both an action and the value later assigned to
     * ecranLogique.
     */
    public static final String MODEL_ID = "MODEL_ID";
    public static final String ENROLLMENT = "ENROLLMENT";
    public static final String ENROLLMENT_ID = "ENROLLMENT_ID";
    public static final String ENROLLMENT_ID_META = "ENROLLMENT_ID_META";
    public static final String SUBMIT_ENROLLMENT = "SUBMIT_ENROLLMENT";
    public static final String HOME = "HOME";
    public static final String HOME_MODEL = "HOME_MODEL";
    public static final String LIST = "LIST";
    public static final String LIST_MODEL = "LIST_MODEL";
    public static final String LIST_STATE = "LIST_STATE";
    public static final String DETAILS = "DETAILS";
    public static final String DETAILS_MODEL = "DETAILS_MODEL";
    public static final String PURGE = "PURGE";
    public static final String MAIL = "MAIL";
    public static final String MAIL_MODEL = "MAIL_MODEL";
    public static final String MAIL_SEND = "MAIL_SEND";
    public static final String MAIL_SUBJECT = "MAIL_SUBJECT";
    public static final String MAIL_MESSAGE = "MAIL_MESSAGE";
    public static final String DELETE = "DELETE";
    public static final String CHANGE_STATE = "CHANGE_STATE";

    private static final Logger LOG = LoggerFactory.getLogger(EnrollmentRegistrationProcessus.class);
    /**
     * Screen set when an enrollment form needs a logged-in user but the context has no user code.
     */
    private static final String LOGIN = "LOGIN";
    /**
     * Back-office action name; it is dispatched and permission-checked like the public ones.
     */
    private static final String DELETE_MODEL = "DELETE_MODEL";
    /**
     * Resolved once in the constructor; every handler below goes through it.
     */
    public EnrollmentService enrollmentService;

    public EnrollmentRegistrationProcessus(InfoBean infoBean) {
        super(infoBean);
        // The service is looked up by the SimpleEnrollmentBean class and cast, so the service
        // registered for that bean must be an EnrollmentService.
        enrollmentService = (EnrollmentService) ServiceManager.getServiceForBean(SimpleEnrollmentBean.class);
    }

    /**
     * Process to do after processing the action.
     */
    @Override
    protected boolean handlePostRegistration(String action, Registration registration) {
        // Every exception from the front actions is caught below, including the closed-enrollment
        // refusal thrown inside this block.
        try {
            if (ENROLLMENT.equals(action)) {
                // Récupe id méta
                Long metaId = StringUtils.isNumeric(infoBean.get(ENROLLMENT_ID_META, String.class)) ? Long.parseLong(infoBean.get(ENROLLMENT_ID_META, String.class)) : null;
                // A missing or non-numeric ENROLLMENT_ID_META gives null and is refused like an
                // inactive enrollment. A digit string too long for a long makes parseLong throw
                // NumberFormatException, which also ends in the catch below.
                if (metaId == null || !enrollmentService.isActive(metaId)) {
                    // Caught at the end of this method, so the closed message reaches the user as
                    // an InfoBean error instead of propagating.
                    throw new ErreurActionNonAutorisee(EnrollmentUtil.getMessage("FO.ENROLLMENT.CLOSED"));
                }

                // Here metaId is known to be non-null, so prepareEnrollment either shows the form
                // or redirects to login. The screen it picks is copied to the InfoBean on the next
                // line.
                prepareEnrollment(registration);
                infoBean.setEcranLogique(ecranLogique);
            } else if (SUBMIT_ENROLLMENT.equals(action)) {
                // The submitted values were already processed into this registration before this
                // method runs; submitEnrollment turns them into a reservation.
                submitEnrollment(registration);
                infoBean.setEcranLogique(ecranLogique);

            }

        } catch (Exception e) {
            // Only the message text reaches the user; the full stack trace goes to the log.
            infoBean.addMessageErreur(e.getMessage());
            LOG.error("Erreur dans l'enregistrement de l'inscritption", e);
        }

        // Exceptions above are turned into an error message and logged, never rethrown. This
        // return value, true only when the registration was saved, is the only outcome the caller sees.
        return etat == REGISTRATION_SAVED;
    }

    /**
     * Method called in order to determine what to do with an action before processing it.
     *
     * @param action the action to process
     * @throws ErreurApplicative raised when an error happens
     */
    @Override
    protected void handlePreRegistration(String action) throws ErreurApplicative {
        // Front actions skip both the permission check and the dispatch. Every other action,
        // including an unrecognised one, needs an authenticated user holding the management
        // permission.
        if (!ENROLLMENT.equals(action) && !SUBMIT_ENROLLMENT.equals(action)) {
            // Verif auth pour le BO
            AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
            if (autorisationBean == null) {
                throw new ErreurUtilisateurNonAuthentifie();
            }
            if (!autorisationBean.possedePermission(EnrollmentComponent.getManagementPermission())) {
                throw new ErreurActionNonAutorisee(MessageHelper.getCoreMessage("BO_OPERATION_INTERDITE"));
            }

            // Each handler sets ecranLogique and usually an InfoBean view model. Any failure is
            // wrapped below with a generic message and the original exception kept as its cause.
            try {
                if (HOME.equals(action)) {
                    prepareHome();
                } else if (LIST.equals(action)) {
                    prepareList();
                } else if (DETAILS.equals(action)) {
                    prepareDetails();
                } else if (DELETE_MODEL.equals(action)) {
                    deleteModel();
                } else if (DELETE.equals(action)) {
                    delete();
                } else if (CHANGE_STATE.equals(action)) {
                    changeState();
                } else if (MAIL.equals(action)) {
                    prepareMail();
                } else if (MAIL_SEND.equals(action)) {
                    sendMail();
                } else if (PURGE.equals(action)) {
                    purge();
                }
                // For an action that matches no branch, ecranLogique keeps whatever value it
                // already had.
                infoBean.setEcranLogique(ecranLogique);
            } catch (Exception e) {
                throw new ErreurApplicative("Une erreur est survenue", e);
            }
        }
    }

    /**
     * Removes all registrations of the model, then rebuilds the list. With an invalid MODEL_ID
     * nothing is purged, and prepareList only sets the LIST screen.
     */
    private void purge() throws Exception {
        Long modelId = StringUtils.isNumeric(infoBean.get(MODEL_ID, String.class)) ? Long.parseLong(infoBean.get(MODEL_ID, String.class)) : null;
        if (modelId != null) {
            enrollmentService.purgeModelRegistrations(modelId);
        }
        prepareList();
    }

    /**
     * Sends the typed subject and message to each non-canceled registrant of the model, then a
     * copy to the sender. getFrom reads the "enrollmentActionMailing" configuration directly, so
     * the model is expected to define it.
     */
    private void sendMail() throws Exception {
        Long modelId = StringUtils.isNumeric(infoBean.get(MODEL_ID, String.class)) ? Long.parseLong(infoBean.get(MODEL_ID, String.class)) : null;
        if (modelId != null) {
            // Récupe de la configuration de l'email pour une action
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModel(modelId);
            EnrollmentActionMailingConfiguration configuration = (EnrollmentActionMailingConfiguration) model.getActionConfigurationById().get("enrollmentActionMailing");

            //Récupe des personnes à qui envoyer l'email
            Collection<Registration> registrations = enrollmentService.getRegistrations(modelId);
            Collection<InternetAddress> to = getTo(registrations);

            // Récupe de l'adresse de l'expéditeur
            InternetAddress from = getFrom(configuration);

            // Récupe du titre et du contenu du message
            String subject = infoBean.get(MAIL_SUBJECT, String.class);
            // The message body is passed through Chaine.formatToHtml before it is sent with
            // sendHtmlMsg.
            String message = Chaine.formatToHtml(infoBean.get(MAIL_MESSAGE, String.class));

            // Envoie de l'email
            JSBMailbox jsbMailbox = new JSBMailbox(false);
            // Each recipient gets a separate message with only their own address, so registrants
            // do not see one another.
            for (InternetAddress currentAddress : to) {
                jsbMailbox.sendHtmlMsg(from.getAddress(), currentAddress.getAddress(), subject, message);
            }
            // On envoie également à l'adresse de l'expéditeur
            jsbMailbox.sendHtmlMsg(from.getAddress(), from.getAddress(), subject, message);
        }

        prepareList();
    }

    /**
     * Builds the distinct recipient list from non-canceled registrations, using "name lastName" as
     * the display name. Every registration must carry data under "enrollmentAction", because that
     * data is dereferenced without a check. The InternetAddress constructor with a personal name
     * may throw UnsupportedEncodingException, which propagates.
     */
    private Collection<InternetAddress> getTo(Collection<Registration> registrations) throws UnsupportedEncodingException {
        Collection<InternetAddress> internetAddresses = new ArrayList<>();
        for (Registration currentRegistration : registrations) {
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) currentRegistration.getDataByAction().get("enrollmentAction");
            if (data.getState() != EnrollmentState.CANCELED) {
                InternetAddress internetAddress = new InternetAddress(data.getEmail(), String.format("%s %s", data.getName(), data.getLastName()));
                // InternetAddress equality compares only the address, ignoring case and the
                // display name. Two registrations with the same email but different names
                // therefore produce one recipient, and the first one's name is kept.
                if (!internetAddresses.contains(internetAddress)) {
                    internetAddresses.add(internetAddress);
                }
            }
        }

        return internetAddresses;
    }

    /**
     * Falls back to the core "mail.webmaster" property, used as both address and display name,
     * when the model's mailing configuration has a blank email.
     */
    private InternetAddress getFrom(EnrollmentActionMailingConfiguration configuration) throws UnsupportedEncodingException {
        if (StringUtils.isNotBlank(configuration.getEmail())) {
            return new InternetAddress(configuration.getEmail(), configuration.getName());
        } else {
            return new InternetAddress(PropertyHelper.getCoreProperty("mail.webmaster"), PropertyHelper.getCoreProperty("mail.webmaster"));
        }
    }

    /**
     * Prepares the mail form for a model and lists the emails of its non-canceled registrants.
     * With an invalid MODEL_ID only the title and the MAIL screen are set.
     */
    private void prepareMail() throws Exception {
        Long modelId = StringUtils.isNumeric(infoBean.get(MODEL_ID, String.class)) ? Long.parseLong(infoBean.get(MODEL_ID, String.class)) : null;
        if (modelId != null) {
            Collection<Registration> registrations = enrollmentService.getRegistrations(modelId);
            EnrollmentMailModel viewModel = new EnrollmentMailModel();
            Collection<String> emails = new HashSet<>();

            for (Registration currentRegistration : registrations) {
                AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) currentRegistration.getDataByAction().get("enrollmentAction");
                if (data.getState() != EnrollmentState.CANCELED) {
                    emails.add(data.getEmail());
                }
            }

            viewModel.setEmails(StringUtils.join(emails, ", "));
            viewModel.setModelId(modelId);

            infoBean.set(MAIL_MODEL, viewModel);
        }

        infoBean.setTitreEcran(EnrollmentUtil.getMessage("BO.ENROLLMENT.MAIL.TITLE"));
        ecranLogique = MAIL;
    }

    /**
     * Builds one home-table row per enrollment model and sets the HOME screen. Models for which
     * the service returns no meta id are logged and left out of the table.
     */
    private void prepareHome() throws RegistrationModelNotFoundException {
        Collection<EnrollmentModelViewModel> viewModels = new ArrayList<>();

        Collection<DefaultEnrollmentModel> models = enrollmentService.getModels();
        for (DefaultEnrollmentModel currentModel : models) {
            // Récupe id méta
            Long idMeta = enrollmentService.getMetaIdForModel(currentModel);
            if (idMeta != null) {
                EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) currentModel.getActionConfigurationById().get(
                    "enrollmentAction");
                EnrollmentActionMailingConfiguration configurationMailing = (EnrollmentActionMailingConfiguration) currentModel.getActionConfigurationById().get(
                    "enrollmentActionMailing");

                EnrollmentModelViewModel viewModel = new EnrollmentModelViewModel();
                viewModel.setObjectLink(enrollmentService.getObjectLink(currentModel));
                // A model is shown as opened only when it is active and its maximum places are not
                // reached. For example, an active model that is full is labelled closed.
                viewModel.setActive(enrollmentService.isActive(idMeta) && !enrollmentService.isMaximumPlacesReached(idMeta) ? EnrollmentUtil.getMessage(
                    "BO.ENROLLMENT.HOME.DATAGRID.STATUS.OPENED") : EnrollmentUtil.getMessage("BO.ENROLLMENT.HOME.DATAGRID.STATUS.CLOSED"));
                // The mailing configuration is dereferenced here, so every listed model is
                // expected to define "enrollmentActionMailing".
                viewModel.setEmail(configurationMailing.getEmail());
                viewModel.setTitle(currentModel.getObjectLabel());
                viewModel.setNumber(Integer.toString(enrollmentService.getRegistrationSize(idMeta)));
                viewModel.setTotalReserved(Integer.toString(enrollmentService.getRegistrationCount(idMeta)));
                // A null availablePlaces is shown with the unlimited label instead of a number.
                viewModel.setMaxNumber(configuration.getAvailablePlaces() == null ?
                    EnrollmentUtil.getMessage("BO.ENROLLMENT.HOME.DATAGRID.UNLIMITED") :
                    configuration.getAvailablePlaces().toString());
                // String.valueOf keeps this from failing if getMaxPlacesPerUser yields null; it
                // would then show "null".
                viewModel.setNumberPerUser(String.valueOf(configuration.getMaxPlacesPerUser()));
                viewModel.setModelId(currentModel.getId());

                viewModels.add(viewModel);
            } else {
                LOG.error(String.format("Une erreur est survenue lors de la récupération de l'id meta pour le model %s", currentModel.toString()));
            }
        }

        EnrollmentHomeViewModel homeModel = new EnrollmentHomeViewModel();
        homeModel.setModels(viewModels);

        infoBean.set(HOME_MODEL, homeModel);
        infoBean.setTitreEcran(EnrollmentUtil.getMessage("BO.ENROLLMENT.HOME.TITLE"));
        ecranLogique = HOME;
    }

    /**
     * Builds the registration list for MODEL_ID and always ends on the LIST screen. If the id is
     * invalid or the model has no meta id, LIST_MODEL is not set by this call.
     */
    private void prepareList() throws RegistrationModelNotFoundException, Exception {
        Long modelId = StringUtils.isNumeric(infoBean.get(MODEL_ID, String.class)) ? Long.parseLong(infoBean.get(MODEL_ID, String.class)) : null;

        if (modelId != null) {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModel(modelId);

            Long idMeta = enrollmentService.getMetaIdForModel(model);

            if (idMeta != null) {
                Collection<Registration> registrations = enrollmentService.getRegistrations(modelId);
                EnrollmentListViewModel listViewModel = new EnrollmentListViewModel();
                Collection<SimpleEnrollmentBoView> enrollmentViews = new ArrayList<>();

                for (Registration currentRegistration : registrations) {
                    // List rows get a null history, while prepareDetails passes the registration's
                    // state history to the same helper.
                    SimpleEnrollmentBoView enrollmentBoView = EnrollmentProcessHelper.getBoView(model, currentRegistration, null);
                    enrollmentViews.add(enrollmentBoView);
                }
                listViewModel.setModelId(modelId);
                listViewModel.setModels(enrollmentViews);

                infoBean.set(LIST_MODEL, listViewModel);
                // The list title message is a format template that receives the model label.
                infoBean.setTitreEcran(String.format(EnrollmentUtil.getMessage("BO.ENROLLMENT.LIST.TITLE"), model.getObjectLabel()));
            } else {
                LOG.error(String.format("Une erreur est survenue lors de la récupération de l'id meta pour le model %s", model.toString()));
            }
        }

        ecranLogique = LIST;
    }

    /**
     * Changes a registration's state to the value named in LIST_STATE, records the connected user
     * as last updater, and replays the workflow actions from "enrollmentAction" onward. A
     * registration that is already canceled cannot change state and gets an error message instead.
     */
    private void changeState() throws Exception {
        Long registrationId = StringUtils.isNumeric(infoBean.get(ENROLLMENT_ID, String.class)) ? Long.parseLong(infoBean.get(ENROLLMENT_ID, String.class)) : null;
        if (registrationId != null) {
            Registration registration = enrollmentService.getRegistration(registrationId);
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");
            if (data.getState() != EnrollmentState.CANCELED) {
                // valueOf throws for a null or unknown state name; the dispatcher wraps that
                // failure.
                EnrollmentState state = EnrollmentState.valueOf(infoBean.get(LIST_STATE, String.class));
                data.setState(state);
                registration.getDataByAction().put("enrollmentAction", data);

                // On set l'utilisateur connecté comme étant le dernier en date à avoir modifié l'inscription
                registration.setLastUpdateIdentity(getConnectedUserIdentity());

                // This replay is what runs the state's side effects, such as the mailing action,
                // and it also persists the registration.
                resumeFromAction("enrollmentAction", registration);
            } else {
                infoBean.addMessageErreur(EnrollmentUtil.getMessage("BO.ENROLLMENT.DETAILS.ERROR.STATE"));
            }
        }

        // Rebuilding the list needs MODEL_ID in the same request; ENROLLMENT_ID alone is not
        // enough.
        prepareList();
    }

    /**
     * Replays the model descriptor's actions in the iteration order of its action map, skipping
     * those before the named key and executing that action and each one after it. For example,
     * with actions ordered X, enrollmentAction, enrollmentActionMailing, only the last two run. If
     * the key is absent nothing runs but the registration is still saved; if the model is null
     * nothing is saved.
     */
    private void resumeFromAction(String enrollmentAction, Registration registration) throws Exception {
        DefaultEnrollmentModel model = (DefaultEnrollmentModel) enrollmentService.getModel(registration.getModelId());
        if (model != null) {
            // The state is read after the caller has changed the data, so the refusal-reason
            // branch sees the new state.
            EnrollmentState enrollmentState = enrollmentService.getEnrollmentState(registration);
            ModelDescriptor modelDescriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
            boolean goOn = false; // On ignore les actions jusqu'à atteindre l'action donnée, puis on exécute les suivantes

            for (Map.Entry<String, Action> currentEntry : modelDescriptor.getActions().entrySet()) {
                if (!goOn) {
                    goOn = currentEntry.getKey().equals(enrollmentAction);
                }
                if (goOn) {
                    // Récupe des données de l'action
                    RegistrationData data = registration.getDataByAction().get(currentEntry.getKey());
                    // Récupe de la configuration
                    ActionConfiguration configuration = model.getActionConfigurationById().get(currentEntry.getKey());

                    // si refusé, on add la raison du refus
                    if (configuration instanceof EnrollmentActionMailingConfiguration && enrollmentState == EnrollmentState.CANCELED) {
                        ((EnrollmentActionMailingConfiguration) configuration).setContent(infoBean.get("REFUSAL_REASON", String.class));
                    }

                    // Each executed action's history is appended with its key, so the registration
                    // keeps one entry per replayed action in execution order.
                    ActionHistory history = currentEntry.getValue().execute(data, configuration, registration, getConnectedUserIdentity(), currentEntry.getKey());
                    registration.getActionHistory().add(new ImmutablePair<>(currentEntry.getKey(), history));
                }
            }
            // Saved once, after every action has run.
            enrollmentService.saveRegistration(registration);
        }
    }

    /**
     * Loads a registration, its model and its state history into the details view. With an invalid
     * ENROLLMENT_ID only the DETAILS screen is set.
     */
    private void prepareDetails() throws Exception {
        Long registrationId = StringUtils.isNumeric(infoBean.get(ENROLLMENT_ID, String.class)) ? Long.parseLong(infoBean.get(ENROLLMENT_ID, String.class)) : null;
        if (registrationId != null) {
            Registration registration = enrollmentService.getRegistration(registrationId);
            DefaultEnrollmentModel enrollmentModel = (DefaultEnrollmentModel) enrollmentService.getModel(registration.getModelId());

            Collection<EnrollmentStateHistoryBean> enrollmentStateHistoryBeans = enrollmentService.getHistory(registrationId);

            SimpleEnrollmentBoView boView = EnrollmentProcessHelper.getBoView(enrollmentModel, registration, enrollmentStateHistoryBeans);
            infoBean.set(DETAILS_MODEL, boView);
            infoBean.setTitreEcran(EnrollmentUtil.getMessage("BO.ENROLLMENT.DETAILS.TITLE"));
        }

        ecranLogique = DETAILS;
    }

    /**
     * Turns the processed registration into a simple enrollment reservation and then prepares the
     * confirmation screen. A null registration sends the user back to the form; a registration
     * without "enrollmentAction" data changes nothing.
     */
    private void submitEnrollment(Registration registration) {
        if (registration != null) {
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");
            if (data != null) {
                // Récupe des données saisies
                SimpleEnrollmentBean simpleEnrollmentBean = new SimpleEnrollmentBean();
                simpleEnrollmentBean.setRegistrationId(registration.getId());
                simpleEnrollmentBean.setName(data.getName());
                simpleEnrollmentBean.setLastName(data.getLastName());
                simpleEnrollmentBean.setEmail(data.getEmail());
                // A null place count is stored as one place; for example, a form without the field
                // reserves 1.
                simpleEnrollmentBean.setNumberOfPlaces(data.getNumberOfPlaces() != null ? data.getNumberOfPlaces() : 1);
                simpleEnrollmentBean.setModelId(registration.getModelId());

                // Creating a simple enrollment reservation
                enrollmentService.addDefaultSimpleEnrollment(simpleEnrollmentBean);

                // The reservation is already stored at this point. If looking up the content or
                // building its URL fails, the error is only logged and ecranLogique keeps its
                // previous value.
                try {
                    FicheUniv fiche = FicheUnivHelper.getFicheParIdMeta(data.getMetaId());
                    infoBean.set("MESSAGE_CONFIRMATION", EnrollmentUtil.getMessage("FO.ENROLLMENT.SUBMIT.SUCCESS.MESSAGE"));
                    infoBean.set("URL_REDIRECT", URLResolver.getAbsoluteUrlFiche(fiche, ContexteUtil.getContexteUniv()));
                    // The confirmation screen reads MESSAGE_CONFIRMATION and URL_REDIRECT from the
                    // InfoBean.
                    ecranLogique = "CONFIRMATION";
                } catch (Exception e) {
                    LOG.error("an error occured requesting for a FicheUniv", e);
                }
            }
        } else {
            ecranLogique = ENROLLMENT;
        }
    }

    /**
     * Prepares the front-office form for the meta id. If the model requires authentication and the
     * context has no user code, it redirects to login instead. With a null meta id it sets
     * nothing.
     */
    private void prepareEnrollment(Registration registration) throws Exception {
        // Récupe le méta
        Long metaId = StringUtils.isNumeric(infoBean.get(ENROLLMENT_ID_META, String.class)) ? Long.parseLong(infoBean.get(ENROLLMENT_ID_META, String.class)) : null;

        if (metaId != null) {
            FicheUniv fiche = FicheUnivHelper.getFicheParIdMeta(metaId);

            EnrollmentFoViewModel viewModel = new EnrollmentFoViewModel();

            // Récupe du model
            DefaultEnrollmentModel enrollmentModel = (DefaultEnrollmentModel) enrollmentService.getModelForMetaId(metaId);

            EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) enrollmentModel.getActionConfigurationById().get("enrollmentAction");

            // On vérif que la personne est connectée
            if (enrollmentService.shouldAuthenticate(enrollmentModel) && StringUtils.isBlank(ContexteUtil.getContexteUniv().getCode())) {
                // The redirect target repeats this ENROLLMENT action with the same meta id.
                infoBean.setEcranRedirection(
                    String.format("/servlet/com.jsbsoft.jtf.core.SG?EXT=enrollment&PROC=INPUT_ENROLLMENT_FRONT&ACTION=ENROLLMENT&ENROLLMENT_ID_META=%d", metaId));
                ecranLogique = LOGIN;
            } else {
                // Values already held by the registration, keyed by names such as
                // "simple_enrollment_registration_data.name", take priority in the pre-filling
                // below.
                Map<String, Object> data = EnrollmentProcessHelper.getRegistrationData(enrollmentModel, registration);
                viewModel.setMetaId(metaId);
                viewModel.setEnrollmentTitle(fiche.getLibelleAffichable());
                viewModel.setMaxPlaces(configuration.getMaxPlacesPerUser());
                viewModel.setCurrentModel(enrollmentModel);
                viewModel.setRegistration(registration);
                viewModel.setRegistrationData(data);

                // Pré-remplis les champs s'ils sont vides
                String name = StringUtils.isNotBlank((String) data.get("simple_enrollment_registration_data.name")) ?
                    (String) data.get("simple_enrollment_registration_data.name") :
                    ContexteUtil.getContexteUniv().getPrenom();
                // Same rule as the name: a blank stored last name falls back to the connected
                // user's last name from the context.
                String lastName = StringUtils.isNotBlank((String) data.get("simple_enrollment_registration_data.last_name")) ?
                    (String) data.get("simple_enrollment_registration_data.last_name") :
                    ContexteUtil.getContexteUniv().getNom();
                String email = StringUtils.isNotBlank((String) data.get("simple_enrollment_registration_data.email")) ?
                    (String) data.get("simple_enrollment_registration_data.email") :
                    ContexteUtil.getContexteUniv().getAdresseMail();

                // These InfoBean values fill the form fields, so a non-blank stored value wins
                // over the profile value, and a blank one is replaced by it.
                infoBean.set("simple_enrollment_registration_data.name", name);
                infoBean.set("simple_enrollment_registration_data.last_name", lastName);
                infoBean.set("simple_enrollment_registration_data.email", email);
                infoBean.set("REGISTRATION_VIEW_MODEL", viewModel);
                ecranLogique = ENROLLMENT;
            }
        }
    }

    /**
     * Deletes one registration, then rebuilds the list, which needs MODEL_ID in the request as
     * well.
     */
    private void delete() throws Exception {
        Long registrationId = StringUtils.isNumeric(infoBean.get(ENROLLMENT_ID, String.class)) ? Long.parseLong(infoBean.get(ENROLLMENT_ID, String.class)) : null;
        if (registrationId != null) {
            enrollmentService.deleteRegistration(registrationId);
        }
        prepareList();
    }

    /**
     * Deletes the enrollment for the model id through the service, then rebuilds the home table so
     * the row disappears.
     */
    private void deleteModel() throws Exception {
        Long modelId = StringUtils.isNumeric(infoBean.get(MODEL_ID, String.class)) ? Long.parseLong(infoBean.get(MODEL_ID, String.class)) : null;

        if (modelId != null) {
            enrollmentService.deleteEnrollment(modelId);
        }
        prepareHome();
    }
}
