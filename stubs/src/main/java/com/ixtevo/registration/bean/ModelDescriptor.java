/** Stand-in for the registration framework: the descriptor of a kind of model (a Spring bean: id and ordered actions). */
package com.ixtevo.registration.bean;

import com.ixtevo.registration.action.Action;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a kind of model: its id and its actions by id, in the order they run.
 */
@SuppressWarnings("rawtypes")
public class ModelDescriptor {

    private String id;

    private Map<String, Action> actions = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Action> getActions() {
        return actions;
    }

    /**
     * Keeps the order of the given map (a Spring {@code <map>} is ordered).
     */
    public void setActions(Map<String, Action> actions) {
        this.actions = actions != null ? new LinkedHashMap<>(actions) : new LinkedHashMap<>();
    }
}
