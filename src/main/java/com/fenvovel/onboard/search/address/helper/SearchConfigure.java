/*
 * Holds a set of field names marked as ignored; the add methods return whether the set grew, so
 * adding a duplicate name returns false.
 */
package com.fenvovel.onboard.search.address.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SearchConfigure {
	private Set<String> ignorefields = new HashSet<String>();
	public boolean isIgnore(String fieldName){
		return ignorefields.contains(fieldName);
	}
	public boolean addIgnoreField(String fieldName){
		return ignorefields.add(fieldName);
	}
	public boolean addIgnoreFields(Collection<String> fields){
		return ignorefields.addAll(fields);
	}
}
