/*
 * Base for rules that set one display field from rich address data. doApplyRule takes the country
 * from the rich address, then from the standard address, then from the display elements' country
 * text, and calls the four-argument hook only when skip allows it. The field given at construction
 * names both the display element written and the standard address part checked in skip.
 */
package com.fenvovel.query.knowledge.address.display.rule;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.query.knowledge.address.DisplayElements;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.display.DisplayElementsHelper;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class RichAddressRelatedRule extends DisplayRule
{
	protected String field;
	public RichAddressRelatedRule(String field){
		this.field = field;
	}
	public void doApplyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages, DisplayFormatterTemplate.TemplateType type,StdAddress updatedAddress) throws Exception
	{
		// An empty RichAddress takes the place of null, so the country lookup and the subclass
		// hook get an object to read.
		if (richAddress == null) {
			richAddress = new RichAddress();
		}
		
		ACCountry country = richAddress.getCountry();
		if(country == null){
			country = (stdAddress == null? null : stdAddress.getCountry());
		}

		if (country == null) {
			country = StringUtils.isBlank(element.getCountry()) ? null : KnowledgeUtil.getInstance().parseACCountry(element.getCountry());
		}

		if (skip(stdAddress, country, element)) {
			return;
		}
		
		doApplyRule(element, stdAddress, richAddress, preferredLanguages);

	}
	
	/**
	 * Skips when no country is known or when any exception is thrown during the check. Otherwise
	 * it skips only for a non-US country whose city candidate policy is Best, when the standard
	 * address already has this field and the display already shows a non-blank value for it.
	 */
	private boolean skip(StdAddress stdAddress, ACCountry country, DisplayElements element) {
		try {
			return (country == null)
					|| (country != ACCountry.US
							&& GeocodingConfigHelper.cityCandidatePolicyByCountry(country.getIso2Name()) == GeocodingConfigHelper.CityCandidatePolicy.Best
						   && isContain(stdAddress, field)
				            && StringUtils.isNotBlank(DisplayElementsHelper.getValue(element, field)));
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Maps the field name, ignoring case, to the matching StdAddress part and reports whether that
	 * part is set. A null address or an unlisted name such as 'neighbourhood' gives false.
	 */
	private boolean isContain(StdAddress stdAddress, String field){
		if(stdAddress == null) return false;
		
		if("country".equalsIgnoreCase(field)){
			return stdAddress.getCountry() != null;
		}else if("state".equalsIgnoreCase(field)){
			return stdAddress.getState() != null;
		}else if("county".equalsIgnoreCase(field)){
			return stdAddress.getCounty() != null;
		}else if("city".equalsIgnoreCase(field)){
			return stdAddress.getCity() != null;
		}else if("locality".equalsIgnoreCase(field)){
			return stdAddress.getLocality() != null;
		}else if("postalcode".equalsIgnoreCase(field)){
			return stdAddress.getPostalcode() != null;
		}else if("street".equalsIgnoreCase(field)){
			return stdAddress.getStreet() != null;
		}else if("xstreet".equalsIgnoreCase(field)){
			return stdAddress.getXstreet() != null;
		}
		
		return false;
	}
	
	protected abstract void doApplyRule(DisplayElements element, StdAddress stdAddress, RichAddress richAddress,
			List<String> preferredLanguages)throws Exception;

}
