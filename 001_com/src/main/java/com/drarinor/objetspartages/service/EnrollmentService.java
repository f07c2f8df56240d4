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
import com.drarinor.utils.ContexteDao;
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
 * Service permettant de gérer les inscriptions.
 */
public class EnrollmentService extends AbstractServiceBean<SimpleEnrollmentBean, DefaultSimpleEnrollmentDAO>
{

    public static final Logger LOG = LoggerFactory.getLogger(EnrollmentController.class);

    private ModelService modelService;

    private EnrollmentModelMetaDAO enrollmentModelMetaDAO;

    private DefaultEnrollmentStateHistoryDAO enrollmentStateHistoryDao;

    private RegistrationService registrationService;

    private ServiceMetatag serviceMetatag;

    public void setModelService(ModelService modelService)
    {
        this.modelService = modelService;
    }

    public void setEnrollmentModelMetaDAO(EnrollmentModelMetaDAO enrollmentModelMetaDAO)
    {
        this.enrollmentModelMetaDAO = enrollmentModelMetaDAO;
    }

    public void setEnrollmentStateHistoryDao(DefaultEnrollmentStateHistoryDAO enrollmentStateHistoryDao)
    {
        this.enrollmentStateHistoryDao = enrollmentStateHistoryDao;
    }

    public void setRegistrationService(RegistrationService registrationService)
    {
        this.registrationService = registrationService;
    }

    public void setServiceMetatag(ServiceMetatag serviceMetatag)
    {
        this.serviceMetatag = serviceMetatag;
    }

    @Override
    public void save(SimpleEnrollmentBean simpleEnrollmentBean)
    {
        // Saving goes through saveEnrollmentModel, which also keeps the meta link up to date.
        throw new UnsupportedOperationException("Cette opération n'est pas supportée par ce service. "
                                                    + "Utilisez \"saveEnrollmentModel\"");
    }

    @Override
    public SimpleEnrollmentBean getById(Long id)
    {
        // Models are read with getModel or getModelForMetaId.
        throw new UnsupportedOperationException("Cette opération n'est pas supportée par ce service. "
                                                    + "Utilisez \"getModel\"");
    }

    public void delete(Long id)
    {
        // Whole enrollments are deleted by model id with deleteEnrollment. Single registrations
        // are deleted with deleteRegistration.
        throw new UnsupportedOperationException("Cette opération n'est pas supportée par ce service. "
                                                    + "Utilisez \"deleteEnrollment\"");
    }

    /**
     * Sauvegarde le modèle d'inscription et le lie à une fiche par son id méta Si l'id est 0L ce n'est pas associé à une fiche
     * (utilisation de la V2)
     */
    public void saveEnrollmentModel(Long metaId, Model model)
    {
        // A null or zero id means a new model. Any other id updates the existing model.
        if (model.getId() == null || model.getId() == 0)
        {
            modelService.create(model);
        }
        else
        {
            modelService.update(model);

        }

        // The link is written after the model is saved, and it takes the model id at that point. A
        // meta id of 0 never creates a link, but an existing link for it is still updated.
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null && metaId != 0)
        {
            enrollmentModelMetaBean = new EnrollmentModelMetaBean();
            enrollmentModelMetaBean.setMetaId(metaId);
            enrollmentModelMetaBean.setModelId(model.getId());
            enrollmentModelMetaDAO.add(enrollmentModelMetaBean);
        }
        else if (enrollmentModelMetaBean != null)
        {
            enrollmentModelMetaBean.setModelId(model.getId());
            enrollmentModelMetaDAO.update(enrollmentModelMetaBean);
        }
    }

    /**
     * Récupère un model par son id
     *
     */
    public Model getModel(Long modelId) throws RegistrationModelNotFoundException
    {
        return modelService.get(modelId);
    }

    /**
     * Récupère un model (s'il existe) associé à la fiche
     */
    public Model getModelForFiche(FicheUniv fiche) throws RegistrationModelNotFoundException
    {
        // The model is found through the fiche's meta id, not through the fiche itself.
        return getModelForMetaId(MetatagUtils.lireMeta(fiche).getId());
    }

    /**
     * Récupère un model (s'il existe) associé à une fiche en fonction de son Méta si la fiche n'existe pas on retourne null.
     * On renvoie quand même une exception si le modèle n'existe pas.
     */
    public Model getModelForMetaId(Long metaId) throws RegistrationModelNotFoundException
    {
        // With no link, this returns null. When a link exists but its model is gone, the model
        // service throws instead.
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null)
        {
            return null;
        }
        else
        {
            return modelService.get(enrollmentModelMetaBean.getModelId());
        }
    }

    /**
     * Récupère une inscription
     *
     */
    public Registration getRegistration(Long registrationId)
    {
        return registrationService.getById(registrationId);
    }

    /**
     * Obtenir l'état d'un enrollment
     */
    public EnrollmentState getEnrollmentState(Registration registration)
    {
        // The state is read from the data stored under the "enrollmentAction" key, which is cast
        // to enrollment data.
        return ((AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction")).getState();
    }

    /**
     * Retourne si une inscription est présente pour une fiche
     */

    public boolean isPresent(Long metaId)
    {
        // This only checks that a link exists. It does not check that the model exists or is
        // active.
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null)
        {
            return false;
        }
        return true;
    }

    /**
     * Retourne si une inscription est active pour une fiche
     */
    public boolean isActive(Long metaId)
    {
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        DefaultEnrollmentModel model;
        try
        {
            // When no model is linked to this meta, reading the model id throws, and the catch
            // below turns this into false. Any other exception also gives false.
            model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model
                                                                                              .getActionConfigurationById()
                                                                                              .get("enrollmentAction");

            // The configuration must be active and inside its dates. A missing enrollment action
            // means the enrollment is not active.
            if (configuration == null)
            {
                return false;
            }
            if (configuration.isActive() && isDateActive(configuration))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return false;
    }

    public boolean isDateActive(EnrollmentActionConfiguration configuration)
    {
        // With no start and no end date, the enrollment is always open. With only one bound, only
        // that bound is checked.
        if (configuration.getStartDate() == null && configuration.getEndDate() == null)
        {
            return true;
        }

        // Start dates are cut to midnight and compared with today's midnight, so the start day
        // counts in full whatever its time. All dates are read in the system default time zone.
        LocalDateTime todayMorning = LocalDateTime.now().truncatedTo(ChronoUnit.DAYS);
        // A day with an end date is active through its last second. The end date is moved to the
        // next midnight and compared with today at 23:59:59.999999999. For example, an end date of
        // the 10th at 14:00 becomes the 11th at 00:00, so the 10th is still active and the 11th is
        // not.
        LocalDateTime todayEvening = LocalDateTime.now().withHour(23).withMinute(59).withSecond(59).withNano(999999999);

        if (configuration.getStartDate() != null && configuration.getEndDate() == null)
        {
            LocalDateTime startDate = configuration.getStartDate().toInstant().atZone(ZoneId.systemDefault())
                                          .truncatedTo(ChronoUnit.DAYS).toLocalDateTime();
            if (startDate.isBefore(todayMorning) || startDate.equals(todayMorning))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (configuration.getStartDate() == null && configuration.getEndDate() != null)
        {
            LocalDateTime endDate = configuration.getEndDate().toInstant().atZone(ZoneId.systemDefault())
                                        .toLocalDateTime().truncatedTo(ChronoUnit.DAYS).plusDays(1);
            return endDate.isAfter(todayEvening);
        }
        else
        {
            LocalDateTime startDate = configuration.getStartDate().toInstant().atZone(ZoneId.systemDefault())
                                          .truncatedTo(ChronoUnit.DAYS).toLocalDateTime();
            LocalDateTime endDate = configuration.getEndDate().toInstant().atZone(ZoneId.systemDefault())
                                        .toLocalDateTime().truncatedTo(ChronoUnit.DAYS).plusDays(1);
            if ((startDate.isBefore(todayMorning) || startDate.isEqual(todayMorning))
                    && endDate.isAfter(todayEvening))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Retourne si le nombre disponible d'inscription a été atteint.
     *
     * @return VRAI si le nombre d'inscriptions est atteint, s'il n'y a pas d'action d'inscription ou si le modèle est
     * introuvable. FAUX si le nombre de places n'est pas limité ou n'est pas atteint.
     */
    public boolean isMaximumPlacesReached(Long metaId)
    {
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null)
        {
            return true;
        }
        DefaultEnrollmentModel model;
        try
        {
            model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model
                                                                                              .getActionConfigurationById()
                                                                                              .get("enrollmentAction");

            if (configuration == null)
            {
                // There are no registrations places
                return true;
            }
            // FOR LEGACY : when we don't want to specify the number of places
            if (configuration.getAvailablePlaces() == null || (configuration.getAvailablePlaces() != null && configuration.getAvailablePlaces() <= 0))
            {
                return false;
            }

            // This compares reserved places, not registrations. With 10 available places, three
            // registrations of 2 places and one with no count give 7, so this is not reached. A
            // count of 10 or more is reached.
            if (getRegistrationCount(metaId) >= configuration.getAvailablePlaces())
            {
                return true;
            }
        }
        catch (RegistrationModelNotFoundException e)
        {
            LOG.error("Une erreur est survenue lors du calcul du nombre de places disponibles", e);
            return true;
        }

        return false;
    }

    /**
     * On s'assure que le nombre de places demandées n'est pas supérieur au nombre de places max par utilisateur.
     *
     * @return VRAI si le nombre de places demandées ne dépasse pas le maximum par utilisateur. FAUX dans les autres cas
     * (erreur ou action d'inscription inexistante)
     */
    public boolean checkMaximumPlacesPerUser(Long metaId, Integer numberOfPlaces)
    {
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        DefaultEnrollmentModel model;
        try
        {
            model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model
                                                                                              .getActionConfigurationById()
                                                                                              .get("enrollmentAction");

            if (configuration == null)
            {
                return false;
            }

            // FOR LEGACY : when no number of places is requested we count 1
            if (numberOfPlaces == null)
            {
                numberOfPlaces = 1;
            }

            if (numberOfPlaces <= configuration.getMaxPlacesPerUser())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            LOG.error("Une erreur est survenue lors du calcul du nombre de places disponibles", e);
            return false;
        }
        return false;
    }

    /**
     * Renvoie le nombre de places restantes pour cette inscription Si le méta ne comporte pas d'action d'inscription ou si le
     * nombre de place est illimité, la fonction renvoie <code>null</code>
     */
    public Integer getRemainingPlaces(Long metaId)
    {
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null)
        {
            return null;
        }
        DefaultEnrollmentModel model;
        Integer remainingPlaces = null;
        try
        {
            model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model
                                                                                              .getActionConfigurationById()
                                                                                              .get("enrollmentAction");

            if (configuration != null)
            {
                if (configuration.getAvailablePlaces() != null && configuration.getAvailablePlaces() > 0)
                {
                    // The result can be negative when more places are reserved than available. For
                    // example, 5 available and 7 reserved gives -2. It stays null when there is no
                    // enrollment action, places are unlimited, or the model is not found.
                    remainingPlaces = configuration.getAvailablePlaces() - getRegistrationCount(metaId);
                }
            }

        }
        catch (RegistrationModelNotFoundException rme)
        {
            LOG.error("Une erreur est survenue lors de la récupération du modèle d'inscription", rme);
        }

        return remainingPlaces;
    }

    /**
     * Retourne le nombre d'inscriptions actives pour le modèle donné.
     *
     * @return Le nombre d'inscription moins le nombre d'inscrits qui sont en état annulé
     */
    public int getRegistrationSize(Long metaId)
    {
        int registrationCount = 0;
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        Collection<Registration> registrations = registrationService.getRegistrationsByModel(enrollmentModelMetaBean.getModelId());
        for (Registration item : registrations)
        {
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) item.getDataByAction().get("enrollmentAction");
            // This counts registrations, not places, so a registration for 3 places adds 1 here.
            // Only canceled ones are left out.
            if (data.getState() != EnrollmentState.CANCELED)
            {
                registrationCount++;
            }
        }

        return registrationCount;
    }

    /**
     * Retourne le nombre de places réservées pour le modèle donné
     *
     * @return Le nombre de places réservées hors inscrits qui sont en état annulé
     */
    public int getRegistrationCount(Long metaId)
    {
        int registrationCount = 0;
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        Collection<Registration> registrations = registrationService.getRegistrationsByModel(enrollmentModelMetaBean.getModelId());
        for (Registration item : registrations)
        {
            AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) item.getDataByAction().get("enrollmentAction");
            if (data.getState() != EnrollmentState.CANCELED)
            {
                // A registration with no number of places counts as one place. Canceled
                // registrations reserve nothing.
                registrationCount += (data.getNumberOfPlaces() != null ? data.getNumberOfPlaces() : 1);
            }
        }

        return registrationCount;
    }

    /**
     * Récupère le modèle (s'il existe) avec son action d'inscription
     */
    public EnrollmentActionConfiguration getEnrollementActionConfiguration(Long metaId)
    {
        // The result is null when the meta has no link, or the model is missing or has no enrollment action.
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByMetaId(metaId);
        if (enrollmentModelMetaBean == null)
        {
            return null;
        }
        try
        {
            DefaultEnrollmentModel model = (DefaultEnrollmentModel) modelService.get(enrollmentModelMetaBean.getModelId());
            return (EnrollmentActionConfiguration) model.getActionConfigurationById().get("enrollmentAction");
        }
        catch (RegistrationModelNotFoundException rme)
        {
            LOG.error("Une erreur est survenue lors de la récupération du modèle d'inscription", rme);
            return null;
        }
    }

    public boolean shouldAuthenticate(DefaultEnrollmentModel model)
    {
        EnrollmentActionConfiguration configuration = (EnrollmentActionConfiguration) model
                                                                                          .getActionConfigurationById()
                                                                                          .get("enrollmentAction");
        // With no enrollment action, authentication is required.
        if (configuration != null)
        {
            return configuration.isAuthenticated();
        }
        else
        {
            return true;
        }
    }

    /**
     * Retourne toutes les inscriptions liées à un modèle
     *
     * @param modelId : L'id du modèle d'inscription
     * @return toutes les inscriptions du modèle
     */
    public Collection<Registration> getRegistrations(Long modelId)
    {
        return registrationService.getRegistrationsByModel(modelId);
    }

    /**
     * Supprime une inscription
     *
     */
    public void deleteRegistration(Long registrationId)
    {
        // The simple enrollment row goes first, if there is one. The registration is deleted in
        // every case.
        SimpleEnrollmentBean simpleEnrollmentBean = dao.getByRegistrationId(registrationId);
        if (simpleEnrollmentBean != null)
        {
            dao.delete(simpleEnrollmentBean.getId());
        }
        registrationService.delete(registrationId);
    }

    /**
     * Obtient tous les modèles d'inscriptions
     */
    public Collection<DefaultEnrollmentModel> getModels() throws RegistrationModelNotFoundException
    {

        Collection<DefaultEnrollmentModel> models = new ArrayList<>();
        Collection<EnrollmentModelMetaBean> metaBeans = enrollmentModelMetaDAO.getAll();
        for (EnrollmentModelMetaBean currentModelMeta : metaBeans)
        {
            // This gives one model for each meta link. A single link whose model is missing makes
            // the whole call throw.
            models.add((DefaultEnrollmentModel) modelService.get(currentModelMeta.getModelId()));
        }
        return models;
    }

    /**
     *
     * Ajout d'une inscription simplifiée en base
     */
    public SimpleEnrollmentBean addDefaultSimpleEnrollment(SimpleEnrollmentBean simpleEnrollmentBean)
    {
        return dao.add(simpleEnrollmentBean);
    }

    /**
     * Permet de vérifier que l'inscription n'a pas déjà été passée par cet usager
     */
    public boolean isUnique(Long registrationId, String name, String lastName)
    {
        // This checks a registration id together with a first name and a last name.
        return dao.isUnique(registrationId, name, lastName);
    }

    /**
     * Cette méthode sauvegarde l'inscription ET enregistre l'historique de modification qui lui est propre
     */
    public void saveRegistration(Registration registration)
    {
        AbstractEnrollmentRegistrationData data = (AbstractEnrollmentRegistrationData) registration.getDataByAction().get("enrollmentAction");

        // Créer l'historique de changements d'état pour chaque inscription
        EnrollmentStateHistoryBean enrollmentStateHistoryBean = new EnrollmentStateHistoryBean();

        // The history row is written after the save, so it takes the id the registration has once
        // saved. Every call adds one history row, even when the state has not changed.
        registrationService.save(registration);
        enrollmentStateHistoryBean.setRegistrationId(registration.getId());
        // This is the current time in the system default time zone, turned into a Date.
        enrollmentStateHistoryBean.setLastModificationDate(Date.from(
            LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
        enrollmentStateHistoryBean.setLastIdentity(registration.getLastUpdateIdentity());
        enrollmentStateHistoryBean.setState(data.getState());
        enrollmentStateHistoryDao.add(enrollmentStateHistoryBean);

    }

    public Long getMetaIdForModel(DefaultEnrollmentModel currentModel)
    {
        EnrollmentModelMetaBean enrollmentModelMetaBean = enrollmentModelMetaDAO.getByModelId(currentModel.getId());
        // The result is null when the model has no meta link.
        if (enrollmentModelMetaBean != null)
        {
            return enrollmentModelMetaBean.getMetaId();
        }
        return null;
    }

    /**
     * Suprime une inscription par l'id de son modèle
     *
     */
    public void deleteEnrollment(Long modelId)
    {
        // This removes the meta link, then the model, then the model's registrations. After the
        // first step, the meta no longer finds this model.
        enrollmentModelMetaDAO.deleteByModelId(modelId);
        modelService.delete(modelId);
        registrationService.deleteByModelId(modelId);
    }

    /**
     * Renvoie le lien de modification de la fiche si l'utilisateur courant est autorisé à la modifier, <code>null</code>
     * sinon
     */
    public String getObjectLink(DefaultEnrollmentModel model)
    {
        Long metaId = getMetaIdForModel(model);

        if (metaId != null)
        {
            // The context stays open for the lookups and is closed on every exit. Any exception
            // here returns null and no link.
            try (ContexteDao ctx = new ContexteDao())
            {
                FicheUniv fiche = FicheUnivHelper.getFicheParIdMeta(metaId);
                AutorisationBean autorisationBean = ContexteUtil.getContexteUniv().getAutorisation();
                // The link is built only when the current user may modify the fiche. It is the
                // fiche's MODIFIER action URL followed by "&SOUS_ONGLET=plugins".
                if (autorisationBean != null && autorisationBean.estAutoriseAModifierLaFiche(fiche))
                {
                    MetatagBean meta = serviceMetatag.getById(metaId);
                    return String.format("%s%s", DatagridUtils.getUrlActionFiche(meta.getMetaCodeObjet(), meta.getMetaIdFiche(),
                            "MODIFIER"), "&SOUS_ONGLET=plugins");
                }

            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Retourne l'historique de changements d'état d'une inscription
     */
    public Collection<EnrollmentStateHistoryBean> getHistory(Long registrationId)
    {
        return enrollmentStateHistoryDao.getAllForRegistrationId(registrationId);
    }

    public void purgeModelRegistrations(Long modelId)
    {
        Collection<Registration> registrations = getRegistrations(modelId);
        for (Registration currentRegistration : registrations)
        {
            // Each registration goes through deleteRegistration, so its simple enrollment row is
            // removed together with it.
            deleteRegistration(currentRegistration.getId());
        }
    }
}
