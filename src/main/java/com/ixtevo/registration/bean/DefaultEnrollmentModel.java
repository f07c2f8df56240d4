/*
 * Enrollment model bean that extends Model with a name, the label of the content it is attached
 * to, a model key and the JSP paths used to render it. Only the three fields marked with DaoView
 * take part in that JSON view. The paths, fragment and extension id stay at their in-memory
 * values.
 */
package com.ixtevo.registration.bean;

import com.fasterxml.jackson.annotation.JsonView;
import com.drarinor.utils.json.Views;

public class DefaultEnrollmentModel extends Model {

    @JsonView(Views.DaoView.class)
    private String name;

    @JsonView(Views.DaoView.class)
    private String objectLabel;

    @JsonView(Views.DaoView.class)
    private String modelKey;

    protected String pathBo;

    /**
     * Front-office input page used unless another path is set.
     */
    protected String pathFo = "/WEB-INF/jsp/enrollment/fo/default_enrollment_input.jsp";

    protected String specificFragment;

    /**
     * Defaults to "enrollment" for every new model.
     */
    private String extensionId = "enrollment";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectLabel() {
        return objectLabel;
    }

    public void setObjectLabel(String objectLabel) {
        this.objectLabel = objectLabel;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getPathBo() {
        return pathBo;
    }

    public void setPathBo(String pathBo) {
        this.pathBo = pathBo;
    }

    public String getPathFo() {
        return pathFo;
    }

    public void setPathFo(String pathFo) {
        this.pathFo = pathFo;
    }

    public String getSpecificFragment() {
        return specificFragment;
    }

    public void setSpecificFragment(String specificFragment) {
        this.specificFragment = specificFragment;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }
}
