package com.jsbsoft.jtf.exception;

/**
 * Stand-in for the CMS (host): checked application error, its message is shown to the user.
 */
public class ErreurApplicative extends Exception {

    private static final long serialVersionUID = 1L;

    public ErreurApplicative() {
        super();
    }

    public ErreurApplicative(String message) {
        super(message);
    }

    public ErreurApplicative(String message, Throwable cause) {
        super(message, cause);
    }
}
