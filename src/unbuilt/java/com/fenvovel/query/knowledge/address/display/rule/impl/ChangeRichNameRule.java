/*
 * Replaces one display field with the first rich-address value found under a fixed key, trying the
 * preferred languages in order.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.RichAddressRelatedRule;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ChangeRichNameRule extends RichAddressRelatedRule
{
	private String richNameKey;

	public ChangeRichNameRule(String field, String richNameKey)
	{
		super(field);
		this.richNameKey = richNameKey;
	}
	
	@Override
	public void doApplyRule(DisplayElements element, StdAddress stdAddress,
			RichAddress richAddress, List<String> preferredLanguages) throws Exception
	{
		// The first language that yields at least one value wins and ends the loop. If none does,
		// the field keeps its current value, and an empty language list changes nothing.
		for(String language : preferredLanguages){
			String[] richValues = RichAddressHelper.getValue(richNameKey, richAddress, language);
			if(null != richValues && 0 < richValues.length){
				DisplayElementsHelper.setValue(element, field, richValues[0]);
				break;
			}
		}
		
	}
	
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;

		if (!(o instanceof ChangeRichNameRule))
			return false;

		final ChangeRichNameRule other = (ChangeRichNameRule) o;

		// Rules with the same key and field are equal whatever their ordinal or sync flag. The
		// instanceof test also lets subclasses compare equal.
		return new EqualsBuilder().append(richNameKey, other.richNameKey).append(field, other.field).isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 37).append(richNameKey).append(field).toHashCode();
	}

}
