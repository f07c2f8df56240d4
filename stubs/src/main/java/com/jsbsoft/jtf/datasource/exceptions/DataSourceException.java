package com.jsbsoft.jtf.datasource.exceptions;

/**
 * Stand-in for the CMS (host): unchecked failure of a data source access.
 */
public class DataSourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
