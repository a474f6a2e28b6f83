package com.fenvovel.onboard.db.model;

/**
 * @Description :name form
 */
public enum TgNameForm {
	FULL("b"),	/* the name is a full name */
	ABBR("a"),	/* the name is an abbreviation */
	SYNO("s"),	/* the name is a synonymous name */
	EXON("e"),	/* the name is an exonym */
	ADEX("f"),	/* the name is an Administrative Exonym - no nametype */
	/* (administrative/postal/reference name), but */
	/* is an exonym */
	UNKNOWN("u");	

	String value;
	private TgNameForm(String value) {
		this.value = value;
	}
	
	/**
	 * Matches the constant name or its one-letter code, ignoring case: "b" or "full" give FULL.
	 * Null or unknown input returns null.
	 */
	public static TgNameForm getTgNameForm(String value) {
		for(TgNameForm nameForm : values()) {
			if(nameForm.name().equalsIgnoreCase(value) || nameForm.value.equalsIgnoreCase(value)) {
				return nameForm;
			}
		}
		return null;
	}
	
}
