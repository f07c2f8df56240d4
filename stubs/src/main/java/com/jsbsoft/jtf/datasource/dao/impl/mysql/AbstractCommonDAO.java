package com.jsbsoft.jtf.datasource.dao.impl.mysql;

import com.drarinor.utils.json.NamingStrategyHelper;
import com.jsbsoft.jtf.datasource.dao.CommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.AddToDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.DeleteFromDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.UpdateToDataSourceException;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.ResolvableType;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Stand-in for the CMS (host): data access of a bean type T stored in the MySQL-dialect table
 * {@link #tableName}. Column ID is the key (AUTO_INCREMENT); every other simple property of the
 * bean is the column of its name in upper snake case (lastName in LAST_NAME).
 */
public abstract class AbstractCommonDAO<T> implements CommonDAO<T> {

    private static final String ID = "id";

    protected String tableName;

    protected NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    protected RowMapper<T> rowMapper;

    private final Class<T> beanClass;

    @SuppressWarnings("unchecked")
    protected AbstractCommonDAO() {
        beanClass = (Class<T>) ResolvableType.forClass(getClass()).as(AbstractCommonDAO.class).resolveGeneric(0);
        if (beanClass != null) {
            BeanPropertyRowMapper<T> beanRowMapper = BeanPropertyRowMapper.newInstance(beanClass);
            beanRowMapper.setPrimitivesDefaultedForNullValue(true);
            rowMapper = beanRowMapper;
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return namedParameterJdbcTemplate;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public T add(T bean) {
        Map<String, String> columns = getColumns(bean);
        String sql = String.format("INSERT INTO `%s` (%s) VALUES (%s)", tableName,
            StringUtils.join(columns.values().stream().map(c -> "`" + c + "`").toArray(), ", "),
            StringUtils.join(columns.keySet().stream().map(p -> ":" + p).toArray(), ", "));
        try {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            int rows = namedParameterJdbcTemplate.update(sql, new BeanPropertySqlParameterSource(bean), keyHolder, new String[] {"ID"});
            if (rows != 1 || keyHolder.getKey() == null) {
                throw new AddToDataSourceException(String.format("Unable to add [%s] to table \"%s\" : %d row(s) affected", bean, tableName, rows));
            }
            PropertyAccessorFactory.forBeanPropertyAccess(bean).setPropertyValue(ID, keyHolder.getKey().longValue());
        } catch (DataAccessException e) {
            throw new AddToDataSourceException(String.format("Unable to add [%s] to table \"%s\"", bean, tableName), e);
        }
        return bean;
    }

    @Override
    public T update(T bean) {
        Map<String, String> columns = getColumns(bean);
        List<String> assignments = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            assignments.add(String.format("`%s` = :%s", column.getValue(), column.getKey()));
        }
        String sql = String.format("UPDATE `%s` SET %s WHERE `ID` = :%s", tableName, StringUtils.join(assignments, ", "), ID);
        BeanPropertySqlParameterSource parameters = new BeanPropertySqlParameterSource(bean);
        try {
            int rows = namedParameterJdbcTemplate.update(sql, parameters);
            if (rows == 0) {
                throw new UpdateToDataSourceException(String.format("Table \"%s\" doesn't contain any row with id %s", tableName, parameters.getValue(ID)));
            }
        } catch (DataAccessException e) {
            throw new UpdateToDataSourceException(String.format("Unable to update [%s] in table \"%s\"", bean, tableName), e);
        }
        return bean;
    }

    @Override
    public void delete(Long id) {
        try {
            int rows = namedParameterJdbcTemplate.update(String.format("DELETE FROM `%s` WHERE `ID` = :id", tableName), new MapSqlParameterSource(ID, id));
            if (rows == 0) {
                throw new DeleteFromDataSourceException(String.format("Table \"%s\" doesn't contain any row with id %d", tableName, id));
            }
        } catch (DataAccessException e) {
            throw new DeleteFromDataSourceException(String.format("An error occured during deletion of row with id %d from table \"%s\"", id, tableName), e);
        }
    }

    @Override
    public T getById(Long id) {
        try {
            List<T> results = namedParameterJdbcTemplate.query(String.format("SELECT * FROM `%s` T1 WHERE T1.`ID` = :id", tableName),
                new MapSqlParameterSource(ID, id), (rs, rowNum) -> fill(rs));
            return results.isEmpty() ? null : results.get(0);
        } catch (DataAccessException e) {
            throw new DataSourceException(String.format("An error occured retrieving object with id %d from table %s", id, tableName), e);
        }
    }

    /**
     * Runs a SELECT query on the table.
     */
    @Override
    public List<T> select(String sql) {
        try {
            return namedParameterJdbcTemplate.getJdbcTemplate().query(sql, (rs, rowNum) -> fill(rs));
        } catch (DataAccessException e) {
            throw new DataSourceException(String.format("An error occured running [%s] on table %s", sql, tableName), e);
        }
    }

    /**
     * The bean of the current row of the result set.
     */
    protected T fill(ResultSet rs) {
        try {
            return rowMapper.mapRow(rs, rs.getRow());
        } catch (SQLException e) {
            throw new DataSourceException(String.format("Unable to read a row of table %s", tableName), e);
        }
    }

    /**
     * Column of each stored property, by property name: the properties that have a getter and a
     * setter and a simple value type, the id left out.
     */
    private Map<String, String> getColumns(T bean) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(bean.getClass())) {
            if (!ID.equals(descriptor.getName()) && descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null
                && BeanUtils.isSimpleValueType(descriptor.getPropertyType())) {
                columns.put(descriptor.getName(), NamingStrategyHelper.translateUppercaseToUnderscore(descriptor.getName()).toUpperCase(Locale.ROOT));
            }
        }
        return columns;
    }
}
