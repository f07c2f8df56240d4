package com.jsbsoft.jtf.datasource.exceptions;

/**
 * Stand-in for the CMS (host): unchecked failure while updating a row.
 */
public class UpdateToDataSourceException extends DataSourceException {

    private static final long serialVersionUID = 1L;

    public UpdateToDataSourceException(String message) {
        super(message);
    }

    public UpdateToDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
