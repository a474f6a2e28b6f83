/*
 * Extends the shared suggestion context with two values that callers set and read: a modified
 * admin string and a flag saying whether the admin contains a country.
 */
package com.fenvovel.onboard.search.autosuggest.multibox.datatypes;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;

/**
 * the multibox-specific SuggestionContext
 */
public class MultiboxSuggestionContext extends SuggestionContext {

    private String multiboxModifiedAdminString;
    
    /**
     * Stays false until setAdminContainsCountry is called, while the admin string starts as null.
     */
    private boolean adminContainsCountry = false;        
    
    public String getMultiboxModifiedAdminString() {
		return multiboxModifiedAdminString;
	}

	public void setMultiboxModifiedAdminString(String multiboxModifiedAdminString) {
		this.multiboxModifiedAdminString = multiboxModifiedAdminString;
	}
	
    public boolean doesAdminContainCountry() {		
		return adminContainsCountry;
	}

	public void setAdminContainsCountry(boolean adminContainsCountry) {
		this.adminContainsCountry = adminContainsCountry;
	}
	
	
}
