package com.jsbsoft.jtf.lang;

/**
 * Stand-in for the CMS (host): the character encoding used by the site.
 */
public final class CharEncoding {

    public static final String DEFAULT = "UTF-8";

    private CharEncoding() {
    }
}
