package com.jsbsoft.jtf.datasource.dao;

import java.util.List;

/**
 * Stand-in for the CMS (host): data access to the rows of one table, as beans.
 */
public interface CommonDAO<T> {

    /** Inserts the bean and returns it with its generated id. */
    T add(T bean);

    /** Updates the row of the bean's id and returns the bean. */
    T update(T bean);

    void delete(Long id);

    /** The bean of that id, null when absent. */
    T getById(Long id);

    /** The beans read by that query. */
    List<T> select(String query);
}
