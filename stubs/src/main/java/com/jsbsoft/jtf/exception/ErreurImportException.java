package com.jsbsoft.jtf.exception;

/**
 * Stand-in for the CMS (host): a bean of a site import cannot be imported.
 */
public class ErreurImportException extends ErreurApplicative {

    private static final long serialVersionUID = 1L;

    public ErreurImportException(String message) {
        super(message);
    }
}
