/* Stand-in for the CMS (host): builds the permissions of the modules. */
package com.calrafen.core.autorisation.util;

import com.calrafen.extension.module.IModule;
import com.drarinor.objetspartages.om.PermissionBean;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** The permission "action" on the permission code of that module (no module: a module id of null). */
    public static PermissionBean getPermissionBean(IModule module, String code, String action) {
        return new PermissionBean(module != null ? module.getId() : null, code, action);
    }
}
