/** Stand-in for the registration framework: binds the web form (the infoBean) to action configurations and registration data. */
package com.ixtevo.registration.adapter.impl;

import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.registration.utils.RegistrationUtils;
import com.drarinor.utils.json.NamingStrategyHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.BeanUtils;

/**
 * Reads the form keys {@code <prefix>.<field>}, where the prefix is the class's simple name and the field the field's
 * name, both uncapitalized and in lower snake case: the keys the project writes for its forms. Booleans are "1"/"0"
 * (or "true"/"false"), dates dd/MM/yyyy; a blank or missing value gives null (false for a primitive boolean).
 */
public class WebRegistrationAdapter {

    private static final String DATE_PATTERN = "dd/MM/yyyy";

    /**
     * One configuration for every action of the descriptor, by action id, bound from the configuration type's own
     * declared fields.
     *
     * @throws RegistrationModelNotFoundException when the descriptor is unknown
     */
    public Map<String, ? extends ActionConfiguration> retrieveActionConfigurationDatas(Map<String, Object> infoBean, String modelDescriptorId)
        throws RegistrationModelNotFoundException {
        ModelDescriptor descriptor = ModelDescriptorUtils.getModelDescriptor(modelDescriptorId);
        if (descriptor == null) {
            throw new RegistrationModelNotFoundException(String.format("Unknown model descriptor %s", modelDescriptorId));
        }
        Map<String, ActionConfiguration> configurations = new LinkedHashMap<>();
        for (Map.Entry<String, Action> entry : descriptor.getActions().entrySet()) {
            Class<?> type = RegistrationUtils.getActionDataType(entry.getValue(), ActionConfiguration.class);
            configurations.put(entry.getKey(), (ActionConfiguration) bind(infoBean, type, type.getDeclaredFields()));
        }
        return configurations;
    }

    /**
     * One data object for every action of the descriptor, by action id, bound from all the data type's fields,
     * inherited ones included.
     *
     * @throws IllegalArgumentException when the descriptor is unknown
     */
    public Map<String, RegistrationData> getRegistrationData(Map<String, Object> infoBean, String modelDescriptorId) {
        ModelDescriptor descriptor = ModelDescriptorUtils.getModelDescriptor(modelDescriptorId);
        if (descriptor == null) {
            throw new IllegalArgumentException(String.format("Unknown model descriptor %s", modelDescriptorId));
        }
        Map<String, RegistrationData> data = new LinkedHashMap<>();
        for (Map.Entry<String, Action> entry : descriptor.getActions().entrySet()) {
            Class<?> type = RegistrationUtils.getActionDataType(entry.getValue(), RegistrationData.class);
            data.put(entry.getKey(), (RegistrationData) bind(infoBean, type, FieldUtils.getAllFields(type)));
        }
        return data;
    }

    private Object bind(Map<String, Object> infoBean, Class<?> type, Field[] fields) {
        Object bean = BeanUtils.instantiateClass(type);
        String prefix = NamingStrategyHelper.translateUppercaseToUnderscore(StringUtils.uncapitalize(type.getSimpleName()));
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            String key = String.format("%s.%s", prefix, NamingStrategyHelper.translateUppercaseToUnderscore(field.getName()));
            Object value = convert(key, infoBean.get(key), field.getType());
            // a primitive number keeps its default when the form gives nothing
            if (value != null || !field.getType().isPrimitive()) {
                try {
                    FieldUtils.writeField(field, bean, value, true);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(String.format("The field %s cannot be set", key), e);
                }
            }
        }
        return bean;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(String key, Object raw, Class<?> type) {
        if (raw == null || (raw instanceof String && StringUtils.isBlank((String) raw))) {
            return type == boolean.class ? Boolean.FALSE : null;
        }
        if (type.isInstance(raw) || (type.isPrimitive() && org.apache.commons.lang3.ClassUtils.primitiveToWrapper(type).isInstance(raw))) {
            return raw;
        }
        String value = raw.toString().trim();
        try {
            if (type == String.class) {
                return raw.toString();
            } else if (type == boolean.class || type == Boolean.class) {
                return toBoolean(key, value);
            } else if (type == Integer.class || type == int.class) {
                return Integer.valueOf(value);
            } else if (type == Long.class || type == long.class) {
                return Long.valueOf(value);
            } else if (type == Date.class) {
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
                format.setLenient(false);
                return format.parse(value);
            } else if (type.isEnum()) {
                return Enum.valueOf((Class<? extends Enum>) type, value);
            }
        } catch (ParseException | IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("The value \"%s\" of %s is not a valid %s", value, key, type.getSimpleName()), e);
        }
        throw new IllegalArgumentException(String.format("The type %s of %s cannot be read from a form", type.getName(), key));
    }

    private Boolean toBoolean(String key, String value) {
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        } else if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException(String.format("The value \"%s\" of %s is not a boolean", value, key));
    }
}
