/*
 * Base for builders that turn recalled Lucene documents into geocoded address results. build walks
 * the context's documents and hands each to the subclass's addAddress, which appends zero or more
 * results to a shared list. For street-brand or street-is-category tag contexts it can stop once
 * the request's retrieve number is reached. Afterwards it strips door ranges whose start and end
 * are both "0". The protected helpers assemble a result from a location, a rich address, a
 * standardized address, a type and a policy, and choose the languages to search.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.DoorRange;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

public abstract class AbstractAddressBuilder implements IAddressBuilder {

    /**
     * Compared as a string against each door range's start and end in the filter at the end of
     * build.
     */
    private static final String ZERO_DOOR_NUMBER = "0";
    /**
     * Builds a single result from one document outside the build loop; a subclass may return null,
     * as the door-range builder does.
     */
    public abstract GeoCodedAddress buildOneResult(Document document, RichAddress richAddress, String policy, StdAddress stdAddress,
        RegionStdCache stdCache, Locale locale, ServiceRequest serviceRequest);

    @Override
    public List<GeoCodedAddress> build(GeoCodingContext ctx, GeoCodingRequest req, String policy) {
        List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();
        // Early stopping is enabled only when the request's tag context contains BRAND_STREET or
        // STREET_IS_CATEGORY; without it, every document is processed whatever the retrieve
        // number.
        boolean doEarlyStop = false;
        if(null != req.getSearchContext() && CollectionUtils.isNotEmpty(req.getSearchContext().getTagContext())){
            Set<SearchContext.TagContext> tagContextSet = req.getSearchContext().getTagContext();
            if (tagContextSet.contains(SearchContext.TagContext.BRAND_STREET) || tagContextSet.contains(SearchContext.TagContext.STREET_IS_CATEGORY))
                doEarlyStop = true;
        }
        if (ctx.getDocuments() != null) {
            for (Document doc : ctx.getDocuments()) {
                addAddress(doc, ctx, req, policy, addresses);
                // The check runs after each document. With a retrieve number of 5, if the fifth
                // address arrives from the seventh document, the loop stops right after that
                // document.
                if (doEarlyStop && addresses.size() >= req.getRetrieveNumber()) {
                    break;
                }
            }
        }
        //filter the door range: 0 - 0
        for(GeoCodedAddress geoCodedAddress:addresses) {
        	if(CollectionUtils.isNotEmpty(geoCodedAddress.getDoorRanges())) {
        		// An explicit iterator allows removal during traversal without a
        		// ConcurrentModificationException; the address's own door-range list is changed in
        		// place. Ranges such as "0"–"5" are kept; only those where both ends equal "0" are
        		// dropped.
        		for(Iterator<DoorRange> it=geoCodedAddress.getDoorRanges().iterator();it.hasNext();) {
        			DoorRange dr = it.next();
        			if(dr.getStart().equals(ZERO_DOOR_NUMBER)
        					&& dr.getEnd().equals(ZERO_DOOR_NUMBER)) {
        				it.remove();
        			}
        		}
        	}
        }
        return addresses;
    }

    protected abstract void addAddress(Document document, GeoCodingContext ctx, GeoCodingRequest req, String policy,
        List<GeoCodedAddress> addresses);

    /**
     * The display location falls back to the location when it is null or reports itself invalid.
     * The standardized address is computed here through standardize rather than passed in.
     */
    protected GeoCodedAddress buildGeoCodedAddress(RichAddress richAddress, GeoCode location, GeoCode displayLocation, AddressType type,
        GeoCodingRequest geoCodingRequest,
        GeoCodingContext geoCodingContext,
                                                   String policy) {
        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
        geoCodedAddress.setLocation(location);
        if(null != displayLocation && !displayLocation.isInvalid()){
            geoCodedAddress.setDisplayLocation(displayLocation);
        } else {
            geoCodedAddress.setDisplayLocation(location);
        }
        geoCodedAddress.setId(richAddress.getId());
        geoCodedAddress.setRichAddress(richAddress);
        geoCodedAddress.setAddress(standardize(richAddress, geoCodingRequest, geoCodingContext));
        geoCodedAddress.setAddressType(type);
        geoCodedAddress.setPolicy(policy);

        return geoCodedAddress;

    }

    /**
     * Same fallback for the display location, but the caller supplies the already standardized
     * address.
     */
    protected GeoCodedAddress buildGeoCodedAddress(RichAddress richAddress, StdAddress std, GeoCode location, GeoCode displayLocation, AddressType type, String policy) {
        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
        geoCodedAddress.setLocation(location);
        if(null != displayLocation && !displayLocation.isInvalid()){
            geoCodedAddress.setDisplayLocation(displayLocation);
        } else {
            geoCodedAddress.setDisplayLocation(location);
        }
        geoCodedAddress.setId(richAddress.getId());
        geoCodedAddress.setRichAddress(richAddress);
        geoCodedAddress.setAddress(std);
        geoCodedAddress.setAddressType(type);
        geoCodedAddress.setPolicy(policy);

        return geoCodedAddress;
}

    /**
     * No display location is set at all here, so it keeps whatever default GeoCodedAddress has.
     */
    protected GeoCodedAddress buildGeoCodedAddress(RichAddress richAddress, StdAddress std, GeoCode location, AddressType type, String policy) {
        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
        geoCodedAddress.setLocation(location);
        geoCodedAddress.setId(richAddress.getId());
        geoCodedAddress.setRichAddress(richAddress);
        geoCodedAddress.setAddress(std);
        geoCodedAddress.setAddressType(type);
        geoCodedAddress.setPolicy(policy);

        return geoCodedAddress;
    }

    /**
     * Combines the rich address with the request's standardized input, the context's display
     * languages and the request's address data sources.
     */
    protected StdAddress standardize(RichAddress richAddress, GeoCodingRequest geoCodingRequest, GeoCodingContext geoCodingContext) {
        return new StdAddress(richAddress, geoCodingRequest.getStdAddress(), geoCodingContext.getDisplayLanguages(), geoCodingRequest.getAddressDataSources());
    }

    /**
     * Languages to search: the locale's language first, then the country's configured languages.
     */
    protected List<ACLanguage> getAcLanguages(Locale locale, ACCountry country) {
        // Duplicates are not removed. A locale of "de" with country languages [de, fr] yields the
        // parsed de twice, then fr. A null locale yields only the country's languages.
        List<String> searchedLanguages = LanguageConfigHelper.getSearchedLanguage(country);
        List<ACLanguage> acLanguages = new ArrayList<ACLanguage>();

        if (locale != null) {
            acLanguages.add(ACLanguage.parse(locale.getLanguage()));
        }
        for (String lang : searchedLanguages) {
            acLanguages.add(ACLanguage.parse(lang));
         }
        return acLanguages;
    }
}
