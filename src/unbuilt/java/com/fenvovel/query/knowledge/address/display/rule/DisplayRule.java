/*
 * Base for display rules: applyRule runs the subclass hook doApplyRule to edit the display
 * elements, then copies changed admin names back into updatedAddress through the region cache.
 * setShouldUpdateStdAddress can turn that copy off. Subclasses must supply equals and hashCode, so
 * rules compare as values.
 */
package com.fenvovel.query.knowledge.address.display.rule;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class DisplayRule
{
	public int ordinal = 0;
	/**
	 * Defaults to true. When false, updatedAddress is left as doApplyRule leaves it.
	 */
	protected boolean shouldUpdateStdAddress = true;
	
	public void applyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages,DisplayFormatterTemplate.TemplateType type, StdAddress updatedAddress,  RegionStdCache cache) throws Exception{
		doApplyRule(element, stdAddress, richAddress, preferredLanguages, type, updatedAddress);
		
		// The sync runs after the hook so it sees the hook's edits, and a null updatedAddress
		// skips it.
		if(shouldUpdateStdAddress && null != updatedAddress){
			updateStdAddress(updatedAddress, element, cache);
		}
		
	}
	protected abstract void doApplyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages, DisplayFormatterTemplate.TemplateType type, StdAddress updatedAddress) throws Exception;
	
	private static void updateStdAddress(StdAddress address, DisplayElements element, RegionStdCache cache){
		if(shouldUpdate(address.getState(), element.getState())){
			address.setState(cache.getStdSate(element.getState()));
		}
		if(shouldUpdate(address.getCounty(), element.getCounty())){
			address.setCounty(cache.getStdAdmin(element.getCounty()));
		}
		if(shouldUpdate(address.getCity(), element.getCity())){
			address.setCity(cache.getStdAdmin(element.getCity()));
		}
		if(shouldUpdate(address.getLocality(), element.getLocality())){
			address.setLocality(cache.getStdAdmin(element.getLocality()));
		}
	}
	
	/**
	 * True when the display suggests a non-empty name and the address either has none or has one
	 * whose original name differs ignoring case. For example, original 'Paris' against suggestion
	 * 'PARIS' gives false, so the standardized value is kept.
	 */
	private static boolean shouldUpdate(NormalizeName name, String adminSuggestion){
		return (name != null && StringUtils.isNotEmpty(adminSuggestion) && !StringUtils.equalsIgnoreCase(name.getOriginalName(), adminSuggestion))
				||(name == null && StringUtils.isNotEmpty(adminSuggestion));
	}
	@Override
	public abstract boolean equals(final Object o);
	@Override
	public abstract int hashCode();
	
	public void setShouldUpdateStdAddress(boolean shouldUpdateStdAddress) {
		this.shouldUpdateStdAddress = shouldUpdateStdAddress;
	}
}
