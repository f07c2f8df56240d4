/*
 * Stand-in for the CMS (host): helpers of the site export/import: wraps a plugin's bean for the
 * export, and gives the JSON mapper of the export file (Jackson default typing, so that every bean
 * comes back with its real classes).
 */
package com.ixtevo.usinesite.utils;

import com.calrafen.extension.module.bean.PluginFicheBeanExport;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;

public final class UASServicesHelper {

    private UASServicesHelper() {
    }

    /**
     * The export of that bean, its class recorded. A bean that is null or not of that type gives an
     * export without bean.
     */
    public static <T> PluginFicheBeanExport<T> getPluginFicheBeanExport(T bean, Class<? extends T> type) {
        PluginFicheBeanExport<T> export = new PluginFicheBeanExport<>();
        if (type != null && type.isInstance(bean)) {
            export.setBean(bean);
            export.setClasseObjet(type.getName());
        }
        return export;
    }

    /** The mapper of the export file: fields only, default typing on non-final types, unknown properties ignored. */
    public static ObjectMapper newObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL, JsonTypeInfo.As.PROPERTY);
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
