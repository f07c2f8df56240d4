/*
 * Stand-in for the CMS (host): the site import of a content plugin. importFrom(file) reads a file
 * written by ServiceBeanExportPluginFiche.exportTo and hands each of its beans to importBean.
 * serviceMetatag is the core's ServiceMetatag, found through ServiceManager.
 */
package com.calrafen.extension.module.service.impl.beanimport;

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

    protected ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);

    /** Imports one exported bean. */
    protected abstract void importBean(PluginFicheBeanExport<?> pluginFicheBeanExport) throws ErreurImportException;

    /** Imports the beans of that export file; returns the number handed to importBean. */
    public int importFrom(File file) throws IOException, ErreurImportException {
        Map<?, ?> content = UASServicesHelper.newObjectMapper().readValue(file, Map.class);
        Map<?, ?> beans = (Map<?, ?>) content.get(ServiceBeanExportPluginFiche.BEANS);
        for (Object beanExport : beans.values()) {
            importBean((PluginFicheBeanExport<?>) beanExport);
        }
        return beans.size();
    }
}
