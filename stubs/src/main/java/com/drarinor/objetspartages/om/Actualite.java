/* Stand-in for the CMS (host): the news content class (object code "actualite"). */
package com.drarinor.objetspartages.om;

public class Actualite extends AbstractFicheUniv {
}
