/*
 * Builds one result per document for administrative and similar address types. Both paths parse
 * the address type from the document. Each promotes a city to TOP_CITY when its stored top flag is
 * "Y", or when the query identifier is Ford, the country is Turkey and the stored priority reaches
 * the population threshold. Both then choose languages, unpack the default coordinates, build a
 * standardized address, and set the priority and, in the CN region, the mask value. addAddress
 * appends the result under the caller's policy. buildOneResult returns it under the fixed policy
 * "ADDRESS_EXACT" with a display string added.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;

public class NormalAddressBuilder extends AbstractAddressBuilder {


	/**
	 * Compared with the document's stored priority field when deciding whether a Turkish city
	 * counts as a top city.
	 */
	public final static int TOP_ADMIN_POPULATION = 100000;
    /**
     * Only same-package code or subclasses can construct it, as AddressBuilder does for its shared
     * instance.
     */
    protected NormalAddressBuilder() {

    }

    @Override
    protected void addAddress(Document document, GeoCodingContext ctx, GeoCodingRequest req, String policy,
        List<GeoCodedAddress> addresses) {
        // The context's display languages serve as the search languages; when they are empty, the
        // overload falls back to locale and country languages.
        this.addAddress(document, req.getStdAddress(), req.getLocale(), req.getAddressDataSources(), policy, addresses, ctx.getDisplayLanguages());
    }

    @Override
    public GeoCodedAddress buildOneResult(Document document, RichAddress richAddress, String policy, StdAddress stdAddress,
        RegionStdCache stdCache, Locale locale, ServiceRequest serviceRequest) {

        // A caller may pass a prebuilt rich address; otherwise it is derived from the document
        // with the locale.
        if(null == richAddress){
            richAddress = Doc2RichAddressHelper.getRichAddress(document, locale);
        }

        AddressType addressType = AddressType.parse(document.get(AddressSchema.STR_INDEXED_TYPE.getField()));
        if (AddressType.CITY == addressType) {
            boolean top = "Y".equalsIgnoreCase(document.get(AddressSchema.STR_STORED_TOP.getField()));
            // A missing or non-numeric priority makes parseInt throw, and the empty catch leaves
            // the city unpromoted. For example, a Turkish city flagged "N" with priority "250000"
            // under Ford becomes TOP_CITY, while priority "abc" stays CITY.
            try {
                if (!top && QueryIdentifierHelper.isFord() && ACCountry.TURKEY.equals(richAddress.getCountry())
                        && Integer.parseInt(document.get(AddressSchema.STR_STORED_PRIORITY.getField())) >= TOP_ADMIN_POPULATION) {
                    top = true;
                }
            } catch (Exception e) {
                
            }
            addressType = top ? AddressType.TOP_CITY : addressType;
        }
        List<ACLanguage> acLanguages = null;
        // The policy argument is used only here, to derive display languages. If none are
        // produced, or parsing yields none, the locale-and-country languages are used instead.
        List<String> displayLanguages = LanguageContextHelper.generateDisplayLanguageContext(locale,
            policy, serviceRequest, richAddress.getCountry().getIso3Name()).getDisplayLanguages();
        if(CollectionUtils.isNotEmpty(displayLanguages)){
            acLanguages = ACLanguage.parse(displayLanguages);
        }
        if(CollectionUtils.isEmpty(acLanguages)){
            acLanguages = getAcLanguages(locale, richAddress.getCountry());
        }

        GeoCode location = UnPackerFactory.getUnPacker().unpackDefaultLatLon(document);
        // The result's policy is always "ADDRESS_EXACT", whatever policy was passed in.
        GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(richAddress, StdAddress.buildSimlified(richAddress,stdAddress,acLanguages,addressType, serviceRequest
            .getAddressDataSources()),location, addressType, "ADDRESS_EXACT");
        String priorityStr = document.get(AddressSchema.STR_STORED_PRIORITY.getField());
        if (priorityStr != null){
            // NumberUtils.toInt gives 0 for an unparsable value; a missing field leaves the
            // priority unset.
            int priority = NumberUtils.toInt(priorityStr);
            geoCodedAddress.setPriority(priority);
        }
        // The mask value is read only when the running region is CN.
        if (Region.is(Region.CN)) {
            geoCodedAddress.setMaskValue(MaskValue.parse(document
                .get(AddressSchema.STR_STORED_MASK_VALUE.getField())));
        }
        // A null service request passes a null language context to the formatter.
        geoCodedAddress.setDisplayString(DisplayFormatter.getDisplayString(geoCodedAddress, locale,
            null, stdAddress, serviceRequest == null ? null : serviceRequest.getLanguageContext()));
        return geoCodedAddress;
    }


    /**
     * Public so callers can supply languages directly. Non-empty languages pick the
     * display-language rich address, otherwise the locale-based one.
     */
    public void addAddress(Document document, StdAddress stdAddress, Locale locale, List<AddressDataSource> addressDataSources,
        String policy, List<GeoCodedAddress> addresses,List<ACLanguage> acLanguages) {
        RichAddress richAddress;
        if (CollectionUtils.isNotEmpty(acLanguages)) {
            richAddress = Doc2RichAddressHelper.getRichAddressByDisplay(document, acLanguages);
        } else {
            richAddress = Doc2RichAddressHelper.getRichAddress(document, locale);
        }

        AddressType addressType = AddressType.parse(document.get(AddressSchema.STR_INDEXED_TYPE.getField()));
	    if (AddressType.CITY == addressType) {
		    boolean top = "Y".equalsIgnoreCase(document.get(AddressSchema.STR_STORED_TOP.getField()));
		    try {
			    if (!top && QueryIdentifierHelper.isFord() && ACCountry.TURKEY.equals(richAddress.getCountry())
					    && Integer.parseInt(document.get(AddressSchema.STR_STORED_PRIORITY.getField())) >= TOP_ADMIN_POPULATION) {
				    top = true;
			    }
		    } catch (Exception e) {
			    
		    }
		    addressType = top ? AddressType.TOP_CITY : addressType;
		}

        // The fallback runs after the rich address is built because it needs that address's
        // country.
        if (CollectionUtils.isEmpty(acLanguages)) {
            acLanguages = getAcLanguages(locale, richAddress.getCountry());
        }

        GeoCode location = UnPackerFactory.getUnPacker().unpackDefaultLatLon(document);
        // Unlike buildOneResult, this path uses the caller's policy and sets no display string.
        GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(richAddress, new StdAddress(richAddress, stdAddress, acLanguages, addressDataSources, addressType),
            location, addressType, policy);
        String priorityStr = document.get(AddressSchema.STR_STORED_PRIORITY.getField());
        if (priorityStr != null){
            int priority = NumberUtils.toInt(priorityStr);
            geoCodedAddress.setPriority(priority);
        }
        if (Region.is(Region.CN)) {
            geoCodedAddress.setMaskValue(MaskValue.parse(document
                .get(AddressSchema.STR_STORED_MASK_VALUE.getField())));
        }
        // Exactly one address is appended per document, so the early-stop count in build matches
        // documents processed.
        addresses.add(geoCodedAddress);
    }
}
