/*
 * Stand-in for the CMS (host): an entry of the back-office menu, shown to the users for whom it
 * isVisible. Its id is the module id of its permissions (Spring property "id").
 */
package com.calrafen.extension.module.composant;

import com.calrafen.extension.module.IModule;
import com.drarinor.objetspartages.om.AutorisationBean;

public abstract class ComposantAdministration implements IModule {

    private String id;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public abstract boolean isVisible(AutorisationBean autorisationBean);
}
