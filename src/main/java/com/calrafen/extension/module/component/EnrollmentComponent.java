/*
 * Decides whether the enrollment module's administration component is shown to a user. getModule
 * looks the module up by the "enrollment" key and this bean id, getManagementPermission builds the
 * permission from that module with codes "enro" and "G", and isVisible checks the user's
 * authorization against that permission.
 */
package com.calrafen.extension.module.component;

import com.calrafen.core.autorisation.util.PermissionUtil;
import com.calrafen.extension.module.IModule;
import com.calrafen.extension.module.ModuleHelper;
import com.calrafen.extension.module.composant.ComposantAdministration;
import com.drarinor.objetspartages.om.AutorisationBean;
import com.drarinor.objetspartages.om.PermissionBean;

public class EnrollmentComponent extends ComposantAdministration {
    public static final String ID_BEAN = "enrollmentComponent";
    public static final String CODE_PERMISSION = "enro";
    public static final String MANAGEMENT_CODE = "G";

    /**
     * retourne le module enrollment.
     *
     * @return le module
     */
    public static IModule getModule() {
        return ModuleHelper.getModule("enrollment", ID_BEAN);
    }

    /**
     * @return le droit d'administrateur du module
     */
    public static PermissionBean getManagementPermission() {
        return PermissionUtil.getPermissionBean(getModule(), CODE_PERMISSION, MANAGEMENT_CODE);
    }

    @Override
    public boolean isVisible(final AutorisationBean autorisationBean) {
        // A null authorization gives false instead of failing, so anonymous contexts simply hide
        // the component.
        return autorisationBean != null && autorisationBean.possedePermission(getManagementPermission());
    }
}
