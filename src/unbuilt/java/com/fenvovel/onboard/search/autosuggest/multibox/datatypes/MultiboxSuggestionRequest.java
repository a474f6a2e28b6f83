/*
 * Holds the split parts of one multibox query (admin, street, cross street, door, place) with an
 * intent and the focused tag, and maps them to a MultiboxTypeEnum. Callers fill the parts, the
 * intent and the tag through the setters, then call setMultiboxType and read the result through
 * getMultiboxEnumType. The type is computed only in setMultiboxType, so a setter called afterwards
 * leaves it unchanged until the next call. Parts start as empty strings, so an unset part counts
 * as absent.
 */
package com.fenvovel.onboard.search.autosuggest.multibox.datatypes;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;

import org.apache.commons.lang.StringUtils;

/**
 * the multibox-specific SuggestionRequest
 */
public class MultiboxSuggestionRequest extends SuggestionRequest {	    
    
    // admin part of the user input
    private String admin = "";
    // street part of the user input
    private String street = "";
    // cross street part of the user input
    private String xstreet = "";
    // house number part of the user input
    private String door = "";
    // place part of the user input
    private String place = "";
    
     
    public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	/**
	 * Sets multiboxEnumType from which parts are non-empty, the intent and the focused tag. Any
	 * combination not listed, and any intent other than intersection, street or place, yields
	 * null. A null ftag or intent fails every comparison and so also gives null.
	 */
	public void setMultiboxType() {
        
    	// isNotEmpty treats null and "" as absent, but a string of spaces counts as present.
    	boolean isAdminPresent=false;
    	if(StringUtils.isNotEmpty(admin))
    		isAdminPresent=true;
    	boolean isStreetPresent=false;
    	if(StringUtils.isNotEmpty(street))
    		isStreetPresent=true;
    	boolean isXStreetPresent=false;
    	if(StringUtils.isNotEmpty(xstreet))
    		isXStreetPresent=true;
    	boolean isDoorPresent=false;
    	if(StringUtils.isNotEmpty(door))
    		isDoorPresent=true;
    	boolean isPlacePresent=false;
    	if(StringUtils.isNotEmpty(place))
    		isPlacePresent=true;    
    	
    	// For intersections only admin, street and cross street matter, and door and place are
    	// ignored. Example: admin "", street "main", xstreet "oak" and ftag XSTREET give
    	// NOADMIN_PREFIXXSTREET, while the same parts with ftag STREET match no case and give
    	// null.
    	if(intent == Intent.INTERSECTION){
    		if(!isAdminPresent && isStreetPresent && !isXStreetPresent && ftag == Tag.STREET){
    			multiboxEnumType = MultiboxTypeEnum.NOADMIN_PREFIXSTREET;
    		}else if(!isAdminPresent && isStreetPresent && isXStreetPresent && ftag == Tag.XSTREET){
    			multiboxEnumType = MultiboxTypeEnum.NOADMIN_PREFIXXSTREET;
    		}else if(!isAdminPresent && isStreetPresent && isXStreetPresent && ftag == Tag.ADMIN){
    			multiboxEnumType = MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET;
    		}else if(isAdminPresent && isStreetPresent && !isXStreetPresent && ftag == Tag.ADMIN){//admin prefix
    			multiboxEnumType = MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET;
    		}else if(isAdminPresent && isStreetPresent && !isXStreetPresent && ftag == Tag.STREET){//street prefix
    			multiboxEnumType = MultiboxTypeEnum.ADMINPRESENT_STREETPREFIX;
    		}else if(isAdminPresent && isStreetPresent && isXStreetPresent && ftag == Tag.XSTREET){//xstreet prefix
    			multiboxEnumType = MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET;
    		}else if(isAdminPresent && isStreetPresent && isXStreetPresent && ftag == Tag.ADMIN){//admin prefix
    			multiboxEnumType = MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET;
    		}else{
    			multiboxEnumType = null;
    		}   		
    	}else if(intent == Intent.STREET){
    		// For streets the cross street and place are ignored. With a door, the cases give
    		// MULTIBOX_DOOR whenever ftag is ADMIN, STREET or DOOR and that part is non-empty.
    		// Without a door, they give MULTIBOX_STREET only when street is non-empty and ftag is
    		// STREET, or ftag is ADMIN with admin non-empty. Example: street "main", door "" and
    		// ftag ADMIN with an empty admin give null.
    		if(isAdminPresent && isStreetPresent && !isDoorPresent && ftag == Tag.STREET){
    			// admin + street
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_STREET;
    		}else if(!isAdminPresent && isStreetPresent && !isDoorPresent && ftag == Tag.STREET){
    			// street
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_STREET;
    		}else if(isAdminPresent && isStreetPresent && !isDoorPresent && ftag == Tag.ADMIN){
    			// admin + street
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_STREET;
    		}else if(isAdminPresent && isStreetPresent && isDoorPresent && ftag == Tag.DOOR){
    			// admin + street + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(isAdminPresent && !isStreetPresent && isDoorPresent && ftag == Tag.DOOR){
    			// admin + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(isAdminPresent && isStreetPresent && isDoorPresent && ftag == Tag.STREET){
    			// admin + street + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(!isAdminPresent && !isStreetPresent && isDoorPresent && ftag == Tag.DOOR){
    			// door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(!isAdminPresent && isStreetPresent && isDoorPresent && ftag == Tag.STREET){
    			// street + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(isAdminPresent && isStreetPresent && isDoorPresent && ftag == Tag.ADMIN){
    			// admin + street + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(isAdminPresent && !isStreetPresent && isDoorPresent && ftag == Tag.ADMIN){
    			// admin + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else if(!isAdminPresent && isStreetPresent && isDoorPresent && ftag == Tag.DOOR){
    			// street + door
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
    		}else{
    			multiboxEnumType = null;
    		}
    	}else if(intent == Intent.PLACE){//poi
    		// Only a non-empty place is required; admin presence and the focused tag do not change
    		// the result.
    		if(!isAdminPresent && isPlacePresent){
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_PLACE;
    		}else if(isAdminPresent && isPlacePresent){
    			multiboxEnumType = MultiboxTypeEnum.MULTIBOX_PLACE;
    		}else{
    			multiboxEnumType = null;
    		}
    	}else{
    		multiboxEnumType = null;
    	}    	
    }
    
    // multibox specific enum type for later use
    private MultiboxTypeEnum multiboxEnumType;
    public static enum MultiboxTypeEnum{
    	MULTIBOX_CITY,
		NOADMIN_PREFIXSTREET, //prefix + street
		NOADMIN_PREFIXXSTREET, //exact + prefix x street
		NOADMIN_EXACTSTREET_EXACTXSTREET,//exact street + exact x street
		PREFIXADMIN_EXACTSTREET,//prefix admin + exact street
		ADMINPRESENT_STREETPREFIX,//exact admin + prefix street
		ADMINPRESENT_PREFIXXSTREET,//exact admin + exact street + prefix x street
		PREFIXADMIN_EXACTSTREET_EXACTXSTREET,//prefix admin + exact street + exact x street
		MULTIBOX_STREET,//multibox street
		MULTIBOX_DOOR,//multibox door
		MULTIBOX_PLACE
    }
    /**
     * Null until setMultiboxType has run, and after any call that matched no case.
     */
    public MultiboxTypeEnum getMultiboxEnumType(){
    	return this.multiboxEnumType;
    }
    
     
    public String getAdmin() {
        return this.admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getStreet() {
        return this.street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getXStreet() {
        return this.xstreet;
    }

    public void setXStreet(String xstreet) {
        this.xstreet = xstreet;
    }

    public String getDoor() {
        return this.door;
    }

    public void setDoor(String door) {
        this.door = door;
    }
    
    private Tag ftag;
    
    public Tag getFtag() {
        return ftag;
    }

    /**
     * Upper-cases the name before Tag.valueOf, so "street" maps to Tag.STREET. A null argument
     * throws NullPointerException, and a name with no matching constant throws
     * IllegalArgumentException.
     */
    public void setFtag(String ftagStr) {    	
    	this.ftag = Tag.valueOf(ftagStr.toUpperCase());
    }
    
    private Intent intent;
    public Intent getIntent() {
        return this.intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
