/*
 * Wraps the enrollment DAO and delegates to the model, registration, state-history and metatag
 * services, so callers work with enrollment forms attached to content items through a meta id. The
 * meta-to-model link table is the hub: most lookups take a meta id, fetch the link, load the model
 * and read its "enrollmentAction" configuration for activity, date window, place limits and
 * authentication. Place counts come from the registration service and skip cancelled
 * registrations. Saving a registration also appends a state-history entry. The generic save,
 * getById and delete throw and name the dedicated methods; collaborators arrive through setters
 * and must be set before any call.
 */
package com.drarinor.objetspartages.service;

import com.ixtevo.registration.action.EnrollmentActionConfiguration;
import com.ixtevo.registration.bean.AbstractEnrollmentRegistrationData;
import com.ixtevo.registration.bean.DefaultEnrollmentModel;
import com.ixtevo.registration.bean.EnrollmentModelMetaBean;
import com.ixtevo.registration.bean.EnrollmentState;
import com.ixtevo.registration.bean.EnrollmentStateHistoryBean;
import com.ixtevo.registration.bean.Model;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.ixtevo.registration.dao.EnrollmentModelMetaDAO;
import com.ixtevo.registration.dao.impl.DefaultEnrollmentStateHistoryDAO;
import com.ixtevo.registration.dao.impl.DefaultSimpleEnrollmentDAO;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.service.impl.ModelService;
import com.ixtevo.registration.service.impl.RegistrationService;
import com.ixtevo.service.impl.AbstractServiceBean;
import com.drarinor.datagrid.utils.DatagridUtils;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.processus.EnrollmentController;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.drarinor.objetspartages.util.MetatagUtils;
import com.drarinor.utils.ContexteUtil;
import com.drarinor.utils.FicheUnivHelper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embrique les différents services et DAO utilises
 */
public class EnrollmentService extends AbstractServiceBean<SimpleEnrollmentBean, DefaultSimpleEnrollmentDAO> {

    /**
     * The logger is keyed on EnrollmentController, so this service's messages appear under that
     * class name.
     */
    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentController.class);

    private ModelService modelService;

    private EnrollmentModelMetaDAO enrollmentModelMetaDAO;

    private DefaultEnrollmentStateHistoryDAO enrollmentStateHistoryDao;

    private RegistrationService registrationService;

    private ServiceMetatag serviceMetatag;

    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    public void setEnrollmentModelMetaDAO(EnrollmentModelMetaDAO enrollmentModelMetaDAO) {
        this.enrollmentModelMetaDAO = enrollmentModelMetaDAO;
    }

    public void setEnrollmentStateHistoryDao(DefaultEnrollmentStateHistoryDAO enrollmentStateHistoryDao) {
        this.enrollmentStateHistoryDao = enrollmentStateHistoryDao;
    }

    public void setRegistrationService(RegistrationService registrationService) {
        this.registrationService = registrationService;
    }

    public void setServiceMetatag(ServiceMetatag serviceMetatag) {
        this.serviceMetatag = serviceMetatag;
    }

    @Override
    public void save(SimpleEnrollmentBean simpleEnrollmentBean) {
        throw new UnsupportedOperationException("Cette opération n'est pas supportée par ce service. Utilisez \"saveEnrollmentModel\"");
    }

    @Override
    public SimpleEnrollmentBean getById(Long id) {
        throw new UnsupportedOperationException("Cette opération n'est pas supportée par ce service. Utilisez \"getModel\"");
    }

    public void delete(Long id) {
        throw new UnsupportedOperationException("Cette opération n'est pas supportée par ce service. Utilisez \"deleteEnrollment\"");
    }

    /**
     * Persists the model through addWithForcedId rather than the create-or-update choice of
     * saveEnrollmentModel, then links it to metaId.
     */
    public void overwriteEnrollmentModel(Long metaId, Model model) {
        modelService.addWithForcedId(model);
        saveMetaToModelLink(metaId, model);
    }

    /**
     * Both callers run this after the model service call, so the link takes the model's id as it
     * stands after persistence.
     */
    private void saveMetaToModelLink(Long metaId, Model model) {
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        // A link is added only for a nonzero metaId that has none yet. An existing link is
        // repointed to the model, and a zero metaId with no link gets none.
        if (enrollmentModelMetaBean == null && metaId != 0) {
            enrollmentModelMetaBean = new EnrollmentModelMetaBean();
            enrollmentModelMetaBean.setMetaId(metaId);
            enrollmentModelMetaBean.setModelId(model.getId());
            enrollmentModelMetaDAO.add(enrollmentModelMetaBean);
        } else if (enrollmentModelMetaBean != null) {
            enrollmentModelMetaBean.setModelId(model.getId());
            enrollmentModelMetaDAO.update(enrollmentModelMetaBean);
        }
    }

    /**
     * Les méthodes de persistance pour les modeles sont déléguées au service des modèles.
     */
    public void saveEnrollmentModel(Long metaId, Model model) {

        // A null or zero id means a new model: id 0 goes to create, id 7 goes to update. The link
        // is written afterwards in both cases.
        if (model.getId() != null && model.getId() != 0) {
            modelService.update(model);
        } else {
            modelService.create(model);
        }
        saveMetaToModelLink(metaId, model);
    }

    public Model getModel(Long modelId) throws RegistrationModelNotFoundException {
        return modelService.get(modelId);
    }

    /**
     * Reads the fiche's metatag and resolves it through the link table, so a fiche with no linked
     * model yields null.
     */
    public Model getModelForFiche(FicheUniv fiche) throws RegistrationModelNotFoundException {
        final MetatagBean meta = MetatagUtils.lireMeta(fiche);
        return getModelForMetaId(meta.getId());
    }

    public Model getModelForMetaId(Long metaId) throws RegistrationModelNotFoundException {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        // A missing link is not an error here and gives null, so callers must check for null.
        if (enrollmentModelMetaBean == null) {
            return null;
        } else {
            return modelService.get(enrollmentModelMetaBean.getModelId());
        }
    }

    public Registration getRegistration(Long registrationId) {
        return registrationService.getById(registrationId);
    }

    public EnrollmentState getEnrollmentState(Registration registration) {
        // The state comes from the data stored under the "enrollmentAction" key; the cast assumes
        // that entry is an AbstractEnrollmentRegistrationData.
        return ((AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction")).getState();
    }

    /**
     *
     * @param metaId
     * @return true si le coupl metaId / modelId existe false sinon
     */
    public boolean isPresent(Long metaId) {
        // True when a link row exists for metaId, whatever model it points to.
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean != null) {
            return true;
        }
        return false;
    }

    public boolean isActive(Long metaId) {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        // Any exception in this block is caught and reported as inactive. That covers a missing
        // link, whose null bean fails on getModelId, a model that cannot be loaded, or a model of
        // another type.
        try {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            final EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");
            if (configuration == null) {
                return false;
            }
            // Active requires both the configuration flag and today falling inside the window
            // checked by isDateActive.
            return configuration.isActive() && isDateActive(configuration);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDateActive(EnrollmentActionConfiguration configuration) {
        if (configuration.getStartDate() == null && configuration.getEndDate() == null) {

            //S'il n'y a pas de date entrante, la demande est valide.
            return true;
        }

        // Bounds of the current day in the system default zone, 00:00 and 23:59:59.999999999, so
        // both dates are compared by whole days.
        final LocalDateTime todayMorning = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS);
        final LocalDateTime todayEvening = LocalDateTime.now().withHour(23).withMinute(59).withSecond(59).withNano(999999999);

        if (configuration.getStartDate() != null && configuration.getEndDate() == null) {
            // The start is truncated to its day, so a start at any hour of today already counts as
            // started.
            final LocalDateTime startDate = configuration.getStartDate().toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).toLocalDateTime();

            //La date doit être avant ou égale à aujourd'hui.
            return startDate.isBefore(todayMorning) || startDate.equals(todayMorning);
        } else if (configuration.getStartDate() == null && configuration.getEndDate() != null) {
            // The end is moved to the start of the following day, so the check holds exactly when
            // the end day is today or later. An end on 10 June becomes 11 June 00:00, which is
            // after 10 June 23:59:59.999999999 but not after 11 June's evening.
            final LocalDateTime endDate = configuration.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().truncatedTo(ChronoUnit.DAYS).plusDays(1);

            //La date de fin doit être après ou égale à aujourd'hui.
            return endDate.isAfter(todayEvening);
        } else {
            // Both bounds follow the same inclusive whole-day rules as the single-bound branches,
            // and both must pass.
            final LocalDateTime startDate = configuration.getStartDate().toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS).toLocalDateTime();
            final LocalDateTime endDate = configuration.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().truncatedTo(ChronoUnit.DAYS).plusDays(1);

            //La date de début doit être avant ou égale à aujourd'hui.
            //La date de fin doit être après ou égale à aujourd'hui.
            return (startDate.isBefore(todayMorning) || startDate.isEqual(todayMorning)) && endDate.isAfter(todayEvening);
        }
    }

    /**
     * Reports full (true) when there is no link, no configuration or the model fails to load. A
     * null or non-positive place count means unlimited and gives false.
     */
    public boolean isMaximumPlacesReached(Long metaId) {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null) {
            return true;
        }
        try {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            final EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");
            if (configuration == null) {
                return true;
            }
            //Si le nombre de places et null le plafond n'est pas défini, les inscriptions sont illimitées.
            if (configuration.getAvailablePlaces() == null || (configuration.getAvailablePlaces() != null && configuration.getAvailablePlaces() <= 0)) {
                return false;
            }
            // Compares the summed places of non-cancelled registrations. With 20 places and
            // registrations of 5, 10 and 5, the total of 20 reaches the limit and returns true.
            return getRegistrationCount(metaId) >= configuration.getAvailablePlaces();

        } catch (RegistrationModelNotFoundException e) {
            LOG.error("Une erreur est survenue lors du calcul du nombre de places disponibles", e);
            return true;
        }
    }


    /**
     * True when the requested number of places, with null counted as 1, does not exceed the
     * configuration's per-user maximum. For example, a maximum of 3 and a request of 4 gives
     * false, and a null request against a maximum of 1 gives true.
     */
    public boolean checkMaximumPlacesPerUser(Long metaId, Integer numberOfPlaces) {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        // Any exception here is logged and yields false, including a missing link whose null bean
        // fails on getModelId.
        try {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            final EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");
            if (configuration == null) {
                return false;
            }
            if ((numberOfPlaces == null ? 1 : numberOfPlaces) > configuration.getMaxPlacesPerUser()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOG.error("Une erreur est survenue lors du calcul du nombre de places disponibles", e);
            return false;
        }
    }

    /**
     * Returns null when there is no link, no configuration, unlimited places (null or at most 0)
     * or a model that fails to load. Otherwise it returns available places minus summed places,
     * which can be negative: 10 places with 12 taken gives -2.
     */
    public Integer getRemainingPlaces(Long metaId) {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null) {
            return null;
        }
        Integer remainingPlaces = null;
        try {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            final EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");

            if (configuration != null && configuration.getAvailablePlaces() != null && configuration.getAvailablePlaces() > 0) {
                remainingPlaces = configuration.getAvailablePlaces() - getRegistrationCount(metaId);
            }
        } catch (RegistrationModelNotFoundException rme) {
            LOG.error("Une erreur est survenue lors de la récupération du modèle d'inscription", rme);
        }
        return remainingPlaces;
    }

    /**
     * Retourne le nombre d'inscrits à la fiche représentée par le metaid L'état canceled n'est pas considéré.
     * @param metaId
     * @return
     */
    public int getRegistrationSize(Long metaId) {
        // Counts one per non-cancelled registration whatever its number of places, unlike
        // getRegistrationCount, which sums places. A link must exist for metaId, since a null bean
        // fails on getModelId.
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        final Collection<Registration> registrations = registrationService.getRegistrationsByModel(enrollmentModelMetaBean.getModelId());
        int count = 0;
        for (Registration item : registrations) {
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) item.getDataByAction().get("enrollmentAction");
            if (data.getState() != EnrollmentState.CANCELED) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Retourne le cumul des quantités d'inscriptions à la fiche représentée par le meta id.
     * @param metaId
     * @return
     */
    public int getRegistrationCount(Long metaId) {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        final Collection<Registration> registrations = registrationService.getRegistrationsByModel(enrollmentModelMetaBean.getModelId());
        int count = 0;
        for (Registration item : registrations) {
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) item.getDataByAction().get("enrollmentAction");
            if (data.getState() != EnrollmentState.CANCELED) {
                // A null place count counts as one. Registrations of 3, of null and a cancelled
                // one of 4 sum to 4.
                count += data.getNumberOfPlaces() != null ? data.getNumberOfPlaces() : 1;
            }
        }
        return count;
    }
    
    /**
     * Returns the model's raw "enrollmentAction" configuration, or null when there is no link, no
     * such entry or the model fails to load.
     */
    public EnrollmentActionConfiguration getEnrollementActionConfiguration(Long metaId) {
        final EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null) {
            return null;
        }
        try {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
           return (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");
        } catch (RegistrationModelNotFoundException rme) {
            LOG.error("Une erreur est survenue lors de la récupération du modèle d'inscription", rme);
            return null;
        }
    }

    public boolean shouldAuthenticate(DefaultEnrollmentModel model) {
        final EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");
        if (configuration != null) {
            return configuration.isAuthenticated();
        }
        //Par défaut on authentifie les utilisateurs.
        return true;
    }

    public Collection<Registration> getRegistrations(Long modelId) {
        return registrationService.getRegistrationsByModel(modelId);
    }

    /**
     * When an enrollment row exists for the registration, both are removed through
     * deleteRegistration(SimpleEnrollmentBean); otherwise only the registration is deleted.
     */
    public void deleteRegistration(Long registrationId) {
        final SimpleEnrollmentBean enrollment = dao.getByRegistrationId(registrationId);
        if (enrollment != null) {
            this.deleteRegistration(enrollment);
        } else {
            registrationService.delete(registrationId);
        }
    }

    public SimpleEnrollmentBean getByRegistrationId(Long registrationId) {
        return dao.getByRegistrationId(registrationId);
    }

    /**
     * Deletes the enrollment row, then the registration it refers to; a null enrollment does
     * nothing.
     */
    public void deleteRegistration(SimpleEnrollmentBean enrollment) {
        if (enrollment != null) {
            dao.delete(enrollment.getId());
            registrationService.delete(enrollment.getRegistrationId());
        }
    }

    public Collection<SimpleEnrollmentBean> getRegistrationsBeforeDate(Date date) {
        return dao.getRegistrationsBeforeDate(date);
    }

    /**
     * Loads one model per link row. A single model that fails to load aborts the whole call with
     * the exception, and the casts assume each is a DefaultEnrollmentModel.
     */
    public Collection<DefaultEnrollmentModel> getModels() throws RegistrationModelNotFoundException {
        final Collection<DefaultEnrollmentModel> models = new ArrayList<>();
        final Collection<EnrollmentModelMetaBean> metaBeans = enrollmentModelMetaDAO.getAll();
        for (EnrollmentModelMetaBean currentModelMeta : metaBeans) {
            models.add((DefaultEnrollmentModel) modelService.get(currentModelMeta.getModelId()));
        }
        return models;
    }

    public SimpleEnrollmentBean addDefaultSimpleEnrollment(SimpleEnrollmentBean simpleEnrollmentBean) {
        return dao.add(simpleEnrollmentBean);
    }

    public boolean isUnique(Long registrationId, String name, String lastName) {
        return dao.isUnique(registrationId, name, lastName);
    }

    /**
     * The registration is saved first, so registration.getId() is available to the history entry.
     * That entry records the current time, the last update identity and the state read from the
     * enrollmentAction data.
     */
    public void saveRegistration(Registration registration) {
        final AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");
        EnrollmentStateHistoryBean enrollmentStateHistoryBean = new EnrollmentStateHistoryBean();
        registrationService.save(registration);
        enrollmentStateHistoryBean.setRegistrationId(registration.getId());
        enrollmentStateHistoryBean.setLastModificationDate(Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
        enrollmentStateHistoryBean.setLastIdentity(registration.getLastUpdateIdentity());
        enrollmentStateHistoryBean.setState(data.getState());
        enrollmentStateHistoryDao.add(enrollmentStateHistoryBean);
    }

    public Long getMetaIdForModel(DefaultEnrollmentModel currentModel) {
        // Reverse lookup of the link by model id; null when the model is not attached to any meta.
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByModelId(currentModel.getId());
        if (enrollmentModelMetaBean != null) {
            return enrollmentModelMetaBean.getMetaId();
        } else {
            return null;
        }
    }

    /**
     * Removes the link, then the model, then the model's registrations through the registration
     * service. Unlike purgeModelRegistrations, it does not go through deleteRegistration for each
     * registration.
     */
    public void deleteEnrollment(Long modelId) {
        enrollmentModelMetaDAO.deleteByModelId(modelId);
        modelService.delete(modelId);
        registrationService.deleteByModelId(modelId);
    }

    /**
     * Builds an edit URL for the linked fiche with the plugins sub-tab added, only when the
     * current user may modify that fiche. No link, no permission or any exception during lookup
     * gives null.
     */
    public String getObjectLink(DefaultEnrollmentModel model) {
        final Long metaId = this.getMetaIdForModel(model);
        if (metaId != null) {
            try {
                final FicheUniv fiche = FicheUnivHelper.getFicheParIdMeta(metaId);
                final AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();

                if (autorisationBean != null && autorisationBean.estAutoriseAModifierLaFiche(fiche)) {
                    final MetatagBean meta = serviceMetatag.getById(metaId);
                    return String.format("%s%s", DatagridUtils.getUrlActionFiche(meta.getMetaCodeObjet(), meta.getMetaIdFiche(), "MODIFIER"), "&SOUS_ONGLET=plugins");
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public Collection<EnrollmentStateHistoryBean> getHistory(Long registrationId) {
        return enrollmentStateHistoryDao.getAllForRegistrationId(registrationId);
    }

    /**
     * Deletes each registration of the model through deleteRegistration(Long), so matching
     * enrollment rows are removed along with their registrations.
     */
    public void purgeModelRegistrations(Long modelId) {
        final Collection<Registration> registrations = this.getRegistrations(modelId);
        for (Registration currentRegistration : registrations) {
            this.deleteRegistration(currentRegistration.getId());
        }
    }
}
