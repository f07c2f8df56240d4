/** Stand-in for the registration framework: finds a model descriptor among the Spring beans. */
package com.ixtevo.registration.utils;

import com.jsbsoft.jtf.core.ApplicationContextManager;
import com.ixtevo.registration.bean.ModelDescriptor;

public final class ModelDescriptorUtils {

    private ModelDescriptorUtils() {
    }

    /**
     * The ModelDescriptor bean of that id in the registered contexts, null when none has it.
     */
    public static ModelDescriptor getModelDescriptor(String id) {
        if (id == null) {
            return null;
        }
        for (ModelDescriptor descriptor : ApplicationContextManager.getAllBeansOfType(ModelDescriptor.class).values()) {
            if (id.equals(descriptor.getId())) {
                return descriptor;
            }
        }
        return null;
    }
}
