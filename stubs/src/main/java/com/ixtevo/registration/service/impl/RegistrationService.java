/** Stand-in for the registration framework: the service that stores the registrations (table REGISTRATION). */
package com.ixtevo.registration.service.impl;

import com.jsbsoft.jtf.datasource.exceptions.DataSourceException;
import com.ixtevo.registration.action.Action;
import com.ixtevo.registration.action.history.ActionHistory;
import com.ixtevo.registration.bean.Model;
import com.ixtevo.registration.bean.ModelDescriptor;
import com.ixtevo.registration.bean.Registration;
import com.ixtevo.registration.bean.RegistrationData;
import com.ixtevo.registration.exception.RegistrationModelNotFoundException;
import com.ixtevo.registration.utils.ModelDescriptorUtils;
import com.ixtevo.registration.utils.RegistrationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Stores each registration as one row: its model, dates, last identity, the data of each action as JSON and the
 * history of the executed actions as JSON. The data are read back with the data type of each action of the model's
 * descriptor.
 */
public class RegistrationService {

    private static final String COLUMNS = "ID_REGISTRATION, MODEL_ID, CREATION_DATE, LAST_UPDATE_DATE, LAST_UPDATE_IDENTITY, DATA, HISTORY";

    private final ObjectMapper mapper = ModelService.fieldMapper();

    private NamedParameterJdbcTemplate jdbcTemplate;

    private ModelService modelService;

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    /**
     * The registration of that id, null when there is none.
     */
    public Registration getById(Long id) {
        List<StoredRegistration> rows = jdbcTemplate.query("SELECT " + COLUMNS + " FROM REGISTRATION WHERE ID_REGISTRATION = :id",
            new MapSqlParameterSource("id", id), RegistrationService::readRow);
        if (rows.isEmpty()) {
            return null;
        }
        return toRegistrations(rows).get(0);
    }

    /**
     * The registrations of a model, oldest first.
     */
    public Collection<Registration> getRegistrationsByModel(Long modelId) {
        List<StoredRegistration> rows = jdbcTemplate.query("SELECT " + COLUMNS + " FROM REGISTRATION WHERE MODEL_ID = :modelId ORDER BY ID_REGISTRATION",
            new MapSqlParameterSource("modelId", modelId), RegistrationService::readRow);
        return toRegistrations(rows);
    }

    /**
     * Inserts a registration without id (its creation date now unless it has one, the new id set back on it) or
     * updates the row of its id; the last update date is now.
     */
    public void save(Registration registration) {
        Date now = new Date();
        registration.setLastUpdateDate(now);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("modelId", registration.getModelId());
        parameters.addValue("lastUpdateDate", now);
        parameters.addValue("lastUpdateIdentity", registration.getLastUpdateIdentity());
        parameters.addValue("data", writeData(registration));
        parameters.addValue("history", writeHistory(registration));
        if (registration.getId() == null || registration.getId() == 0L) {
            if (registration.getCreationDate() == null) {
                registration.setCreationDate(now);
            }
            parameters.addValue("creationDate", registration.getCreationDate());
            KeyHolder keyHolder = new GeneratedKeyHolder();
            jdbcTemplate.update("INSERT INTO REGISTRATION (MODEL_ID, CREATION_DATE, LAST_UPDATE_DATE, LAST_UPDATE_IDENTITY, DATA, HISTORY) "
                + "VALUES (:modelId, :creationDate, :lastUpdateDate, :lastUpdateIdentity, :data, :history)", parameters, keyHolder, new String[] {"ID_REGISTRATION"});
            registration.setId(keyHolder.getKey().longValue());
        } else {
            parameters.addValue("id", registration.getId());
            String sql = "UPDATE REGISTRATION SET MODEL_ID = :modelId, LAST_UPDATE_DATE = :lastUpdateDate, LAST_UPDATE_IDENTITY = :lastUpdateIdentity, "
                + "DATA = :data, HISTORY = :history WHERE ID_REGISTRATION = :id";
            int count = jdbcTemplate.update(sql, parameters);
            if (count != 1) {
                throw new JdbcUpdateAffectedIncorrectNumberOfRowsException(sql, 1, count);
            }
        }
    }

    public void delete(Long id) {
        jdbcTemplate.update("DELETE FROM REGISTRATION WHERE ID_REGISTRATION = :id", new MapSqlParameterSource("id", id));
    }

    public void deleteByModelId(Long modelId) {
        jdbcTemplate.update("DELETE FROM REGISTRATION WHERE MODEL_ID = :modelId", new MapSqlParameterSource("modelId", modelId));
    }

    private String writeData(Registration registration) {
        try {
            return mapper.writeValueAsString(registration.getDataByAction() != null ? registration.getDataByAction() : new LinkedHashMap<>());
        } catch (JsonProcessingException e) {
            throw new DataSourceException("The data of the registration cannot be written", e);
        }
    }

    private String writeHistory(Registration registration) {
        ArrayNode history = mapper.createArrayNode();
        if (registration.getActionHistory() != null) {
            for (Pair<String, ActionHistory> entry : registration.getActionHistory()) {
                ObjectNode node = history.addObject();
                node.put("action", entry.getKey());
                node.set("history", mapper.valueToTree(entry.getValue()));
            }
        }
        return history.toString();
    }

    private static StoredRegistration readRow(ResultSet rs, int rowNum) throws SQLException {
        StoredRegistration row = new StoredRegistration();
        row.id = rs.getLong("ID_REGISTRATION");
        row.modelId = rs.getObject("MODEL_ID") != null ? rs.getLong("MODEL_ID") : null;
        row.creationDate = toDate(rs.getTimestamp("CREATION_DATE"));
        row.lastUpdateDate = toDate(rs.getTimestamp("LAST_UPDATE_DATE"));
        row.lastUpdateIdentity = rs.getString("LAST_UPDATE_IDENTITY");
        row.data = rs.getString("DATA");
        row.history = rs.getString("HISTORY");
        return row;
    }

    private static Date toDate(Timestamp timestamp) {
        return timestamp != null ? new Date(timestamp.getTime()) : null;
    }

    private List<Registration> toRegistrations(List<StoredRegistration> rows) {
        // the data types of each model's actions, looked up once per model
        Map<Long, Map<String, Class<?>>> dataTypesByModel = new HashMap<>();
        List<Registration> registrations = new ArrayList<>();
        for (StoredRegistration row : rows) {
            Map<String, Class<?>> dataTypes = dataTypesByModel.get(row.modelId);
            if (dataTypes == null) {
                dataTypes = getDataTypes(row.id, row.modelId);
                dataTypesByModel.put(row.modelId, dataTypes);
            }
            registrations.add(toRegistration(row, dataTypes));
        }
        return registrations;
    }

    /**
     * The data type of each action of the model's descriptor, in the descriptor's order.
     */
    private Map<String, Class<?>> getDataTypes(Long registrationId, Long modelId) {
        try {
            Model model = modelService.get(modelId);
            ModelDescriptor descriptor = ModelDescriptorUtils.getModelDescriptor(model.getModelDescriptorId());
            if (descriptor == null) {
                throw new RegistrationModelNotFoundException(String.format("The descriptor %s of the model %d is unknown", model.getModelDescriptorId(), modelId));
            }
            Map<String, Class<?>> dataTypes = new LinkedHashMap<>();
            for (Map.Entry<String, Action> entry : descriptor.getActions().entrySet()) {
                dataTypes.put(entry.getKey(), RegistrationUtils.getActionDataType(entry.getValue(), RegistrationData.class));
            }
            return dataTypes;
        } catch (RegistrationModelNotFoundException e) {
            throw new DataSourceException(String.format("The model %d of the registration %d cannot be read", modelId, registrationId), e);
        }
    }

    private Registration toRegistration(StoredRegistration row, Map<String, Class<?>> dataTypes) {
        Registration registration = new Registration();
        registration.setId(row.id);
        registration.setModelId(row.modelId);
        registration.setCreationDate(row.creationDate);
        registration.setLastUpdateDate(row.lastUpdateDate);
        registration.setLastUpdateIdentity(row.lastUpdateIdentity);
        try {
            JsonNode data = row.data != null ? mapper.readTree(row.data) : mapper.createObjectNode();
            Map<String, RegistrationData> dataByAction = new LinkedHashMap<>();
            for (Map.Entry<String, Class<?>> entry : dataTypes.entrySet()) {
                JsonNode actionData = data.get(entry.getKey());
                if (actionData != null && !actionData.isNull()) {
                    dataByAction.put(entry.getKey(), (RegistrationData) mapper.treeToValue(actionData, entry.getValue()));
                }
            }
            registration.setDataByAction(dataByAction);
            List<Pair<String, ActionHistory>> history = new ArrayList<>();
            if (row.history != null) {
                for (JsonNode node : mapper.readTree(row.history)) {
                    history.add(new ImmutablePair<>(node.path("action").asText(), mapper.treeToValue(node.get("history"), ActionHistory.class)));
                }
            }
            registration.setActionHistory(history);
        } catch (JsonProcessingException e) {
            throw new DataSourceException(String.format("The data of the registration %d cannot be read", row.id), e);
        }
        return registration;
    }

    /**
     * One row of REGISTRATION as read, before its JSON is typed.
     */
    private static class StoredRegistration {
        private Long id;
        private Long modelId;
        private Date creationDate;
        private Date lastUpdateDate;
        private String lastUpdateIdentity;
        private String data;
        private String history;
    }
}
