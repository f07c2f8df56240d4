/*
 * Stand-in for the CMS (host): the store of the metatags. The CMS keeps them in its database; the
 * stand-in loads the contents of the classpath file /host/contents.properties (format at its top)
 * once, and keeps them in memory for the run.
 */
package com.drarinor.objetspartages.dao;

import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.EtatFiche;
import com.drarinor.objetspartages.om.FicheUniv;
import com.drarinor.utils.FicheUnivHelper;
import com.jsbsoft.jtf.datasource.dao.CommonDAO;
import com.jsbsoft.jtf.datasource.exceptions.DeleteFromDataSourceException;
import com.jsbsoft.jtf.datasource.exceptions.UpdateToDataSourceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class MetatagDAO implements CommonDAO<MetatagBean> {

    public static final String CONTENTS_RESOURCE = "/host/contents.properties";

    private final TreeMap<Long, MetatagBean> metatags = new TreeMap<>();

    public MetatagDAO() {
        load(CONTENTS_RESOURCE);
    }

    private void load(String resource) {
        Properties contents = new Properties();
        try (InputStream in = MetatagDAO.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Fichier des contenus absent : " + resource);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                contents.load(reader);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Lecture impossible de " + resource, e);
        }
        TreeSet<Long> ids = new TreeSet<>();
        for (String key : contents.stringPropertyNames()) {
            String[] parts = StringUtils.split(key, '.');
            if (parts.length == 3 && "meta".equals(parts[0])) {
                ids.add(Long.valueOf(parts[1]));
            }
        }
        for (Long id : ids) {
            String prefix = "meta." + id + ".";
            MetatagBean meta = new MetatagBean();
            meta.setId(id);
            meta.setMetaClasse(required(contents, prefix + "class"));
            meta.setMetaCodeObjet(FicheUnivHelper.getCodeObjet(meta.getMetaClasse()));
            meta.setMetaCode(required(contents, prefix + "code"));
            meta.setMetaIdFiche(Long.valueOf(required(contents, prefix + "fiche_id")));
            meta.setMetaLibelleFiche(required(contents, prefix + "label"));
            meta.setMetaEtatObjet(EtatFiche.getEtatParCode(required(contents, prefix + "state")).getEtat());
            checkContentClass(meta.getMetaClasse());
            metatags.put(id, meta);
        }
    }

    private static String required(Properties contents, String key) {
        String value = StringUtils.trimToNull(contents.getProperty(key));
        if (value == null) {
            throw new IllegalStateException(String.format("%s : valeur absente pour %s", CONTENTS_RESOURCE, key));
        }
        return value;
    }

    private static void checkContentClass(String className) {
        try {
            if (!FicheUniv.class.isAssignableFrom(Class.forName(className))) {
                throw new IllegalStateException(String.format("%s : %s n'est pas une classe de contenu", CONTENTS_RESOURCE, className));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(String.format("%s : classe de contenu inconnue %s", CONTENTS_RESOURCE, className), e);
        }
    }

    /** Adds a metatag; one without id takes the next free one. */
    @Override
    public synchronized MetatagBean add(MetatagBean meta) {
        if (meta.getId() == null || meta.getId() == 0L) {
            meta.setId(metatags.isEmpty() ? 1L : metatags.lastKey() + 1);
        }
        metatags.put(meta.getId(), meta);
        return meta;
    }

    @Override
    public synchronized MetatagBean update(MetatagBean meta) {
        if (meta.getId() == null || !metatags.containsKey(meta.getId())) {
            throw new UpdateToDataSourceException(String.format("Metatag inexistant : %s", meta.getId()));
        }
        metatags.put(meta.getId(), meta);
        return meta;
    }

    @Override
    public synchronized void delete(Long id) {
        if (metatags.remove(id) == null) {
            throw new DeleteFromDataSourceException(String.format("Metatag inexistant : %s", id));
        }
    }

    /** The metatag of that id, null when absent. */
    @Override
    public synchronized MetatagBean getById(Long id) {
        return id == null ? null : metatags.get(id);
    }

    /** The settings file holds no SQL table: a query cannot run on it. */
    @Override
    public List<MetatagBean> select(String request) {
        throw new UnsupportedOperationException("Les métadonnées du contenu ne sont pas interrogeables en SQL : " + request);
    }

    /** Every metatag, by id. */
    public synchronized List<MetatagBean> getAll() {
        return new ArrayList<>(metatags.values());
    }
}
