/*
 * Builds exactly one result per document and takes the address type from the document itself. The
 * protected override pulls values from the request and context and forwards them to the public
 * overload, which can also be called directly with plain values. That overload refines city to top
 * city, fills in display languages when none are given, and sets priority and, in the CN region,
 * the mask value stored in the index.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;

public class NormalAddressBuilder extends AbstractAddressBuilder {
	protected NormalAddressBuilder(){}
	
	
    public void addAddress(Document d, StdAddress stdAddress, Locale locale, List<AddressDataSource> dataSources, String policy, List<GeoCodedAddress> results, List<ACLanguage> displayLanguages) {
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(d, locale);
        AddressType addressType = AddressType.parse(d.get(AddressSchema.STR_INDEXED_TYPE.getField()));
        // A city document whose stored top flag is "Y", in any case, becomes TOP_CITY; other types
        // stay as parsed.
        if (AddressType.CITY == addressType) {
			addressType = "Y".equalsIgnoreCase(d.get(
					AddressSchema.STR_STORED_TOP.getField())) ? AddressType.TOP_CITY
					: addressType;
        }
        // With no display languages given, the list is the locale's language first and then the
        // country's searched languages; a null locale skips the first entry.
        if (CollectionUtils.isEmpty(displayLanguages)) {
            displayLanguages = getAcLanguages(locale, richAddress.getCountry());
        }
        GeoCode point = UnPacker.unpack_geocode(d);
        StdAddress displayAddr = new StdAddress(richAddress, stdAddress, displayLanguages, dataSources, addressType);
        GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(richAddress, displayAddr, point, addressType, policy);
        String priority = d.get(AddressSchema.STR_STORED_PRIORITY.getField());
        if(priority != null){
        	// NumberUtils.toInt returns 0 for text that is not an integer, so a malformed priority
        	// becomes 0 instead of failing; a missing field leaves the priority unset.
        	geoCodedAddress.setPriority(NumberUtils.toInt(priority));
        }
        
        /* For CN, set the mask value stored in the index */
        if(Region.is(Region.CN)){
        	geoCodedAddress.setMaskValue(MaskValue.parse(d.get(AddressSchema.STR_STORED_MASK_VALUE.getField())));
        }
        results.add(geoCodedAddress);
    }
    

    @Override
	protected void addAddress(Document d, GeoCodingContext context,	 GeoCodingRequest request, String policy, List<GeoCodedAddress> addresses) {
		addAddress(d, request.getStdAddress(), request.getLocale(), request.getAddressDataSources(), policy, addresses, context.getDisplayLanguages());
	}

	private List<ACLanguage> getAcLanguages(Locale locale, ACCountry country) {
    	List<String> languages = LanguageConfigHelper.getSearchedLanguage(country);
    	List<ACLanguage> acLanguages = new ArrayList<ACLanguage>();
    	
    	if(locale != null){
    		acLanguages.add(ACLanguage.parse(locale.getLanguage()));
    	}
    	
    	for(String language : languages){
    		acLanguages.add(ACLanguage.parse(language));
    	}
        return acLanguages;
    }
}
