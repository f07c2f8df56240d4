/* Stand-in for the CMS (host): finds the module beans of the extensions. */
package com.calrafen.extension.module;

import com.jsbsoft.jtf.core.ApplicationContextManager;

public final class ModuleHelper {

    private ModuleHelper() {
    }

    /**
     * The module bean beanId of the extension extId (its context), null when absent.
     */
    public static IModule getModule(String extId, String beanId) {
        return ApplicationContextManager.getBean(extId, beanId, IModule.class);
    }
}
