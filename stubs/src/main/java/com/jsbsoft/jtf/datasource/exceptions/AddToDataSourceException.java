package com.jsbsoft.jtf.datasource.exceptions;

/**
 * Stand-in for the CMS (host): unchecked failure while adding a row.
 */
public class AddToDataSourceException extends DataSourceException {

    private static final long serialVersionUID = 1L;

    public AddToDataSourceException(String message) {
        super(message);
    }

    public AddToDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
