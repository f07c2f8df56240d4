package com.ixtevo.registration.dao;

import com.jsbsoft.jtf.datasource.dao.CommonDAO;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;

import java.util.Date;
import java.util.List;

/**
 * DAO pour l'objet persistant d'inscription simple.
 */
public interface SimpleEnrollmentDAO extends CommonDAO<SimpleEnrollmentBean> {

    /**
     * Considérant le couple name / lastName, est-ce que l'inscription est unique sur la base de donnée ?
     *
     * @param modelId   identifiant du modèle d'inscription
     * @param name      nom de l'inscrit
     * @param lastName  nom de famille de l'inscrit
     *
     * @return          vrai si l'inscription est unique pour ces paramètres, faux sinon
     */
    boolean isUnique(Long modelId, String name, String lastName);

    /**
     * Récupère l'inscription liée à l'id d'une préinscription.
     *
     * @param registrationId	ID de la préinscription
     *
     * @return l'inscription trouvée, null si aucune inscription unique n'existe
     */
    SimpleEnrollmentBean getByRegistrationId(Long registrationId);

    /**
     * Permet de récupérer la liste des inscriptions dont la préinscription a été créée avant une date
     * @param date date limite (incluse) de création des préinscriptions
     * @return liste des inscriptions correspondantes
     */
    List<SimpleEnrollmentBean> getRegistrationsBeforeDate(Date date);
}
