package com.ixtevo.service.impl;

import com.jsbsoft.jtf.datasource.dao.CommonDAO;
import com.jsbsoft.jtf.datasource.dao.impl.mysql.AbstractCommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;

import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Stand-in for the CMS (host): a service of the beans of type B, stored through its DAO.
 */
public abstract class AbstractServiceBean<B, D extends CommonDAO<B>> {

    protected D dao;

    public D getDao() {
        return dao;
    }

    public void setDao(D dao) {
        this.dao = dao;
    }

    /**
     * Adds the bean when its id is null or 0, updates its row otherwise.
     */
    public void save(B bean) {
        Object id = PropertyAccessorFactory.forBeanPropertyAccess(bean).getPropertyValue("id");
        if (id == null || ((Number) id).longValue() == 0L) {
            dao.add(bean);
        } else {
            dao.update(bean);
        }
    }

    public B getById(Long id) {
        return dao.getById(id);
    }

    /**
     * The id the next row of the DAO's table will get (its AUTO_INCREMENT).
     */
    public Long getAutoIncrement() {
        AbstractCommonDAO<?> commonDAO = (AbstractCommonDAO<?>) dao;
        try {
            return commonDAO.getNamedParameterJdbcTemplate().queryForObject(
                "SELECT AUTO_INCREMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = :tableName",
                new MapSqlParameterSource("tableName", commonDAO.getTableName()), Long.class);
        } catch (DataAccessException e) {
            throw new DataSourceException(String.format("An error occured reading the AUTO_INCREMENT of table %s", commonDAO.getTableName()), e);
        }
    }
}
