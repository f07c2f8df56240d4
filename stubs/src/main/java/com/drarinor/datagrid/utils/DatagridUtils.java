/* Stand-in for the CMS (host): the back-office links of the content grids. */
package com.drarinor.datagrid.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DatagridUtils {

    private DatagridUtils() {
    }

    /** The back-office URL running that action (e.g. MODIFIER) on the content of that object code and id. */
    public static String getUrlActionFiche(String codeObjet, Long idFiche, String action) {
        return String.format("/servlet/com.jsbsoft.jtf.core.SG?PROC=SAISIE_%s&ACTION=%s&ID_FICHE=%d", codeObjet.toUpperCase(Locale.ROOT),
            URLEncoder.encode(action, StandardCharsets.UTF_8), idFiche);
    }
}
