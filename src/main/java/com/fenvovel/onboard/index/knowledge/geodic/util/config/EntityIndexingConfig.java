package com.fenvovel.onboard.index.knowledge.geodic.util.config;

/**
 * How one entity type is indexed in a job: its type (a tag name such as "brand"), its scope
 * ("local" or "global") and, for local scope, the geohash length of its cells. Gson fills it from
 * the "entities" array of a job in search/geo_dic.json.
 */
public class EntityIndexingConfig {

	private String type;

	private String scope;

	private int geohash;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public int getGeohash() {
		return geohash;
	}

	public void setGeohash(int geohash) {
		this.geohash = geohash;
	}
}
