/*
 * Holds a postal code as a normalized body with an optional sub-part and an optional prefix string
 * that starts as null. The display form joins the body and sub-part with a dash, and comparison
 * looks only at the original name.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;

public class PostalCode extends NormalizeName {
	private String subName = "";
	private String prefixString = null;

	private PostalCode() {
	}

	public PostalCode(String body, String originalName, String subName) {
		super(body, originalName);
		this.subName = subName;
	}

	public PostalCode(String body, String originalName, String subName, String prefixString) {
		super(body, originalName);
		this.subName = subName;
		this.prefixString = prefixString;
	}

	public PostalCode(PostalCode postalCode) {
		super(postalCode);
		this.subName = postalCode.subName;
		this.prefixString = postalCode.prefixString;
	}

	/**
	 * Resets the sub-part but leaves prefixString unchanged.
	 */
	public void clean() {
		super.clean();
		this.subName = "";
	}

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public String getPrefixString()
	{
		return prefixString;
	}

	public void setPrefixString(String prefixString)
	{
		this.prefixString = prefixString;
	}

	/**
	 * Takes a PostalCode, so it overloads equals rather than overriding it; only the original
	 * names are compared, ignoring case.
	 */
	public boolean equals(PostalCode postalCode) {
		return getOriginalName().equalsIgnoreCase(postalCode.getOriginalName());
	}

	public String toString() {
		// Example: body "12345" and sub "6789" give "12345-6789"; an empty sub gives "12345".
		return (getBody() + (subName.isEmpty() ? "" : "-") + subName).trim();
	}

	/**
	 * Copies the body, original name and sub-part; prefixString stays null in the copy.
	 */
	public Object clone() {
		PostalCode postcode = new PostalCode();
		postcode.setBody(getBody());
		postcode.setOriginalName(getOriginalName());
		postcode.setSubName(getSubName());
		return postcode;
	}

}
