/** Stand-in for the registration framework: the service that stores the models (table REGISTRATION_MODEL). */
package com.ixtevo.registration.service.impl;

import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.ActionConfiguration;
import com.ixtevo.registration.bean.Model;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.registration.utils.RegistrationUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Stores each model as one row: its class, its descriptor id and the model itself as JSON (its fields). The
 * configurations are read back with the configuration type of each action of the model's descriptor.
 */
public class ModelService {

    private static final String CONFIGURATIONS = "actionConfigurationById";

    private final ObjectMapper mapper = fieldMapper();

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * The JSON mapper of the registration framework: fields only, unknown properties ignored.
     */
    static ObjectMapper fieldMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        objectMapper.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
        objectMapper.setVisibility(PropertyAccessor.SETTER, Visibility.NONE);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return objectMapper;
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    /**
     * The model of that id.
     *
     * @throws RegistrationModelNotFoundException when no model has that id, or its class or descriptor is unknown
     */
    public Model get(Long id) throws RegistrationModelNotFoundException {
        if (id == null) {
            throw new RegistrationModelNotFoundException("No model id given");
        }
        List<String[]> rows = jdbcTemplate.query("SELECT MODEL_CLASS, MODEL_DESCRIPTOR_ID, DATA FROM REGISTRATION_MODEL WHERE ID = :id",
            new MapSqlParameterSource("id", id),
            (rs, rowNum) -> new String[] {rs.getString("MODEL_CLASS"), rs.getString("MODEL_DESCRIPTOR_ID"), rs.getString("DATA")});
        if (rows.isEmpty()) {
            throw new RegistrationModelNotFoundException(String.format("No model with id %d", id));
        }
        String[] row = rows.get(0);
        return toModel(id, row[0], row[1], row[2]);
    }

    /**
     * Inserts the model and sets its new id on it.
     */
    public void create(Model model) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update("INSERT INTO REGISTRATION_MODEL (MODEL_CLASS, MODEL_DESCRIPTOR_ID, DATA) VALUES (:modelClass, :descriptorId, :data)",
            toParameters(model), keyHolder, new String[] {"ID"});
        model.setId(keyHolder.getKey().longValue());
    }

    /**
     * Rewrites the row of the model's id, which must exist.
     */
    public void update(Model model) {
        String sql = "UPDATE REGISTRATION_MODEL SET MODEL_CLASS = :modelClass, MODEL_DESCRIPTOR_ID = :descriptorId, DATA = :data WHERE ID = :id";
        int count = jdbcTemplate.update(sql, toParameters(model).addValue("id", model.getId()));
        if (count != 1) {
            throw new JdbcUpdateAffectedIncorrectNumberOfRowsException(sql, 1, count);
        }
    }

    /**
     * Inserts the model with its own id, replacing the row of that id when there is one. A model without an id is
     * created.
     */
    public void addWithForcedId(Model model) {
        if (model.getId() == null || model.getId() == 0L) {
            create(model);
        } else {
            jdbcTemplate.update("REPLACE INTO REGISTRATION_MODEL (ID, MODEL_CLASS, MODEL_DESCRIPTOR_ID, DATA) VALUES (:id, :modelClass, :descriptorId, :data)",
                toParameters(model).addValue("id", model.getId()));
        }
    }

    public void delete(Long id) {
        jdbcTemplate.update("DELETE FROM REGISTRATION_MODEL WHERE ID = :id", new MapSqlParameterSource("id", id));
    }

    private MapSqlParameterSource toParameters(Model model) {
        ObjectNode tree = mapper.valueToTree(model);
        // the id is the row's key, not part of the data
        tree.remove("id");
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("modelClass", model.getClass().getName());
        parameters.addValue("descriptorId", model.getModelDescriptorId());
        parameters.addValue("data", tree.toString());
        return parameters;
    }

    private Model toModel(Long id, String className, String descriptorId, String data) throws RegistrationModelNotFoundException {
        Class<?> modelClass;
        try {
            modelClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RegistrationModelNotFoundException(String.format("The class %s of the model %d is unknown", className, id), e);
        }
        try {
            ObjectNode tree = (ObjectNode) mapper.readTree(data);
            JsonNode configurations = tree.remove(CONFIGURATIONS);
            Model model = (Model) mapper.treeToValue(tree, modelClass);
            model.setId(id);
            model.setModelDescriptorId(descriptorId);
            model.setActionConfigurationById(readConfigurations(id, descriptorId, configurations));
            return model;
        } catch (JsonProcessingException e) {
            throw new DataSourceException(String.format("The data of the model %d cannot be read", id), e);
        }
    }

    /**
     * Reads each stored configuration with the configuration type of the action of that id in the descriptor.
     */
    private Map<String, ActionConfiguration> readConfigurations(Long id, String descriptorId, JsonNode configurations)
        throws RegistrationModelNotFoundException, JsonProcessingException {
        if (configurations == null || configurations.isNull()) {
            return null;
        }
        ModelDescriptor descriptor = ModelDescriptorUtils.getModelDescriptor(descriptorId);
        if (descriptor == null) {
            throw new RegistrationModelNotFoundException(String.format("The descriptor %s of the model %d is unknown", descriptorId, id));
        }
        Map<String, ActionConfiguration> result = new LinkedHashMap<>();
        for (Map.Entry<String, Action> entry : descriptor.getActions().entrySet()) {
            JsonNode configuration = configurations.get(entry.getKey());
            if (configuration != null && !configuration.isNull()) {
                Class<?> type = RegistrationUtils.getActionDataType(entry.getValue(), ActionConfiguration.class);
                result.put(entry.getKey(), (ActionConfiguration) mapper.treeToValue(configuration, type));
            }
        }
        return result;
    }
}
