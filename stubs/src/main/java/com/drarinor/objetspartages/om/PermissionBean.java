/*
 * Stand-in for the CMS (host): one permission, an action code on a permission code of a module.
 * Written "<module id>/<permission code>/<action>" (e.g. enrollment/enro/G) in /host/users.properties.
 */
package com.drarinor.objetspartages.om;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PermissionBean {

    private final String idModule;

    private final String code;

    private final String action;

    public PermissionBean(String idModule, String code, String action) {
        this.idModule = idModule;
        this.code = code;
        this.action = action;
    }

    /** Reads a permission written "<module id>/<permission code>/<action>". */
    public static PermissionBean valueOf(String value) {
        String[] parts = StringUtils.splitPreserveAllTokens(value, '/');
        if (parts == null || parts.length != 3 || StringUtils.isAnyBlank(parts)) {
            throw new IllegalArgumentException(String.format("Permission mal formée : \"%s\" (attendu module/code/action)", value));
        }
        return new PermissionBean(parts[0].trim(), parts[1].trim(), parts[2].trim());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermissionBean)) {
            return false;
        }
        PermissionBean permission = (PermissionBean) other;
        return Objects.equals(idModule, permission.idModule) && Objects.equals(code, permission.code) && Objects.equals(action, permission.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idModule, code, action);
    }

    @Override
    public String toString() {
        return String.format("%s/%s/%s", idModule, code, action);
    }
}
