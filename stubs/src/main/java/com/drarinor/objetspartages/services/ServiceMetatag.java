/*
 * Stand-in for the CMS (host): the service of the metatags, the contents of the site. Its store is
 * the MetatagDAO over /host/contents.properties (no Spring property needed).
 */
package com.drarinor.objetspartages.services;

import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.dao.MetatagDAO;
import com.ixtevo.service.impl.AbstractServiceBean;

import java.util.List;
import java.util.Objects;

public class ServiceMetatag extends AbstractServiceBean<MetatagBean, MetatagDAO> {

    public ServiceMetatag() {
        setDao(new MetatagDAO());
    }

    public List<MetatagBean> getAll() {
        return dao.getAll();
    }

    /** The metatag of the content of that object code and id, null when absent. */
    public MetatagBean getByCodeObjetIdFiche(String codeObjet, Long idFiche) {
        for (MetatagBean meta : dao.getAll()) {
            if (Objects.equals(meta.getMetaCodeObjet(), codeObjet) && Objects.equals(meta.getMetaIdFiche(), idFiche)) {
                return meta;
            }
        }
        return null;
    }
}
