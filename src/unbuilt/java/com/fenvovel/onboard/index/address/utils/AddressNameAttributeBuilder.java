/*
 * Turns several name descriptors (name types, name forms, geo levels and short codes) into Tag
 * values appended to one AddressNameAttribute, whose accumulated int value() exposes. Inputs with
 * no mapping leave the attribute unchanged.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute.Tag;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName.Form;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoLevel;

public class AddressNameAttributeBuilder
{
	private AddressNameAttribute value = new AddressNameAttribute();
	
	/**
	 * Returns the type AddressNameAttribute, not this builder, so a chain that starts here
	 * continues on the attribute.
	 */
	public AddressNameAttribute append(Tag tag)
	{
		return value.append(tag);
	}
	
	public AddressNameAttributeBuilder append(TGDBNameType type)
	{
		if(type==TGDBNameType.AN)
			value.append(Tag.AN);
		else if(type==TGDBNameType.ON)
			value.append(Tag.ON);
		else if(type==TGDBNameType.RN)
			value.append(Tag.RN);
		return this;
	}

	public AddressNameAttributeBuilder append(Form type)
	{
		if(type==Form.ABBR)
			value.append(Tag.ABBR);
		
		if(type==Form.SYNO)
			value.append(Tag.SYNO);
		return this;

	}
	
	public AddressNameAttributeBuilder append(TnGeoLevel type)
	{
		// Only POSTAL_AREA maps, to the same tag as the "PA" string code.
		if(type==TnGeoLevel.POSTAL_AREA)
			value.append(Tag.PA);
		return this;
	}
	
	public AddressNameAttributeBuilder append(String str)
	{
		// Matching ignores case, and a null string throws.
		if(str.equalsIgnoreCase("KD"))
			value.append(Tag.KD);
		
		if(str.equalsIgnoreCase("KA"))
			value.append(Tag.KA);
		
		if(str.equalsIgnoreCase("9"))
			value.append(Tag.VK_9);
		
		if(str.equalsIgnoreCase("PA"))
			value.append(Tag.PA);
		return this;
	}
	
	public int value()
	{
		return value.value();
	}
}
