/*
 * Stand-in for the CMS (host): one site export run of a module: the module, and the processors that
 * every exported bean goes through in order (a processor returning null drops the bean).
 */
package com.calrafen.extension.module.dto;

import com.calrafen.extension.module.IModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class ServiceBeanExportDto {

    private final IModule module;

    private final List<UnaryOperator<Object>> processors = new ArrayList<>();

    public ServiceBeanExportDto(IModule module) {
        this.module = module;
    }

    public IModule getModule() {
        return module;
    }

    public List<UnaryOperator<Object>> getProcessors() {
        return processors;
    }
}
