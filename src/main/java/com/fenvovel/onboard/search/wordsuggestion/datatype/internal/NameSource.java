/*
 * Lists the sources a name can come from, with a boolean check for six of the eight constants;
 * UNKNOWN and PERSONALIZATION have none.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

public enum NameSource {
	UNKNOWN, DICTIONARY, ONEBOX, PERSONALIZATION, KNOWLEDGE, AUTOSUGGESTION, GEOCODING, PLACE;

	public boolean isDictionary() {
		return equals(DICTIONARY);
	}

	public boolean isOnebox() {
		return equals(ONEBOX);
	}

	public boolean isKnowledge() {
		return equals(KNOWLEDGE);
	}

	public boolean isAutosuggestion() {
		return equals(AUTOSUGGESTION);
	}

	public boolean isGeocoding() {
		return equals(GEOCODING);
	}

	public boolean isPlace() {
		return equals(PLACE);
	}
}
