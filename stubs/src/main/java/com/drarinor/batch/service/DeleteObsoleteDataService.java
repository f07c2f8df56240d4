/* Stand-in for the CMS (host): a purge job that the batch runs (execute of every bean of this type). */
package com.drarinor.batch.service;

public interface DeleteObsoleteDataService {

    void execute();
}
