package com.jsbsoft.jtf.datasource.exceptions;

/**
 * Stand-in for the CMS (host): unchecked failure while deleting a row.
 */
public class DeleteFromDataSourceException extends DataSourceException {

    private static final long serialVersionUID = 1L;

    public DeleteFromDataSourceException(String message) {
        super(message);
    }

    public DeleteFromDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
