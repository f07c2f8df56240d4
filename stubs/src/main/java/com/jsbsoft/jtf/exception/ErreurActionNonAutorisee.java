package com.jsbsoft.jtf.exception;

/**
 * Stand-in for the CMS (host): the user may not perform the requested action.
 */
public class ErreurActionNonAutorisee extends ErreurApplicative {

    private static final long serialVersionUID = 1L;

    public ErreurActionNonAutorisee(String message) {
        super(message);
    }
}
