/*
 * Implements JDBC data access over the ENROLLMENT_MODEL_META table and its ID, META_ID and
 * MODEL_ID columns. Every method opens its own connection from the injected DataSource and closes
 * the connection, statement and result set through try-with-resources. Read methods turn each row
 * into a bean through fill. Single-row lookups return null when nothing matches and keep only the
 * first row when several do. SQL failures are rethrown wrapped in the library's data-source
 * exceptions, with the bean or id in the message.
 */
package com.ixtevo.registration.dao.impl;

import com.jsbsoft.jtf.datasource.exceptions.AddToDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.DeleteFromDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.UpdateToDataSourceException;
import com.ixtevo.registration.bean.EnrollmentModelMetaBean;
import com.ixtevo.registration.dao.EnrollmentModelMetaDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

public class DefaultEnrollmentModelMetaDao implements EnrollmentModelMetaDAO {

	/**
	 * Null until setDataSource is called, so that call must come before any other method is used.
	 */
	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Inserts META_ID and MODEL_ID, then copies the generated ID back into the given bean and
	 * returns that same instance.
	 */
	@Override
	public EnrollmentModelMetaBean add(EnrollmentModelMetaBean enrollmentModelMetaBean) throws AddToDataSourceException {
		try (Connection connection = dataSource.getConnection()) {
			try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO `ENROLLMENT_MODEL_META` (META_ID, MODEL_ID) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
				stmt.setLong(1, enrollmentModelMetaBean.getMetaId());
				stmt.setLong(2, enrollmentModelMetaBean.getModelId());
				int rowsAffected = stmt.executeUpdate();
				// Any count other than one is rejected, but this exception is thrown inside the
				// outer try, so the catch below wraps it again and it becomes the cause of the
				// second message.
				if (rowsAffected == 1) {
					try (ResultSet rs = stmt.getGeneratedKeys()) {
						// The new key is read from column 1 of the first generated-key row.
						rs.next();
						enrollmentModelMetaBean.setId(rs.getLong(1));
					}
				} else {
					throw new AddToDataSourceException(String.format("Unable to add [%s] to table \"ENROLLMENT_MODEL_META\" : %d row(s) affected", enrollmentModelMetaBean.toString(), rowsAffected));
				}
			}
		} catch (Exception e) {
			throw new AddToDataSourceException(String.format("Unable to add [%s] to table \"ENROLLMENT_MODEL_META\"", enrollmentModelMetaBean.toString()), e);
		}
		return enrollmentModelMetaBean;
	}

	/**
	 * Overwrites both link columns on the row whose ID matches the bean. The row count is not
	 * checked, so an ID that matches no row still returns the bean normally.
	 */
	@Override
	public EnrollmentModelMetaBean update(EnrollmentModelMetaBean enrollmentModelMetaBean) throws UpdateToDataSourceException {
		try (Connection connection = dataSource.getConnection()) {
			try (PreparedStatement stmt = connection.prepareStatement("UPDATE `ENROLLMENT_MODEL_META` SET META_ID = ?, MODEL_ID = ? WHERE ID = ?")) {
				stmt.setLong(1, enrollmentModelMetaBean.getMetaId());
				stmt.setLong(2, enrollmentModelMetaBean.getModelId());
				stmt.setLong(3, enrollmentModelMetaBean.getId());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			throw new UpdateToDataSourceException(String.format("Unable to update [%s] from table \"ENROLLMENT_MODEL_META\"", enrollmentModelMetaBean.toString()), e);
		}
		return enrollmentModelMetaBean;
	}

	/**
	 * Requires exactly one row to be removed. For example, 0 rows gives the "doesn't contain"
	 * error and 2 rows gives the "more than one" error. Only SQLException is wrapped here.
	 */
	public void delete(Long id) throws DeleteFromDataSourceException {
		try (Connection connection = dataSource.getConnection()) {
			try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM `ENROLLMENT_MODEL_META` WHERE ID = ?")) {
				stmt.setLong(1, id);
				int rowsAffected = stmt.executeUpdate();
				if (rowsAffected == 0) {
					throw new DeleteFromDataSourceException(String.format("Table \"ENROLLMENT_MODEL_META\" doesn't contain any row width id %d", id));
				}
				else if (rowsAffected > 1) {
					throw new DeleteFromDataSourceException(String.format("Table \"ENROLLMENT_MODEL_META\" contains more than one row width id %d", id));
				}
			}
		} catch (SQLException e) {
			throw new DeleteFromDataSourceException(String.format("An error occured during deletion of row with id %d from table \"ENROLLMENT_MODEL_META\"", id), e);
		}
	}

	@Override
	public EnrollmentModelMetaBean getById(Long key) throws DataSourceException {

		EnrollmentModelMetaBean result = null;

		try (Connection connection = dataSource.getConnection()) {

			try (PreparedStatement stmt = connection.prepareStatement("select * from `ENROLLMENT_MODEL_META` T1 WHERE T1.ID = ?")) {
				stmt.setLong(1, key);
				try (ResultSet rs = stmt.executeQuery()) {
					// first() moves to the first row and returns false on an empty result, which
					// leaves result null.
					if (rs.first()) {
						result = fill(rs);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataSourceException(String.format("An error occured retrieving object with id %d from table ENROLLMENT_MODEL_META", key), e);
		}
		return result;
	}


	/**
	 * Returns every row in table order as given by the database. An empty table yields an empty
	 * list, never null.
	 */
	@Override
	public Collection<EnrollmentModelMetaBean> getAll() throws DataSourceException {
		List<EnrollmentModelMetaBean> results = new ArrayList<>();

		try (Connection connection = dataSource.getConnection()) {
			try (PreparedStatement stmt = connection.prepareStatement("select * from `ENROLLMENT_MODEL_META` T1")) {
				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						results.add(fill(rs));
					}
				}
			}
		} catch (SQLException e) {
			throw new DataSourceException("An error occured retrieving objects from table MODEL_META", e);
		}

		return results;
	}

	/**
	 * Takes the first row whose MODEL_ID equals key, or returns null if none matches. The error
	 * message reports the model id as "id".
	 */
	@Override
	public EnrollmentModelMetaBean getByModelId(Long key) {

		EnrollmentModelMetaBean result = null;

		try (Connection connection = dataSource.getConnection()) {

			try (PreparedStatement stmt = connection.prepareStatement("select * from `ENROLLMENT_MODEL_META` T1 WHERE T1.MODEL_ID = ?")) {
				stmt.setLong(1, key);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.first()) {
						result = fill(rs);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataSourceException(String.format("An error occured retrieving object with id %d from table ENROLLMENT_MODEL_META", key), e);
		}
		return result;
	}

	/**
	 * Removes every row with that MODEL_ID. Unlike delete, zero or several matches are not errors.
	 */
	@Override
	public void deleteByModelId(Long id) {
		try (Connection connection = dataSource.getConnection()) {
			try (PreparedStatement stmt = connection.prepareStatement("delete from `ENROLLMENT_MODEL_META` WHERE MODEL_ID = ?")) {
				stmt.setLong(1, id);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new DeleteFromDataSourceException(String.format("An error occured during deletion of row with id %d from table \"ENROLLMENT_MODEL_META\"", id), e);
		}
	}

	/**
	 * Same pattern as getByModelId, matching on META_ID instead.
	 */
	@Override
	public EnrollmentModelMetaBean getByMetaId(Long key) throws DataSourceException {

		EnrollmentModelMetaBean result = null;

		try (Connection connection = dataSource.getConnection()) {

			try (PreparedStatement stmt = connection.prepareStatement("select * from `ENROLLMENT_MODEL_META` T1 WHERE T1.META_ID = ?")) {
				stmt.setLong(1, key);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.first()) {
						result = fill(rs);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataSourceException(String.format("An error occured retrieving object with id %d from table ENROLLMENT_MODEL_META", key), e);
		}
		return result;
	}

	/**
	 * Maps the current row by column name, so the caller must already have positioned the cursor.
	 * Per JDBC, getLong gives 0 for a SQL NULL. A read failure is reported as an
	 * UpdateToDataSourceException.
	 */
	private EnrollmentModelMetaBean fill(ResultSet rs) throws UpdateToDataSourceException {
		EnrollmentModelMetaBean enrollmentModelMetaBean = new EnrollmentModelMetaBean();
		try {
			enrollmentModelMetaBean.setId(rs.getLong("ID"));
			enrollmentModelMetaBean.setMetaId(rs.getLong("META_ID"));
			enrollmentModelMetaBean.setModelId(rs.getLong("MODEL_ID"));

		}
		catch (SQLException e) {
			throw new UpdateToDataSourceException(String.format("Unable to update [%s] from table \"ENROLLMENT_MODEL_META\"", enrollmentModelMetaBean.toString()), e);
		}
		return enrollmentModelMetaBean;
	}

	/**
	 * Ignores the query and always throws.
	 */
	public List<EnrollmentModelMetaBean> select(String query) throws DataSourceException {
		throw new UnsupportedOperationException("this operation can't be performed in this context.");
	}
}
