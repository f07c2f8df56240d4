/** Stand-in for the registration framework: one registration (a filled form) of a model. */
package com.ixtevo.registration.bean;

import com.ixtevo.registration.action.history.ActionHistory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A registration: the data of each action of its model and the history of the executed actions.
 */
public class Registration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long modelId;

    private Date creationDate;

    private Date lastUpdateDate;

    private String lastUpdateIdentity;

    private Map<String, RegistrationData> dataByAction = new LinkedHashMap<>();

    private List<Pair<String, ActionHistory>> actionHistory = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getLastUpdateIdentity() {
        return lastUpdateIdentity;
    }

    public void setLastUpdateIdentity(String lastUpdateIdentity) {
        this.lastUpdateIdentity = lastUpdateIdentity;
    }

    public Map<String, RegistrationData> getDataByAction() {
        return dataByAction;
    }

    public void setDataByAction(Map<String, RegistrationData> dataByAction) {
        this.dataByAction = dataByAction;
    }

    public List<Pair<String, ActionHistory>> getActionHistory() {
        return actionHistory;
    }

    public void setActionHistory(List<Pair<String, ActionHistory>> actionHistory) {
        this.actionHistory = actionHistory;
    }
}
