package com.ixtevo.registration.dao.impl;

import com.jsbsoft.jtf.datasource.dao.impl.mysql.AbstractCommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.ixtevo.registration.dao.SimpleEnrollmentDAO;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * DAO pour l'objet persistant d'inscription simple.
 */
public class DefaultSimpleEnrollmentDAO extends AbstractCommonDAO<SimpleEnrollmentBean> implements SimpleEnrollmentDAO {

    /** Le logger. */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultSimpleEnrollmentDAO.class);

    /**
     * Constructeur.
     */
    public DefaultSimpleEnrollmentDAO() {
        // The table name is also used in the debug message of getByRegistrationId.
        this.tableName = "ENROLLMENT";
    }

    /**
     * Considérant le couple name / lastName, est-ce que l'inscription est unique sur la base de donnée ?
     * @param modelId
     * @param name
     * @param lastName
     * @return true si l'inscription est unique pour ces paramètres, false sinon.
     */
    @Override
    public boolean isUnique(final Long modelId, final String name, final String lastName) {
        try {
            MapSqlParameterSource parameterSource = new MapSqlParameterSource();
            parameterSource.addValue("modelId", modelId);
            parameterSource.addValue("name", name);
            parameterSource.addValue("lastName", lastName);
            String query = "SELECT * FROM `ENROLLMENT` T1 WHERE T1.MODEL_ID = :modelId AND T1.NAME = :name AND T1.LAST_NAME = :lastName";
            // queryForObject demands exactly one row. The mapped row is discarded, because only
            // the exception path decides the result.
            namedParameterJdbcTemplate.queryForObject(query, parameterSource, rowMapper);
        } catch (IncorrectResultSizeDataAccessException e) {
            // Zero rows means the triple is unique. Exactly one row raises no exception, and two
            // or more rows have a non-zero size. Both of those cases fall through to false.
            if (e.getActualSize() == 0) {
                return true;
            }
        } catch (DataAccessException dae) {
            // Any other data access failure is wrapped in DataSourceException with the three query
            // values.
            throw new DataSourceException(String.format("An error occured requesting for ENROLLMENT row with model id %d, name %s and lastname %s", modelId, name, lastName), dae);
        }
        return false;
    }

    /**
     * Récupère l'inscription liée à l'id d'une préinscription.
     *
     * @param registrationId	ID de la préinscription
     *
     * @return l'inscription trouvée, null si aucune inscription unique n'existe
     */
    @Override
    public SimpleEnrollmentBean getByRegistrationId(final Long registrationId) {
        SimpleEnrollmentBean result = null;
        // EmptyResultDataAccessException extends IncorrectResultSizeDataAccessException, so it
        // must be caught first or the code will not compile. Zero rows return null after a debug
        // log. Several rows return null after an info log.
        try {
            SqlParameterSource params = new MapSqlParameterSource("registrationId",registrationId);
            result = namedParameterJdbcTemplate.queryForObject("SELECT * FROM `ENROLLMENT` T1 WHERE T1.REGISTRATION_ID = :registrationId", params, rowMapper);
        } catch (final EmptyResultDataAccessException e) {
            LOG.debug(String.format("empty resultset size for registration id %d on table %s", registrationId, tableName)) ;
        } catch (final IncorrectResultSizeDataAccessException e) {
            LOG.info("incorrect resultset size for registration id " + registrationId);
        } catch (DataAccessException dae) {
            throw new DataSourceException(String.format("An error occured requesting for ENROLLMENT row with registration id %d", registrationId), dae);
        }
        return result;
    }

    /**
     * Récupération de la liste des inscriptions dont la préinscription a été créée avant une date
     *
     * @param date date limite (incluse) de création des préinscriptions
     *
     * @return Liste des inscriptions correspondantes
     *
     */
    @Override
    public List<SimpleEnrollmentBean> getRegistrationsBeforeDate(final Date date) {
        MapSqlParameterSource params = new MapSqlParameterSource("date", date);
        StringBuilder query = new StringBuilder();
        query.append("SELECT E.* FROM ENROLLMENT E ");
        // The date filter sits in the join condition and includes the limit date (<=). Enrollments
        // with no matching registration are dropped by the inner join. An empty list is returned
        // when nothing matches.
        query.append("INNER JOIN REGISTRATION R ON R.ID_REGISTRATION=E.REGISTRATION_ID AND R.CREATION_DATE <= :date");
        return namedParameterJdbcTemplate.query(query.toString(), params, rowMapper);
    }
}
