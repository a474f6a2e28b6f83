/*
 * Gives uniform field access over either a CSV record or a map of values. A non-null record always
 * takes precedence, and the map is consulted only when the record is null. With neither present,
 * every lookup returns null or false.
 */
package com.fenvovel.onboard.index.places.poi;

import java.util.Map;

import org.apache.commons.csv.CSVRecord;

public class PoiDataSource{
	
	private CSVRecord record;
	private Map<String, Object> map;
	
	public PoiDataSource(CSVRecord record, Map<String, Object> map){
		this.record = record;
		this.map = map;
	}
	
	public String get(String item){
		if (record != null) {
			return this.record.get(item);
		} else if (map != null) {
			return getFieldValue(map, item);
		}
		return null;
	}
	
	public boolean isMapped(String item){
		if (record != null) {
			return this.record.isMapped(item);
		} else if (map != null) {
			return containsField(map, item);
		}
		return false;
	}
	
	public boolean isSet(String item){
		if (record != null) {
			return this.record.isSet(item);
		} else if (map != null) {
			return containsFieldValue(map, item);
		}
		return false;
	}
		
	/**
	 * Tries the lowercased name first, then the uppercased one, so a mixed-case key such as
	 * PoiName is never found. Non-string values are converted with String.valueOf.
	 */
	public String getFieldValue(Map<String, Object> map, String fieldName) {
	    	Object obj = map.get(fieldName.toLowerCase());
	    	if(obj == null)
	    		obj = map.get(fieldName.toUpperCase());
		return obj == null ? null : String.valueOf(obj); 
    }

	/**
	 * The key only has to exist here, even with a null value; containsFieldValue additionally
	 * requires a non-null value.
	 */
	public boolean containsField(Map<String, Object> map, String fieldName){
		if(map.containsKey(fieldName.toLowerCase()))
	    		return true;
	    	if(map.containsKey(fieldName.toUpperCase()))
    			return true;
		return false;
	}

	public boolean containsFieldValue(Map<String, Object> map, String fieldName) {
		if(map.containsKey(fieldName.toLowerCase()) && map.get(fieldName.toLowerCase()) != null){
	    		return true;
	    	}
		if(map.containsKey(fieldName.toUpperCase()) && map.get(fieldName.toUpperCase()) != null){
    			return true;
    		}
		return false;
	}

}
