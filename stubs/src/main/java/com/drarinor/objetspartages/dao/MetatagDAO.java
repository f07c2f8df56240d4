/*
 * Stand-in for the CMS (host): the store of the metatags. The CMS keeps them in its database; the
 * stand-in reads the contents of the classpath file /host/contents.properties (format at its top)
 * once, and keeps them in memory for the run. The contents are not written.
 */
package com.drarinor.objetspartages.dao;

import com.calrafen.core.config.PropertyHelper;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.utils.FicheUnivHelper;
import com.jsbsoft.jtf.datasource.dao.CommonDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class MetatagDAO implements CommonDAO<MetatagBean> {

    public static final String CONTENTS_RESOURCE = "/host/contents.properties";

    private final TreeMap<Long, MetatagBean> metatags = new TreeMap<>();

    public MetatagDAO() {
        Properties contents = PropertyHelper.load(CONTENTS_RESOURCE);
        for (String key : contents.stringPropertyNames()) {
            if (key.startsWith("meta.") && key.endsWith(".class")) {
                Long id = Long.valueOf(StringUtils.substringBetween(key, "meta.", ".class"));
                String prefix = "meta." + id + ".";
                MetatagBean meta = new MetatagBean();
                meta.setId(id);
                meta.setMetaClasse(contents.getProperty(key));
                meta.setMetaCodeObjet(FicheUnivHelper.getCodeObjet(meta.getMetaClasse()));
                meta.setMetaCode(contents.getProperty(prefix + "code"));
                meta.setMetaIdFiche(Long.valueOf(contents.getProperty(prefix + "fiche_id")));
                meta.setMetaLibelleFiche(contents.getProperty(prefix + "label"));
                meta.setMetaEtatObjet(contents.getProperty(prefix + "state"));
                metatags.put(id, meta);
            }
        }
    }

    @Override
    public MetatagBean add(MetatagBean meta) {
        throw new UnsupportedOperationException("Les contenus du site sont en lecture seule");
    }

    @Override
    public MetatagBean update(MetatagBean meta) {
        throw new UnsupportedOperationException("Les contenus du site sont en lecture seule");
    }

    @Override
    public void delete(Long id) {
        throw new UnsupportedOperationException("Les contenus du site sont en lecture seule");
    }

    /** The metatag of that id, null when absent. */
    @Override
    public MetatagBean getById(Long id) {
        return id == null ? null : metatags.get(id);
    }

    @Override
    public List<MetatagBean> select(String request) {
        throw new UnsupportedOperationException("Les métadonnées du contenu ne sont pas interrogeables en SQL : " + request);
    }

    /** Every metatag, by id. */
    public List<MetatagBean> getAll() {
        return new ArrayList<>(metatags.values());
    }
}
