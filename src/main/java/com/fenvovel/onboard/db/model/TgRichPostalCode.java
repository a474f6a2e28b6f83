package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * A rich (full) postal code of a street. type tells the kind: "rich" or "rich_lat".
 */
public class TgRichPostalCode {

	@SerializedName("postalcode")
	private String postalCode;

	private String type;

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
