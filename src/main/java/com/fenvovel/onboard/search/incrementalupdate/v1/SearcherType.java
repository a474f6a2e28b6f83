/*
 * The two index kinds an incremental update can target.
 */
package com.fenvovel.onboard.search.incrementalupdate.v1;

public enum SearcherType {
	POI, ADDRESS;
}
