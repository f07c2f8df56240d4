/* Stand-in for the CMS (host): the beans of a site export, by export key, in the order added. */
package com.calrafen.extension.module.bean;

import java.util.LinkedHashMap;

public class BeanExportMap<T> extends LinkedHashMap<String, T> {

    private static final long serialVersionUID = 1L;
}
