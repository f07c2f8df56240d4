/* Stand-in for the CMS (host): one exported bean of a content plugin, with its class and its module's id. */
package com.calrafen.extension.module.bean;

public class PluginFicheBeanExport<T> {

    private T bean;

    private String classeObjet;

    private String idModule;

    public T getBean() {
        return bean;
    }

    public void setBean(T bean) {
        this.bean = bean;
    }

    public String getClasseObjet() {
        return classeObjet;
    }

    public void setClasseObjet(String classeObjet) {
        this.classeObjet = classeObjet;
    }

    public String getIdModule() {
        return idModule;
    }

    public void setIdModule(String idModule) {
        this.idModule = idModule;
    }
}
