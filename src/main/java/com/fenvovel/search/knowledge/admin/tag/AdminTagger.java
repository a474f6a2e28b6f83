/*
 * Entry points that turn a city, locality or county name into a tagged, ranked result.
 */
package com.fenvovel.search.knowledge.admin.tag;

public interface AdminTagger {

	AdminTagResult tagAdminCity(String str);

	AdminTagResult tagAdminLocality(String str);
	
	AdminTagResult tagAdminCounty(String str);

}
