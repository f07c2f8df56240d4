/* Stand-in for the CMS (host): the public address of a content item. */
package com.drarinor.utils;

import com.calrafen.core.config.PropertyHelper;
import com.drarinor.objetspartages.om.FicheUniv;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public final class URLResolver {

    private URLResolver() {
    }

    /**
     * The absolute URL of the content: the core setting site.url, then /<object code>/<content
     * code>.html (the content's id when it has no code). The context does not change it here: the
     * stand-in serves a single site.
     */
    public static String getAbsoluteUrlFiche(FicheUniv fiche, ContexteUniv contexte) {
        String siteUrl = PropertyHelper.getCoreProperty("site.url");
        if (StringUtils.isBlank(siteUrl)) {
            throw new IllegalStateException("Réglage site.url absent");
        }
        String name = StringUtils.isNotBlank(fiche.getCode()) ? fiche.getCode() : String.valueOf(fiche.getIdFiche());
        return String.format("%s/%s/%s.html", StringUtils.removeEnd(siteUrl.trim(), "/"), FicheUnivHelper.getCodeObjet(fiche.getClass().getName()),
            URLEncoder.encode(name, StandardCharsets.UTF_8));
    }
}
