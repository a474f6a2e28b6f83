/*
 * Sets one display field to the first non-blank name found by trying each preferred tag in order,
 * and within a tag each preferred language in order. For abbreviation and synonym tags on state or
 * county, it first asks the abbreviation utilities. It then falls back to rich-address values
 * under a key built from the field and tag name, with a retry that passes no language. For
 * abbreviation and synonym tags, the shortest candidate is preferred.
 */
package com.fenvovel.query.knowledge.address.display.rule.impl;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute.Tag;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.county.CountyAbbreviationUtil;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.RichAddressRelatedRule;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationUtil;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PreferedDisplayNameRule extends RichAddressRelatedRule
{

	/**
	 * Array order sets priority: an earlier tag with a non-blank name in any language beats a
	 * later tag in the first language.
	 */
	private Tag[] preferredNameTags;

	@Override
	public boolean equals(final Object o)
	{
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final PreferedDisplayNameRule other = (PreferedDisplayNameRule) o;
		// EqualsBuilder compares the tag arrays element by element, so rules built from separate
		// arrays holding the same tags are equal.
		return new EqualsBuilder().append(preferredNameTags, other.preferredNameTags).append(field, other.field)
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 37).append(preferredNameTags).append(field).toHashCode();
	}

	public PreferedDisplayNameRule(String field, Tag[] preferredNameTags)
	{
		super(field);
		this.preferredNameTags = preferredNameTags;
	}

	@Override
	public void doApplyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages) throws Exception
	{

		for (int i = 0; i < preferredNameTags.length; ++i) {
			Tag tag = preferredNameTags[i];

			for (String language : preferredLanguages) {
				String value = getPreferredName(element, richAddress, tag, language);
				if (StringUtils.isNotBlank(value)) {
					DisplayElementsHelper.setValue(element, field, value);
					return;
				}
			}

		}
		 
	}

	private String getPreferredName(DisplayElements element, RichAddress richAddress, Tag tag, String language)
	{
		
		if (Tag.ABBR == tag || Tag.SYNO == tag) {
			String abbr = null;
			// The country here comes from the display elements' country text, not from the country
			// the base class resolved.
			ACCountry country = KnowledgeUtil.getInstance().parseACCountry(element.getCountry());
			if ("state".equalsIgnoreCase(field)) {
				if (StringUtils.isNotEmpty(element.getState())) {
					List<String> abbrs = StateAbbreviationUtil.getStateAbbreviationNames(country, element.getState(),
							language);
					if (CollectionUtils.isNotEmpty(abbrs)) {
						abbr = abbrs.get(0);
					}
				}
			} else if ("county".equalsIgnoreCase(field)) {
				if (StringUtils.isNotEmpty(element.getCounty())) {
					List<String> abbrs = CountyAbbreviationUtil.getCountyAbbreviationNames(country, element.getCounty(),
							language);
					if (CollectionUtils.isNotEmpty(abbrs)) {
						abbr = abbrs.get(0);
					}
				}
			}
			
			if (StringUtils.isNotEmpty(abbr)) {
				return abbr;
			}
		}

		String[] value = null;
		// For example, field 'state' with tag ABBR gives the key 'state_ABBR'.
		String key = field + "_" + tag.name();
		try
		{
			value = RichAddressHelper.getValue(key, richAddress, language);
			// When the language-specific lookup finds nothing, the same key is read once more with
			// no language. A blank language skips this retry.
			if(ArrayUtils.isEmpty(value) && StringUtils.isNotBlank(language)){
				value = RichAddressHelper.getValue(key, richAddress, null);
			}
		} catch (IllegalArgumentException e)
		{
		
			// A reflection failure is printed and leaves no values, so this method returns null
			// and the caller moves on to the next language.
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			
			e.printStackTrace();
		}

		if (ArrayUtils.isEmpty(value)) {
			return null;
		}
		if (ArrayUtils.isNotEmpty(value)) {
			String v = value[0];

			// abbreviations and synonyms prefer the shortest name
			if (Tag.ABBR == tag || Tag.SYNO == tag) {
				// Ties keep the earlier value. With ['Calif.', 'CA', 'Ca'] the result is 'CA'.
				for (int i = 1; i < value.length; ++i) {
					String iv = value[i];
					if (iv.length() < v.length()) {
						v = iv;
					}
				}
			}

			return v;
		}
		return null;

	}

}
