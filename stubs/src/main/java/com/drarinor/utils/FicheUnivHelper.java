/*
 * Stand-in for the CMS (host): finds content items. A content is built from its metatag; the object
 * code of a content class is the lower-case simple name of the class (Actualite: "actualite").
 */
package com.drarinor.utils;

import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.AbstractFicheUniv;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.ixtevo.service.impl.ServiceManager;
import com.jsbsoft.jtf.exception.ErreurApplicative;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class FicheUnivHelper {

    private FicheUnivHelper() {
    }

    /** The object code of a content class given by its full name. */
    public static String getCodeObjet(String className) {
        return StringUtils.substringAfterLast("." + className, ".").toLowerCase(Locale.ROOT);
    }

    /** The content of that metatag id; throws when there is none. */
    public static FicheUniv getFicheParIdMeta(Long idMeta) throws Exception {
        ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);
        MetatagBean meta = serviceMetatag.getById(idMeta);
        if (meta == null) {
            throw new ErreurApplicative(String.format("Aucune fiche pour le metatag %s", idMeta));
        }
        return buildFiche(meta);
    }

    /** The content of that object code and id; throws when there is none. */
    public static FicheUniv getFicheParCodeID(String codeObjet, Long idFiche) throws Exception {
        ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);
        MetatagBean meta = serviceMetatag.getByCodeObjetIdFiche(codeObjet, idFiche);
        if (meta == null) {
            throw new ErreurApplicative(String.format("Aucune fiche %s d'id %s", codeObjet, idFiche));
        }
        return buildFiche(meta);
    }

    private static FicheUniv buildFiche(MetatagBean meta) throws ReflectiveOperationException {
        AbstractFicheUniv fiche = Class.forName(meta.getMetaClasse()).asSubclass(AbstractFicheUniv.class).getDeclaredConstructor().newInstance();
        fiche.setIdFiche(meta.getMetaIdFiche());
        fiche.setCode(meta.getMetaCode());
        fiche.setLibelle(meta.getMetaLibelleFiche());
        fiche.setEtatObjet(meta.getMetaEtatObjet());
        return fiche;
    }
}
