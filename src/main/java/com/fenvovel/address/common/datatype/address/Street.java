/*
 * Holds a street name split into body, prefix and suffix directions, prefix and suffix street
 * types, an ordinal type and a route-number flag. It also keeps the original body and type strings
 * and lists of candidate types and directions. Constructors take the types either as single
 * strings or as lists; the list form uses each list's first entry as the single type. equals
 * layers case-insensitive checks with StreetMultiRoot list comparisons. The toString and generate
 * methods build display strings, and the compare methods build space-normalized keys.
 */
package com.fenvovel.address.common.datatype.address;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.StreetMultiRoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class Street extends NormalizeName
{

	private String prefixDirection = "";
	private String prefixStreetType = "";
	private String suffixStreetType = "";
	private String suffixDirection = "";
	private String ordinalType = "";
	private String origBody = "";
	private String origSuffixType = "";
	private String origPrefixType = "";

	/**
	 * Start as empty lists, so the constructors that take single strings leave the lists empty
	 * rather than null.
	 */
	private List<String> prefixStreetTypeList = new ArrayList<String>();
	private List<String> suffixStreetTypeList = new ArrayList<String>();
	private List<String> prefixDirectionList = new ArrayList<String>();
	private List<String> suffixDirectionList = new ArrayList<String>();
	private List<String> originalSuffixTypeList = new ArrayList<String>();
	private List<String> originalPrefixTypeList = new ArrayList<String>();

	/**
	 * Set by constructors, by copies and by setRouteNumberFlag; only clean resets it to false.
	 */
	private boolean bRouteNumber = false;

	public boolean isRouteNumber()
	{
		return bRouteNumber;
	}

	protected void setRouteNumberFlag()
	{
		bRouteNumber = true;
	}

	public String getPrefixDirection()
	{
		return prefixDirection;
	}

	protected void setPrefixDirection(String prefixDirection)
	{
		this.prefixDirection = prefixDirection;
	}

	public String getPrefixStreetType()
	{
		return prefixStreetType;
	}
	
	public void setPrefixStreetType(String prefixStreetType)
	{
		this.prefixStreetType = prefixStreetType;
	}

	public String getSuffixStreetType()
	{
		return suffixStreetType;
	}

	public void setSuffixStreetType(String suffixStreetType)
	{
		this.suffixStreetType = suffixStreetType;
	}
	
	public String getOrigPrefixStreetType()
	{
		return origPrefixType;
	}

	public void setOrigPrefixStreetType(String origPrefixType)
	{
		this.origPrefixType = origPrefixType;
	}
	
	public String getOrigSuffixStreetType()
	{
		return origSuffixType;
	}

	public void setOrigSuffixStreetType(String origSuffixType)
	{
		this.origSuffixType = origSuffixType;
	}

	public String getSuffixDirection()
	{
		return suffixDirection;
	}

	protected void setSuffixDirection(String suffixDirection)
	{
		this.suffixDirection = suffixDirection;
	}

	public List<String> getPrefixStreetTypeList()
	{
		return prefixStreetTypeList;
	}

	public List<String> getSuffixStreetTypeList()
	{
		return suffixStreetTypeList;
	}

	public List<String> getPrefixDirectionList()
	{
		return prefixDirectionList;
	}

	public void setPrefixDirectionList(List<String> prefixDirectionList)
	{
		this.prefixDirectionList = prefixDirectionList;
	}

	public List<String> getSuffixDirectionList()
	{
		return suffixDirectionList;
	}

	public void setSuffixDirectionList(List<String> suffixDirectionList)
	{
		this.suffixDirectionList = suffixDirectionList;
	}

	public List<String> getOriginalSuffixTypeList()
	{
		return originalSuffixTypeList;
	}

	public void setOriginalSuffixTypeList(List<String> originalSuffixTypeList)
	{
		this.originalSuffixTypeList = originalSuffixTypeList;
	}

	public List<String> getOriginalPrefixTypeList()
	{
		return originalPrefixTypeList;
	}

	public void setOriginalPrefixTypeList(List<String> originalPrefixTypeList)
	{
		this.originalPrefixTypeList = originalPrefixTypeList;
	}

	private Street()
	{
	}

	/**
	 * Stores the lists as passed rather than copying them. Each type list's first entry becomes
	 * the single prefix or suffix type; a null or empty list leaves that type as "". The direction
	 * and original-type lists keep their empty defaults.
	 */
	public Street(String body, String origName, String prefixDirection, List<String> prefixStreetTypes, String suffixDirectionStrings,
				  List<String> suffixStreetTypes, String sOrdinalType, boolean bRouteNumber, String origbody, String prefixtype, String suffixtype)
	{
		super(body, origName);
		this.prefixDirection = prefixDirection;
		this.prefixStreetTypeList = prefixStreetTypes;
		this.suffixStreetTypeList = suffixStreetTypes;
		this.suffixDirection = suffixDirectionStrings;
		this.ordinalType = sOrdinalType;
		this.bRouteNumber = bRouteNumber;
		this.origBody = origbody;
		this.origSuffixType = suffixtype;
		this.origPrefixType = prefixtype;

		if(CollectionUtils.isNotEmpty(prefixStreetTypes)){
			this.prefixStreetType = prefixStreetTypes.get(0);
		}
		if(CollectionUtils.isNotEmpty(suffixStreetTypes)){
			this.suffixStreetType = suffixStreetTypes.get(0);
		}

	}

	/**
	 * Leaves origBody, the original types and every list at their empty defaults, so equals
	 * compares empty type lists for streets built this way.
	 */
	public Street(String body, String origName, String sPrefixDirection, String sPrefixStreetType, String sSuffixDirectionStrings,
				  String sSuffixStreetType, String sOrdinalType, boolean bRouteNumber)
	{
		super(body, origName);
		this.prefixDirection = sPrefixDirection;
		this.prefixStreetType = sPrefixStreetType;
		this.suffixStreetType = sSuffixStreetType;
		this.suffixDirection = sSuffixDirectionStrings;
		this.ordinalType = sOrdinalType;
		this.bRouteNumber = bRouteNumber;
	}

	public Street(String body, String origName, String sPrefixDirection, String sPrefixStreetType, String sSuffixDirectionStrings,
			String sSuffixStreetType, String sOrdinalType, boolean bRouteNumber, String origbody, String prefixtype, String suffixtype)
	{
		super(body, origName);
		this.prefixDirection = sPrefixDirection;
		this.prefixStreetType = sPrefixStreetType;
		this.suffixStreetType = sSuffixStreetType;
		this.suffixDirection = sSuffixDirectionStrings;
		this.ordinalType = sOrdinalType;
		this.bRouteNumber = bRouteNumber;
		this.origBody = origbody;
		this.origSuffixType = suffixtype;
		this.origPrefixType = prefixtype;
	}

	/**
	 * Copies the base fields, then calls copyStreetParts. The list fields end up shared with the
	 * source, so changing a list through one street also changes it for the other.
	 */
	public Street(Street street)
	{
		super(street);
		copyStreetParts(street);
	}

	/**
	 * Copies the fields Street adds to NormalizeName; the copy constructor and clone share it.
	 */
	private void copyStreetParts(Street street)
	{
		this.prefixDirection = street.prefixDirection;
		this.prefixStreetType = street.prefixStreetType;
		this.suffixStreetType = street.suffixStreetType;
		this.suffixDirection = street.suffixDirection;
		this.ordinalType = street.ordinalType;
		this.bRouteNumber = street.bRouteNumber;
		this.origBody = street.origBody;
		this.origSuffixType = street.origSuffixType;
		this.origPrefixType = street.origPrefixType;
		this.prefixStreetTypeList = street.prefixStreetTypeList;
		this.suffixStreetTypeList = street.suffixStreetTypeList;
		this.prefixDirectionList = street.prefixDirectionList;
		this.suffixDirectionList = street.suffixDirectionList;
		this.originalSuffixTypeList = street.originalSuffixTypeList;
		this.originalPrefixTypeList = street.originalPrefixTypeList;
	}

	@Override
	public void clean()
	{
		super.clean();
		prefixDirection = "";
		prefixStreetType = "";
		suffixStreetType = "";
		suffixDirection = "";
		ordinalType = "";
		bRouteNumber = false;
	}

	@Override
	public boolean equals(Object obj)
	{

		if (!(obj instanceof Street))
		{
			return false;
		}

		Street other = (Street) obj;

		if(this.getOriginalName().equalsIgnoreCase(other.getOriginalName())) {
			return true;
		}

		if(this.isRouteNumber() != other.isRouteNumber()){
			return false;
		}

		if(!this.getBody().equalsIgnoreCase(other.getBody())){
			return false;
		}

		if(!this.getOrdinalType().equals(other.getOrdinalType())){
			return false;
		}

		// for direction:
		// with two directions or none, prefix and suffix must match position by position;
		// with a single direction, it must match the other's single direction wherever it stands

		if (!getPrefixDirection().isEmpty() && !getSuffixDirection().isEmpty()
				|| getPrefixDirection().isEmpty() && getSuffixDirection().isEmpty()) {
			if (!getPrefixDirection().equalsIgnoreCase(other.getPrefixDirection())
					|| !getSuffixDirection().equalsIgnoreCase(other.getSuffixDirection())) {
				return false;
			}
		} else {
			// Example: this street has prefix "N" and no suffix, and the other has suffix "N" and
			// no prefix. dir1 and dir2 are both "N", so the check passes. A street with both or
			// neither direction fails against one with a single direction.
			String dir1 = getPrefixDirection();
			if (dir1.isEmpty()) {
				dir1 = getSuffixDirection();
			}

			if (other.getPrefixDirection().isEmpty() && other.getSuffixDirection().isEmpty()) {
				return false;
			} else if (!other.getPrefixDirection().isEmpty() && !other.getSuffixDirection().isEmpty()) {
				return false;
            } else {
				String dir2 = other.getPrefixDirection();
				if (dir2.isEmpty()) {
					dir2 = other.getSuffixDirection();
				}
				if (!dir1.equalsIgnoreCase(dir2)) {
					return false;
				}
			}
		}


		// for suffix; an original "ln" may stand for either "line" or "lane"
		List<String> listType = Arrays.asList("line","lane");
		// When the suffix type lists differ, the streets can still pass: either original suffix
		// type must be "ln", and both lists must compare equal to the line/lane pair.
		if (!(StreetMultiRoot.getInstance().equalIgnoreCase(this.getSuffixStreetTypeList(), other.getSuffixStreetTypeList(),false))) {
			if ((this.getOrigSuffixStreetType().equalsIgnoreCase("ln")) || (other.getOrigSuffixStreetType().equalsIgnoreCase("ln"))) {
				if (!((StreetMultiRoot.getInstance().equalIgnoreCase(this.getSuffixStreetTypeList(), listType,false)) && (StreetMultiRoot.getInstance().equalIgnoreCase(other.getSuffixStreetTypeList(), listType,false)))) {
					return false;
				}
			}else{
				return false;
			}


		}

		// For two route numbers the prefix type lists are not compared in full. Both lists only
		// need to agree on whether they start with "old", and the result is returned here.
		if(bRouteNumber && other.bRouteNumber) {
			List<String> routeNumber = Arrays.asList("old");
			if (StreetMultiRoot.getInstance().startWith(getPrefixStreetTypeList(), routeNumber,false)
					!= StreetMultiRoot.getInstance().startWith(other.getPrefixStreetTypeList(), routeNumber,false)) {
				return false;
			}
			return true;
		}

		// for prefix
		if (!(StreetMultiRoot.getInstance().equalIgnoreCase(this.getPrefixStreetTypeList(), other.getPrefixStreetTypeList(),false))) {
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		// Uses takeRawBody instead of getBody. Example: prefix direction "N", raw body "Main" and
		// suffix type "St", with the rest empty, give "N Main St". The space always added after
		// the body is trimmed when nothing follows it.
		return (this.prefixDirection + (prefixDirection.isEmpty()? "" : " ")
				+ this.prefixStreetType + (prefixStreetType.isEmpty()? "" : " ") + this.takeRawBody() + " " + ordinalType + (ordinalType.isEmpty()? "" : " ")
				+ this.suffixStreetType + (suffixStreetType.isEmpty()? "" : " ") + this.suffixDirection).trim();
	}
	
	/**
	 * With keepSpace false the same parts are joined with no separators, so the example above
	 * becomes "NMainSt".
	 */
	public String generateFullName(boolean keepSpace)
	{
		return (this.prefixDirection + (StringUtils.isEmpty(prefixDirection)? "" : (keepSpace? " " : "")) 
				+ this.prefixStreetType + (StringUtils.isEmpty(prefixStreetType)? "" : (keepSpace? " " : "")) + this.takeRawBody() + (keepSpace? " " : "") + this.ordinalType + (StringUtils.isEmpty(ordinalType)? "" : (keepSpace? " " : ""))
				+ this.suffixStreetType + (StringUtils.isEmpty(suffixStreetType)? "" : (keepSpace? " " : "")) + this.suffixDirection).trim();
	}

	/**
	 * Same layout as generateFullName, but origBody stands in place of the raw body; origBody is
	 * "" for streets built without it.
	 */
	public String generateFullNameWithOriginalBody(boolean keepSpace)
	{
		return (this.prefixDirection + (StringUtils.isEmpty(prefixDirection)? "" : (keepSpace? " " : "")) 
				+ this.prefixStreetType + (StringUtils.isEmpty(prefixStreetType)? "" : (keepSpace? " " : ""))+ this.origBody + (keepSpace? " " : "") + this.ordinalType + (StringUtils.isEmpty(ordinalType)? "" : (keepSpace? " " : "")) 
				+ this.suffixStreetType + (StringUtils.isEmpty(suffixStreetType)? "" : (keepSpace? " " : "")) + this.suffixDirection).trim();
	}

	public String generateFullName(){
		return generateFullName(true);
	}

	/**
	 * Leaves out both directions; otherwise joins the parts as generateFullName does.
	 */
	public String generateFullNameWithoutDirection(boolean keepSpace)
	{
		return (this.prefixStreetType + (StringUtils.isEmpty(prefixStreetType)? "" : (keepSpace? " " : "")) + this.takeRawBody() + (keepSpace? " " : "") + this.ordinalType + (StringUtils.isEmpty(ordinalType)? "" : (keepSpace? " " : ""))
				+ this.suffixStreetType + (StringUtils.isEmpty(suffixStreetType)? "" : (keepSpace? " " : ""))).trim();
	}

	public String generateFullNameWithoutDirection(){
		return generateFullNameWithoutDirection(true);
	}

	/*
	 * Order: prefix direction, suffix direction, body, prefix type, suffix type, ordinal type;
	 * runs of spaces are collapsed.
	 */
	public String toCompareString() {
		// Example: with only body "Main" and suffix type "St" set, the string is "  Main  St "
		// before cleanup and "Main St" after.
		return (this.prefixDirection + " " + this.suffixDirection + " " + this.getBody() + " " + this.prefixStreetType + " " + this.suffixStreetType + " " + this.ordinalType)
				.replaceAll("\\s{2,}", " ").trim();
	}

	/**
	 * Same key without the two street types, so streets that differ only in type give equal
	 * strings.
	 */
	public String toCompareStringIgnoreType() {
		return (this.prefixDirection + " " + this.suffixDirection + " " + this.getBody() + " " + this.ordinalType)
				.replaceAll("\\s{2,}", " ").trim();
	}

	@Override
	public Object clone() {
		// Builds through the private constructor, sets the base body and original name, then
		// reuses copyStreetParts. The clone therefore shares its lists with this street, as the
		// copy constructor's result does.
		Street street = new Street();
		street.setBody(this.getBody());
		street.setOriginalName(this.getOriginalName());
		street.copyStreetParts(this);

		return street;
	}

	public String getOrdinalType() {
		return ordinalType;
	}

	public void setOrdinalType(String ordinalType) {
		this.ordinalType = ordinalType;
	}
	
	public String getOrigBody() {
		return origBody;
	}

	public void setOrigBody(String origbody) {
		this.origBody = origbody;
	}
}
