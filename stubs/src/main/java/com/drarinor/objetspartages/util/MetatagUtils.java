/* Stand-in for the CMS (host): reads the metatag of a content item. */
package com.drarinor.objetspartages.util;

import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.drarinor.utils.FicheUnivHelper;
import com.ixtevo.service.impl.ServiceManager;

public final class MetatagUtils {

    private MetatagUtils() {
    }

    /** The metatag of that content (by its object code and id), null when it has none. */
    public static MetatagBean lireMeta(FicheUniv fiche) {
        ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);
        return serviceMetatag.getByCodeObjetIdFiche(FicheUnivHelper.getCodeObjet(fiche.getClass().getName()), fiche.getIdFiche());
    }
}
