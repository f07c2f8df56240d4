/*
 * Reads the ENROLLMENT table through the inherited named-parameter JDBC template and row mapper.
 * It answers two questions: whether a model already has an enrollment for a given name and last
 * name, and which enrollment belongs to a registration id.
 */
package com.ixtevo.registration.dao.impl;

import com.jsbsoft.jtf.datasource.dao.impl.mysql.AbstractCommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.ixtevo.registration.bean.SimpleEnrollmentBean;
import com.ixtevo.registration.dao.SimpleEnrollmentDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class DefaultSimpleEnrollmentDAO extends AbstractCommonDAO<SimpleEnrollmentBean> implements SimpleEnrollmentDAO {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultSimpleEnrollmentDAO.class);

    public DefaultSimpleEnrollmentDAO() {
        // The table name is stored for the inherited DAO operations.
        this.tableName = "ENROLLMENT";
    }

    /**
     * The answer comes from the result count that queryForObject reports. Zero rows throw an
     * exception whose actual size is 0, which means unique. Exactly one row returns normally and
     * falls through to false. Two or more rows throw with an actual size above 0, which also ends
     * in false.
     */
    @Override
    public boolean isUnique(Long modelId, String name, String lastName) {
        try {
            MapSqlParameterSource parameterSource = new MapSqlParameterSource();
            parameterSource.addValue("modelId", modelId);
            parameterSource.addValue("name", name);
            parameterSource.addValue("lastName", lastName);
            namedParameterJdbcTemplate.queryForObject(
                "SELECT * FROM `ENROLLMENT` T1 WHERE T1.MODEL_ID = :modelId AND T1.NAME = :name AND T1.LAST_NAME = :lastName",
                parameterSource,
                rowMapper
            );
        } catch (IncorrectResultSizeDataAccessException e) {
            if (e.getActualSize() == 0) {
                return true;
            }
        } catch (DataAccessException dae) {
            throw new DataSourceException(
                String.format(
                    "An error occured requesting for ENROLLMENT row with model id %d, name %s and lastname %s",
                    modelId,
                    name,
                    lastName
                ),
                dae
            );
        }
        return false;
    }

    @Override
    public SimpleEnrollmentBean getByRegistrationId(Long registrationId) {
        SimpleEnrollmentBean result = null;
        try {
            SqlParameterSource params = new MapSqlParameterSource("registrationId", registrationId);
            result = namedParameterJdbcTemplate.queryForObject(
                "SELECT * FROM `ENROLLMENT` T1 WHERE T1.REGISTRATION_ID = :registrationId",
                params,
                rowMapper
            );
        } catch (EmptyResultDataAccessException e) {
            LOG.debug(String.format("empty resultset size for registration id %d on table %s", registrationId, this.tableName));
        } catch (IncorrectResultSizeDataAccessException e) {
            LOG.info("incorrect resultset size for registration id " + registrationId);
        } catch (DataAccessException dae) {
            throw new DataSourceException(
                String.format("An error occured requesting for ENROLLMENT row with registration id %d", registrationId),
                dae
            );
        }
        return result;
    }

}
