/*
 * Stand-in for the CMS (host): a plugin's own buttons on the content edit screen. The CMS hands
 * the button's request to traiterAction where the plugin isActive for the content's class.
 */
package com.calrafen.extension.module.plugin.objetspartages;

import com.drarinor.objetspartages.bean.MetatagBean;
import com.drarinor.objetspartages.om.FicheUniv;

import java.util.Map;

public abstract class DefaultPluginSaisieFiche {

    /** True when the plugin serves that content class (full name). */
    public abstract boolean isActive(String classe);

    /** Handles the button named by ACTION in data. */
    public abstract void traiterAction(Map<String, Object> data, FicheUniv ficheUniv, MetatagBean meta) throws Exception;
}
