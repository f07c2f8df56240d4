/*
 * Stand-in for the CMS (host): the site export of a content plugin. exportTo(file) hands every
 * metatag of the site to buildExportBeans, then writes the beans and the plugin's metadata to the
 * file as JSON: {"metadata": MetadataExport, "beans": BeanExportMap}, typed (see UASServicesHelper).
 * Spring property "module": the plugin's module (its id is written with each bean).
 */
package com.calrafen.extension.module.service.impl.beanexport;

import com.calrafen.extension.module.IModule;
import com.calrafen.extension.module.bean.BeanExportMap;
import com.calrafen.extension.module.bean.MetadataExport;
import com.calrafen.extension.module.bean.PluginFicheBeanExport;
import com.calrafen.extension.module.dto.ServiceBeanExportDto;
import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.services.ServiceMetatag;
import com.ixtevo.service.impl.ServiceManager;
import com.ixtevo.usinesite.utils.UASServicesHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public abstract class ServiceBeanExportPluginFiche {

    public static final String METADATA = "metadata";

    public static final String BEANS = "beans";

    private IModule module;

    public IModule getModule() {
        return module;
    }

    public void setModule(IModule module) {
        this.module = module;
    }

    /** What the export records beside its beans. */
    public abstract MetadataExport getMetadataExport(ServiceBeanExportDto serviceBeanExportDto);

    /** Adds to pluginFichesBeans the export beans of the content of that metatag. */
    protected abstract void buildExportBeans(ServiceBeanExportDto serviceBeanExportDto, MetatagBean metatagBean,
        BeanExportMap<PluginFicheBeanExport<?>> pluginFichesBeans);

    /** Runs the bean through the processors of the export, in order; null as soon as one drops it. */
    protected Object executeProcessors(Object bean, ServiceBeanExportDto serviceBeanExportDto) {
        Object result = bean;
        for (UnaryOperator<Object> processor : serviceBeanExportDto.getProcessors()) {
            if (result == null) {
                break;
            }
            result = processor.apply(result);
        }
        return result;
    }

    /** Exports every content of the site to that file; returns the number of beans written. */
    public int exportTo(File file) throws IOException {
        if (module == null) {
            throw new IllegalStateException("Module de l'export non renseigné (propriété \"module\")");
        }
        return exportTo(file, new ServiceBeanExportDto(module));
    }

    /** Exports every content of the site to that file within that export run. */
    public int exportTo(File file, ServiceBeanExportDto serviceBeanExportDto) throws IOException {
        ServiceMetatag serviceMetatag = ServiceManager.getServiceForBean(MetatagBean.class);
        BeanExportMap<PluginFicheBeanExport<?>> beans = new BeanExportMap<>();
        for (MetatagBean metatag : serviceMetatag.getAll()) {
            buildExportBeans(serviceBeanExportDto, metatag, beans);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put(METADATA, getMetadataExport(serviceBeanExportDto));
        content.put(BEANS, beans);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Création impossible du dossier " + parent);
        }
        UASServicesHelper.newObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, content);
        return beans.size();
    }
}
