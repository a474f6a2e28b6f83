/*
 * Models a street name as a normalized body with optional prefix and suffix directions, prefix and
 * suffix street types, an ordinal type and a route-number flag. equals decides whether two parsed
 * streets name the same road, using a tolerant set of rules. toString, generateFullName and
 * toCompareString render the parts in different orders and spacings. clean and clone reset or copy
 * every part, including the flag.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;

public class Street extends NormalizeName {
	private String prefixDirection = "";
	private String prefixStreetType = "";
	private String suffixStreetType = "";
	private String suffixDirection = "";
	private String ordinalType = "";

	/**
	 * Set only by the full constructor or setRouteNumberFlag; apart from clone's direct copy, only
	 * clean turns it back off.
	 */
	private boolean bRouteNumber = false;

	private Street() {
	}

	public Street(String body, String originalName, String prefixDirection,
			String prefixStreetType, String suffixDirection,
			String suffixStreetType, String ordinalType,
			boolean bRouteNumber) {
		super(body, originalName);

		this.prefixDirection = prefixDirection;
		this.prefixStreetType = prefixStreetType;
		this.suffixStreetType = suffixStreetType;
		this.suffixDirection = suffixDirection;
		this.ordinalType = ordinalType;

		this.bRouteNumber = bRouteNumber;
	}

	public Street(Street street) {
		super(street);

		this.prefixDirection = street.prefixDirection;
		this.prefixStreetType = street.prefixStreetType;
		this.suffixStreetType = street.suffixStreetType;
		this.suffixDirection = street.suffixDirection;
		this.ordinalType = street.ordinalType;
		this.bRouteNumber = street.bRouteNumber;
	}

	public void clean() {
		super.clean();
		this.prefixDirection = "";
		this.prefixStreetType = "";
		this.suffixDirection = "";
		this.suffixStreetType = "";
		this.ordinalType = "";
		this.bRouteNumber = false;
	}

	public boolean isRouteNumber() {
		return this.bRouteNumber;
	}

	protected void setRouteNumberFlag() {
		this.bRouteNumber = true;
	}

	public String getPrefixDirection() {
		return prefixDirection;
	}

	protected void setPrefixDirection(String prefixDirection) {
		this.prefixDirection = prefixDirection;
	}

	public String getPrefixStreetType() {
		return prefixStreetType;
	}

	public void setPrefixStreetType(String prefixStreetType) {
		this.prefixStreetType = prefixStreetType;
	}

	public String getSuffixStreetType() {
		return suffixStreetType;
	}

	public void setSuffixStreetType(String suffixStreetType) {
		this.suffixStreetType = suffixStreetType;
	}

	public String getSuffixDirection() {
		return suffixDirection;
	}

	protected void setSuffixDirection(String suffixDirection) {
		this.suffixDirection = suffixDirection;
	}

	/**
	 * Checks run in order and the first one that decides wins. Two streets with the same original
	 * name, ignoring case, are equal whatever their parts; otherwise the route flag, body, ordinal
	 * type, directions, suffix type and prefix type must all agree.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Street)) {
			return false;
		}
		Street that = (Street) obj;
		if(getOriginalName().equalsIgnoreCase(that.getOriginalName()))
		{
			return true;
		}
		
		if (this.isRouteNumber() != that.isRouteNumber())
		{
			return false;
		}

		if (!getBody().equalsIgnoreCase(that.getBody()))
			return false;
		
		// Unlike the other parts, the ordinal type is compared case-sensitively.
		if (!getOrdinalType().equals(that.getOrdinalType()))
			return false;

		// When this street has both directions, the other street must have the same two.
		if (!getPrefixDirection().isEmpty() && !getSuffixDirection().isEmpty()) {
			if (!getPrefixDirection().equalsIgnoreCase(
					that.getPrefixDirection())
					|| !getSuffixDirection().equalsIgnoreCase(
							that.getSuffixDirection()))
				return false;
		} else {
			 // When this street has no direction, the other street must have none either.
			 if(getPrefixDirection().isEmpty() && getSuffixDirection().isEmpty())
			 {
				 if(!that.getPrefixDirection().isEmpty() || !that.getSuffixDirection().isEmpty())
				 {
					return false; 
				 }
			 }
			 else
			 {
				 // When this street has exactly one direction, its position does not matter.
				 // Example: prefix "N" here and suffix "n" on the other street match, but the
				 // other street fails if it has zero or two directions.
				 String prefixDirection = getPrefixDirection();
				if(prefixDirection.isEmpty())
				{
					prefixDirection = getSuffixDirection();
				}
				
				if (that.getPrefixDirection().isEmpty() && that.getSuffixDirection().isEmpty() 
						|| 
					!that.getPrefixDirection().isEmpty() && !that.getSuffixDirection().isEmpty())
					return false;
				
				String thatPrefixDirection = that.getPrefixDirection();
				if(thatPrefixDirection.isEmpty())
				{
					thatPrefixDirection = that.getSuffixDirection();
				}
				
				if(!prefixDirection.equalsIgnoreCase(thatPrefixDirection))
				{
					return false;
				}
			 }
		}

		if (!getSuffixStreetType().equalsIgnoreCase(
				that.getSuffixStreetType()))
			return false;

		// When both are route numbers, the prefix types only need to agree on whether they start
		// with lowercase "old"; for example, "old" and "" differ.
		if(bRouteNumber && that.bRouteNumber)
		{
			if(this.getPrefixStreetType().startsWith("old") != that.getPrefixStreetType().startsWith("old"))
			{
				return false;
			}
		}
		else
		{
			// In every other case the prefix types must match, ignoring case.
			if (!getPrefixStreetType().equalsIgnoreCase(
					that.getPrefixStreetType()))
				return false;
		}

		return true;
	}
	
	public String toString() {		
		// Example: prefix "N", body "Main" and suffix type "St" give "N Main St". The space after
		// the body is always added, and trim removes it when nothing follows.
		return (prefixDirection + (prefixDirection.isEmpty() ? "" : " ")
				+ prefixStreetType + (prefixStreetType.isEmpty() ? "" : " ")
				+ getBody() + " " + ordinalType
				+ (ordinalType.isEmpty() ? "" : " ") + suffixStreetType
				+ (suffixStreetType.isEmpty() ? "" : " ") + suffixDirection)
				.trim();
	}

	/**
	 * Uses the same order as toString; with spaced false the parts are joined directly, so "N",
	 * "Main" and "St" give "NMainSt".
	 */
	public String generateFullName(boolean spaced) {
		return (prefixDirection + (prefixDirection.isEmpty() ? "" : (spaced ? " " : ""))
				+ prefixStreetType + (prefixStreetType.isEmpty() ? "" : (spaced ? " " : ""))
				+ getBody() + (spaced ? " " : "") + ordinalType
				+ (ordinalType.isEmpty() ? "" : (spaced ? " " : "")) + suffixStreetType
				+ (suffixStreetType.isEmpty() ? "" : (spaced ? " " : "")) + suffixDirection)
				.trim();
	}
	
	public String generateFullName()
	{
		return generateFullName(true);		
	}
	
    public String generateFullNameWithoutDirection(boolean spaced)
    {
        // Leaves out both directions; when spaced, "N Main St" becomes "Main St".
        return (prefixStreetType + (prefixStreetType.isEmpty() ? "" : (spaced ? " " : ""))
                + getBody() + (spaced ? " " : "") + ordinalType
                + (ordinalType.isEmpty() ? "" : (spaced ? " " : "")) + suffixStreetType
                + (suffixStreetType.isEmpty() ? "" : (spaced ? " " : "")))
                .trim();
    }

	public String generateFullNameWithoutDirection()
	{
		return generateFullNameWithoutDirection(true);
	}

	/**
	 * Puts the directions first, then the body, the types and the ordinal; runs of spaces from
	 * empty parts collapse to one. Example: body "Main", suffix type "St" and suffix direction "E"
	 * display as "Main St E" but compare as "E Main St".
	 */
	public String toCompareString() {
		return (prefixDirection + " " + suffixDirection + " "
				+ getBody() + " " + prefixStreetType + " "
				+ suffixStreetType + " " + ordinalType)
				.replaceAll("\\s{2,}", " ").trim();
	}

	/**
	 * Copies the flag field directly because setRouteNumberFlag can only turn it on.
	 */
	public Object clone() {
		Street street = new Street();
		street.setBody(getBody());
		street.setOriginalName(getOriginalName());
		street.setPrefixDirection(getPrefixDirection());
		street.setPrefixStreetType(getPrefixStreetType());
		street.setSuffixDirection(getSuffixDirection());
		street.setSuffixStreetType(getSuffixStreetType());
		street.setOrdinalType(getOrdinalType());
		street.bRouteNumber = this.bRouteNumber;
		return street;
	}

	public String getOrdinalType() {
		return ordinalType;
	}

	public void setOrdinalType(String ordinalType) {
		this.ordinalType = ordinalType;
	}
}
