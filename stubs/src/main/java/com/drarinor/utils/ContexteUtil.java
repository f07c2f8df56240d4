/*
 * Stand-in for the CMS (host): access to the context of the current request. The start names the
 * request's user with setUser(code); the users come from the classpath file /host/users.properties
 * (its format is described at its top).
 */
package com.drarinor.utils;

import com.calrafen.core.config.PropertyHelper;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.PermissionBean;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ContexteUtil {

    private static final String USERS_RESOURCE = "/host/users.properties";

    private static final ContexteUniv ANONYMOUS = new ContexteUniv(null, null, null, null, null);

    private static volatile ContexteUniv current = ANONYMOUS;

    private ContexteUtil() {
    }

    /** The context of the current request; the anonymous visitor's until setUser names a user. */
    public static ContexteUniv getContexteUniv() {
        return current;
    }

    /**
     * Makes the user of that code the one behind the current request. A null or blank code makes
     * the request anonymous; an unknown code is refused.
     */
    public static void setUser(String code) {
        if (StringUtils.isBlank(code)) {
            current = ANONYMOUS;
            return;
        }
        Properties users = PropertyHelper.load(USERS_RESOURCE);
        String prefix = "user." + code + ".";
        if (users.stringPropertyNames().stream().noneMatch(key -> key.startsWith(prefix))) {
            throw new IllegalArgumentException(String.format("Utilisateur inconnu : %s", code));
        }
        Set<PermissionBean> permissions = new LinkedHashSet<>();
        for (String permission : StringUtils.split(users.getProperty(prefix + "permissions", ""), ',')) {
            if (StringUtils.isNotBlank(permission)) {
                permissions.add(PermissionBean.valueOf(permission.trim()));
            }
        }
        Set<String> editableObjects = new LinkedHashSet<>();
        for (String codeObjet : StringUtils.split(users.getProperty(prefix + "edit", ""), ',')) {
            if (StringUtils.isNotBlank(codeObjet)) {
                editableObjects.add(codeObjet.trim());
            }
        }
        boolean webmaster = Boolean.parseBoolean(users.getProperty(prefix + "webmaster", "false").trim());
        AutorisationBean autorisation = new AutorisationBean(permissions, webmaster, editableObjects);
        current = new ContexteUniv(code, users.getProperty(prefix + "first_name"), users.getProperty(prefix + "last_name"),
            users.getProperty(prefix + "email"), autorisation);
    }
}
