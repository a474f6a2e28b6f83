/*
 * A normalized name with an optional prefix, offering copying, case-insensitive comparison and a
 * dash-joined display form.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;

public class UnitName extends NormalizeName 
{
	private String prefixName = "";

	private UnitName() 
	{
	}

	public UnitName(String body, String originalName, String prefixName) 
	{
		super(body, originalName);
		this.prefixName = prefixName;
	}

	public UnitName(UnitName unitName) 
	{
		super(unitName);
		this.prefixName = unitName.prefixName;
	}

	public String getPrefixName()
	{
		return prefixName;
	}

	protected void setPrefixName(String prefixName)
	{
		this.prefixName = prefixName;
	}

	/**
	 * Compares the prefix and the body, ignoring case; the original name plays no part.
	 */
	public boolean equal(UnitName unitName) 
	{
		return this.prefixName.equalsIgnoreCase(unitName.prefixName)
				&& this.getBody().equalsIgnoreCase(unitName.getBody());
	}

	public String toString() 
	{
		// Example: prefix "B" and body "12" give "B-12"; an empty prefix gives just "12".
		return prefixName + (prefixName.isEmpty() ? "" : "-") + getBody();
	}

	/**
	 * Builds the copy through the private no-argument constructor and setters, so it carries the
	 * same body, original name and prefix.
	 */
	public Object clone()
	{
		UnitName unitName = new UnitName();
		unitName.setBody(getBody());
		unitName.setOriginalName(getOriginalName());
		unitName.setPrefixName(getPrefixName());
		return unitName;
	}
}
