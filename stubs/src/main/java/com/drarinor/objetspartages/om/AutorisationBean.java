/*
 * Stand-in for the CMS (host): the rights of a signed-in user. The webmaster holds every permission
 * and may edit every content; other users hold their listed permissions and may edit the contents
 * whose object code they are given ("*": all of them).
 */
package com.drarinor.objetspartages.om;

import com.drarinor.utils.FicheUnivHelper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AutorisationBean {

    public static final String ALL_OBJECTS = "*";

    private final Set<PermissionBean> permissions;

    private final boolean webMaster;

    private final Set<String> editableObjects;

    public AutorisationBean(Set<PermissionBean> permissions, boolean webMaster, Set<String> editableObjects) {
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.webMaster = webMaster;
        this.editableObjects = Collections.unmodifiableSet(new LinkedHashSet<>(editableObjects));
    }

    public boolean possedePermission(PermissionBean permission) {
        return webMaster || (permission != null && permissions.contains(permission));
    }

    public boolean isWebMaster() {
        return webMaster;
    }

    public boolean estAutoriseAModifierLaFiche(FicheUniv fiche) {
        if (webMaster) {
            return true;
        }
        if (fiche == null) {
            return false;
        }
        return editableObjects.contains(ALL_OBJECTS) || editableObjects.contains(FicheUnivHelper.getCodeObjet(fiche.getClass().getName()));
    }
}
