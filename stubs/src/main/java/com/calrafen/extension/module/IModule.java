/* Stand-in for the CMS (host): a module of an extension, the owner of its permissions. */
package com.calrafen.extension.module;

public interface IModule {

    /** The module's id, the one its permissions name (the extension's id for its components). */
    String getId();
}
