/* Stand-in for the CMS (host): finds the module beans of the extensions. */
package com.calrafen.extension.module;

import com.calrafen.extension.module.composant.ComposantAdministration;
import com.jsbsoft.jtf.core.ApplicationContextManager;

import org.apache.commons.lang3.StringUtils;

public final class ModuleHelper {

    private ModuleHelper() {
    }

    /**
     * The module bean beanId of the extension extId (its context), null when absent. A component
     * declared without an id belongs to the extension it was found in and takes its id.
     */
    public static IModule getModule(String extId, String beanId) {
        IModule module = ApplicationContextManager.getBean(extId, beanId, IModule.class);
        if (module instanceof ComposantAdministration && StringUtils.isBlank(module.getId())) {
            ((ComposantAdministration) module).setId(extId);
        }
        return module;
    }
}
