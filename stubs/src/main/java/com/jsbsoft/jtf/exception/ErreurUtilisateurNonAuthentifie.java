package com.jsbsoft.jtf.exception;

import com.calrafen.core.config.MessageHelper;

/**
 * Stand-in for the CMS (host): the action needs an authenticated user and there is none.
 */
public class ErreurUtilisateurNonAuthentifie extends ErreurApplicative {

    private static final long serialVersionUID = 1L;

    public ErreurUtilisateurNonAuthentifie() {
        super(MessageHelper.getCoreMessage("BO_UTILISATEUR_NON_AUTHENTIFIE"));
    }
}
