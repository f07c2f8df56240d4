package com.drarinor.utils.json;

/**
 * Stand-in for the CMS (host): JSON views selecting the fields written by serialisation.
 */
public class Views {

    /** Fields stored by the data access layer. */
    public static class DaoView {
    }
}
