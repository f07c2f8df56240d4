/* Stand-in for the CMS (host): the free page content class (object code "pagelibre"). */
package com.drarinor.objetspartages.om;

public class PageLibre extends AbstractFicheUniv {
}
