/*
 * Stand-in for the CMS (host): the site import of a content plugin. importFrom(file) reads a file
 * written by ServiceBeanExportPluginFiche.exportTo and hands each of its beans to importBean. With
 * the Spring property "module" set, only the beans exported by that module are imported.
 * serviceMetatag is the core's ServiceMetatag, found through ServiceManager at construction (or at
 * the first import when the core context was not registered yet).
 */
package com.calrafen.extension.module.service.impl.beanimport;

import com.calrafen.extension.module.IModule;
import com.calrafen.extension.module.bean.PluginFicheBeanExport;
import com.calrafen.extension.module.service.impl.beanexport.ServiceBeanExportPluginFiche;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.ixtevo.service.impl.ServiceManager;
import com.ixtevo.usinesite.utils.UASServicesHelper;
import com.jsbsoft.jtf.exception.ErreurImportException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class ServiceBeanImportPluginFiche {

    protected ServiceMetatag serviceMetatag;

    private IModule module;

    protected ServiceBeanImportPluginFiche() {
        serviceMetatag = lookUpServiceMetatag();
    }

    private static ServiceMetatag lookUpServiceMetatag() {
        try {
            return ServiceManager.getServiceForBean(MetatagBean.class);
        } catch (RuntimeException e) {
            // The core context may not be registered yet: the import looks again.
            return null;
        }
    }

    public void setModule(IModule module) {
        this.module = module;
    }

    /** Imports one exported bean. */
    protected abstract void importBean(PluginFicheBeanExport<?> pluginFicheBeanExport) throws ErreurImportException;

    /** Imports the beans of that export file; returns the number handed to importBean. */
    public int importFrom(File file) throws IOException, ErreurImportException {
        if (serviceMetatag == null) {
            serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);
        }
        Object content = UASServicesHelper.newObjectMapper().readValue(file, Object.class);
        if (!(content instanceof Map) || !(((Map<?, ?>) content).get(ServiceBeanExportPluginFiche.BEANS) instanceof Map)) {
            throw new ErreurImportException(String.format("Fichier d'export illisible : %s", file));
        }
        int count = 0;
        for (Object value : ((Map<?, ?>) ((Map<?, ?>) content).get(ServiceBeanExportPluginFiche.BEANS)).values()) {
            if (!(value instanceof PluginFicheBeanExport)) {
                throw new ErreurImportException(String.format("Bean d'export inattendu dans %s : %s", file, value));
            }
            PluginFicheBeanExport<?> beanExport = (PluginFicheBeanExport<?>) value;
            if (module == null || module.getId() == null || module.getId().equals(beanExport.getIdModule())) {
                importBean(beanExport);
                count++;
            }
        }
        return count;
    }
}
