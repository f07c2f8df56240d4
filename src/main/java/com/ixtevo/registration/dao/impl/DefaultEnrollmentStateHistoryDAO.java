/*
 * Stores and reads enrollment state history rows through a JDBC DataSource that setDataSource must
 * supply before any data method runs. Each row keeps the registration id, modification time,
 * identity and state in their own columns, plus the whole bean serialized as JSON in DATA. fill
 * rebuilds a bean from that JSON and then overwrites those fields from the columns, so the columns
 * win. add inserts a row and writes the generated key back into the bean; getById and
 * getAllForRegistrationId map rows through fill; delete expects exactly one matching row; update
 * and select always throw UnsupportedOperationException.
 */
package com.ixtevo.registration.dao.impl;

import com.jsbsoft.jtf.datasource.dao.impl.mysql.AbstractCommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.AddToDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.DeleteFromDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.UpdateToDataSourceException;
import com.ixtevo.registration.bean.EnrollmentState;
import com.ixtevo.registration.bean.EnrollmentStateHistoryBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class DefaultEnrollmentStateHistoryDAO extends AbstractCommonDAO<EnrollmentStateHistoryBean> {

    /**
     * Every data method opens and closes its own connection from this, so it must be set first;
     * otherwise getConnection fails with NullPointerException.
     */
    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * add writes DATA with this mapper and fill reads it back, so both directions share the
     * settings from the constructor.
     */
    protected final ObjectMapper mapper = new ObjectMapper();

    public DefaultEnrollmentStateHistoryDAO() {
        // The SQL below names the table literally, so changing this field alone does not redirect
        // the queries.
        tableName = "ENROLLMENT_STATE_HISTORY";
        // With this off, a bean with no serializable properties is written as {} instead of
        // failing; the next setting lets the reader accept numbers such as 007.
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
    }

    @Override
    public EnrollmentStateHistoryBean add(EnrollmentStateHistoryBean enrollmentStateHistoryBean) throws AddToDataSourceException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO `ENROLLMENT_STATE_HISTORY` (REGISTRATION_ID, LAST_MODIFICATION_DATE, LAST_IDENTITY, STATE, `DATA`) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {

                stmt.setLong(1, enrollmentStateHistoryBean.getRegistrationId());
                // A null modification date or state throws NullPointerException here or at the
                // state line, and the outer catch turns it into AddToDataSourceException.
                stmt.setTimestamp(2, new Timestamp(enrollmentStateHistoryBean.getLastModificationDate().getTime()));
                stmt.setString(3, enrollmentStateHistoryBean.getLastIdentity());
                stmt.setString(4, enrollmentStateHistoryBean.getState().name());
                // The JSON is written before the key is known, so DATA holds whatever id the bean
                // had before the insert; fill later replaces it with the ID column.
                stmt.setString(5, mapper.writeValueAsString(enrollmentStateHistoryBean));

                int rowsAffected = stmt.executeUpdate();
                // The exception thrown here is caught by the outer catch (Exception) and rethrown
                // wrapped in a second AddToDataSourceException.
                if (rowsAffected != 1) {
                    throw new AddToDataSourceException(String.format("Unable to add [%s] to table \"ENROLLMENT_MODEL_META\" : %d row(s) affected", enrollmentStateHistoryBean.toString(), rowsAffected));
                }

                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    // The result of next() is not checked; this relies on the driver returning one
                    // generated key for the single inserted row.
                    rs.next();
                    enrollmentStateHistoryBean.setId(rs.getLong(1));
                }
            }
        } catch (Exception e) {
            throw new AddToDataSourceException(String.format("Unable to add [%s] to table \"ENROLLMENT_MODEL_META\"", enrollmentStateHistoryBean.toString()), e);
        }
        return enrollmentStateHistoryBean;
    }

    @Override
    public EnrollmentStateHistoryBean update(EnrollmentStateHistoryBean enrollmentStateHistoryBean) throws UpdateToDataSourceException {
        // History rows can only be added or deleted; any update attempt throws.
        throw new UnsupportedOperationException("Mise à jour non supportée pour l'historique des actions.");
    }

    public void delete(Long id) throws DeleteFromDataSourceException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM `ENROLLMENT_STATE_HISTORY` WHERE ID = ?")) {
                // A null id fails while unboxing with NullPointerException, which the SQLException
                // catch does not wrap.
                stmt.setLong(1, id);
                int rowsAffected = stmt.executeUpdate();
                // Zero rows means the id is absent and more than one means it is not unique; both
                // raise DeleteFromDataSourceException.
                if (rowsAffected == 0) {
                    throw new DeleteFromDataSourceException(String.format("Table \"ENROLLMENT_STATE_HISTORY\" doesn't contain any row width id %d", id));
                } else if (rowsAffected > 1) {
                    throw new DeleteFromDataSourceException(String.format("Table \"ENROLLMENT_STATE_HISTORY\" contains more than one row width id %d", id));
                }
            }
        } catch (SQLException e) {
            throw new DeleteFromDataSourceException(String.format("An error occured during deletion of row with id %d from table \"ENROLLMENT_STATE_HISTORY\"", id), e);
        }
    }

    @Override
    public EnrollmentStateHistoryBean getById(Long id) throws DataSourceException {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement stmt = connection.prepareStatement("select * from `ENROLLMENT_STATE_HISTORY` T1 WHERE T1.ID = ?")) {
                stmt.setLong(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Returns null rather than throwing when no row matches, so callers must check
                    // for it.
                    if (rs.first()) {
                        return fill(rs);
                    } else {
                        return null;
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataSourceException(String.format("An error occured retrieving object with id %d from table ENROLLMENT_STATE_HISTORY", id), e);
        }
    }

    public Collection<EnrollmentStateHistoryBean> getAllForRegistrationId(Long registrationId) throws DataSourceException {
        Collection<EnrollmentStateHistoryBean> results = new ArrayList<>();
        try (Connection connection = dataSource.getConnection()) {
            // Newest entries come first; a registration with no history yields an empty list, not
            // null.
            try (PreparedStatement stmt = connection.prepareStatement("select * from `ENROLLMENT_STATE_HISTORY` T1 WHERE T1.REGISTRATION_ID = ? ORDER BY T1.LAST_MODIFICATION_DATE DESC")) {
                stmt.setLong(1, registrationId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while(rs.next()) {
                        results.add(fill(rs));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataSourceException("An error occured retrieving objects from table ENROLLMENT_STATE_HISTORY", e);
        }

        return results;
    }

    @Override
    protected EnrollmentStateHistoryBean fill(ResultSet rs) throws UpdateToDataSourceException {
        EnrollmentStateHistoryBean enrollmentStateHistoryBean = new EnrollmentStateHistoryBean();
        try {
            // The JSON restores every field first, and the setters below then override the
            // column-backed ones: if DATA says state A but STATE holds B, the bean comes back with
            // B.
            enrollmentStateHistoryBean = mapper.readValue(rs.getString("DATA"), EnrollmentStateHistoryBean.class);
            enrollmentStateHistoryBean.setId(rs.getLong("ID"));
            enrollmentStateHistoryBean.setRegistrationId(rs.getLong("REGISTRATION_ID"));
            // A null LAST_MODIFICATION_DATE throws NullPointerException, which the catch wraps.
            enrollmentStateHistoryBean.setLastModificationDate(new Date(rs.getTimestamp("LAST_MODIFICATION_DATE").getTime()));
            enrollmentStateHistoryBean.setLastIdentity(rs.getString("LAST_IDENTITY"));
            // valueOf needs STATE to match an enum constant name exactly, case included; anything
            // else throws IllegalArgumentException, which the catch wraps.
            enrollmentStateHistoryBean.setState(EnrollmentState.valueOf(rs.getString("STATE")));
        } catch (Exception e) {
            // If readValue failed, the message shows the empty bean created at the start, because
            // the variable was never replaced.
            throw new UpdateToDataSourceException(String.format("Unable to update [%s] from table \"ENROLLMENT_STATE_HISTORY\"", enrollmentStateHistoryBean.toString()), e);
        }
        return enrollmentStateHistoryBean;
    }

    public List<EnrollmentStateHistoryBean> select(String request) throws DataSourceException {
        // Free-form requests are not supported by this DAO; any call throws.
        throw new UnsupportedOperationException("this operation can't be performed in this context.");
    }
}
