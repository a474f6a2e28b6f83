/*
 * Represents a door number as a normalized body with sub, prefix, suffix and conjunction parts,
 * plus an optional match result. The shorter constructors delegate to the full one, filling
 * missing parts with empty strings and the match with null. Equality and display use only the
 * prefix, body and suffix; the sub and conjunction names are stored but not compared.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.query.knowledge.address.doornumber.MatchedDoorNumber;

public class Door extends NormalizeName {
	private String subName = "";
	private String prefixName = "";
	private String suffixName = "";
	private String conjunctionName = "";
	/**
	 * May be null; only the full constructor and the setter assign it.
	 */
	private MatchedDoorNumber matchedDoorNumber;

	private Door() {
	}

	public Door(String body, String originalName, String subName, String prefixName,
			String suffixName, String conjunctionName, MatchedDoorNumber matchedDoorNumber) {
		super(body, originalName);		
		this.subName = subName;
		this.prefixName = prefixName;
		this.suffixName = suffixName;
		this.conjunctionName = conjunctionName;
		this.matchedDoorNumber = matchedDoorNumber;
	}

	public Door(String body, String originalName, String subName, String prefixName,
			String suffixName, String conjunctionName) {
		this(body, originalName, subName, prefixName, suffixName, conjunctionName, null);
	}

	/**
	 * Copies the four string parts; the matched door number stays null in the new object.
	 */
	public Door(Door door) {
		super(door);
		this.subName = door.subName;
		this.prefixName = door.prefixName;
		this.suffixName = door.suffixName;
		this.conjunctionName = door.conjunctionName;
	}

    public Door(String body, String originalName, String prefixName, String suffixName)
    {
        this(body, originalName, "", prefixName, suffixName, "", null);
    }

	public String getPrefixName() {
		return prefixName;
	}

	protected void setPrefixName(String prefixName) {
		this.prefixName = prefixName;
	}

	public String getSuffixName() {
		return suffixName;
	}

	protected void setSuffixName(String suffixName) {
		this.suffixName = suffixName;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Door))
			return false;

		Door door = (Door) obj;

		// The sub name, conjunction, original name and matched door number do not affect the
		// result.
		return (this.prefixName.equalsIgnoreCase(door.prefixName)
				&& this.suffixName.equalsIgnoreCase(door.suffixName) && this
				.getBody().equalsIgnoreCase(door.getBody()));
	}

	public String toString() {
		// Example: empty prefix, body "12" and suffix "A" give "12-A"; prefix "B" with an empty
		// suffix gives "B-12".
		return (prefixName + (prefixName.isEmpty() ? "" : "-") + getBody() + (suffixName
				.isEmpty() ? "" : "-") + suffixName).trim();
	}

	/**
	 * Copies every string part through setters; the matched door number is not carried over.
	 */
	public Object clone() {
		Door door = new Door();
		door.setBody(getBody());
		door.setOriginalName(getOriginalName());
		door.setPrefixName(getPrefixName());
		door.setSuffixName(getSuffixName());
		door.setConjunctionName(getConjunctionName());
		door.setSubName(getSubName());
		return door;
	}

	public String getConjunctionName() {
		return conjunctionName;
	}

	public void setConjunctionName(String conjunctionName) {
		this.conjunctionName = conjunctionName;
	}

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

    public MatchedDoorNumber getMatchedDoorNumber() {
        return matchedDoorNumber;
    }

    public void setMatchedDoorNumber(MatchedDoorNumber matchedDoorNumber) {
        this.matchedDoorNumber = matchedDoorNumber;
    }
}
