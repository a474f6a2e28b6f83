/*
 * Marks whether a model record was added, deleted or modified; TgModel holds one of these values.
 */
package com.fenvovel.onboard.db.model;

public enum UpdateStatus{
	added("added"), deleted("deleted"), modified("modified");
	
	private String desc;
	private UpdateStatus(String desc){
		this.desc = desc;
	}
	
	/**
	 * Matches the constant name or the description, ignoring case; a null or unknown string
	 * returns null, since equalsIgnoreCase(null) is false.
	 */
	public static UpdateStatus parse(String desc){
		for(UpdateStatus updateStatus : UpdateStatus.values()){
			if(updateStatus.name().equalsIgnoreCase(desc) || updateStatus.desc.equalsIgnoreCase(desc)){
				return updateStatus;
			}
		}
		return null;
	}
	
	/**
	 * Returns the description, which here is the same lower-case text as the constant name.
	 */
	@Override
	public String toString(){
		return this.desc;
	}
}
