/*
 * Stand-in for the CMS (host): a plugin of the content edit screen. The CMS opens the edit form
 * with preparerPrincipal and saves with traiterPrincipal, for the content classes listed in
 * "classes" (Spring property) only.
 */
package com.calrafen.extension.module.plugin.objetspartages;

import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.FicheUniv;

import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class DefaultPluginFiche {

    private static final DateTimeFormatter EXPORT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private List<String> classes;

    public List<String> getClasses() {
        return classes;
    }

    public void setClasses(List<String> classes) {
        this.classes = classes;
    }

    /** True for a content class (full name) listed in classes. */
    public boolean isActive(String classe) {
        return classes != null && classes.contains(classe);
    }

    /** Fills the edit form of the content. */
    public abstract void preparerPrincipal(Map<String, Object> infoBean, FicheUniv ficheUniv, MetatagBean metatag) throws Exception;

    /** Handles the saving of the content. */
    public abstract void traiterPrincipal(Map<String, Object> infoBean, FicheUniv ficheUniv, MetatagBean metatag) throws Exception;

    /** The name of an export file: the name without accents nor signs, lower case, the date and time, ".json". */
    public String buildExportFilename(String name) {
        String plain = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        plain = plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return String.format("export_%s_%s.json", plain.isEmpty() ? "plugin" : plain, LocalDateTime.now().format(EXPORT_DATE));
    }
}
