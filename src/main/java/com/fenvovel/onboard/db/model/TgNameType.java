package com.fenvovel.onboard.db.model;

/**
 * @Description :Name type description
 */
public enum TgNameType {
	/**
	 * Gson reads these by constant name, not by desc. desc has no getter.
	 */
	ON("Offical"),	/* the name is an official name */
	RN("Reference"),	/* the name is a reference number */
	AN("Alternative");	/* the name is an official/agreed alternative name */

	private String desc;
	
	private TgNameType(String desc){
		this.desc = desc;
	}
	
}
