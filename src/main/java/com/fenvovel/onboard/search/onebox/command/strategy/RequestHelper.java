/*
 * Builds place-search and geocoding requests from an incoming onebox request and one tagged
 * candidate. The place path runs through the createPlaceRequesetWrapper overloads down to
 * createPlaceSearchRequest, which copies position, paging and locale, parses comma-separated
 * category and chain ids, and asks getPlaceSearchStrategy whether a street should be passed. The
 * geocoder path builds an Address from the candidate's fields, fills localityOrCity by region,
 * then sets paging, intent, match type and a command priority taken from the candidate's search
 * level. Both paths share getLanguageContext and setIntent, and each built request is wrapped
 * together with the incoming onebox wrapper. All members are static and keep no state between
 * calls.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.search.onebox.SearchContext.TagContext;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeocodingCommandPriority;
import com.fenvovel.onboard.search.onebox.OneboxQueryContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagCandidateGroup;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class RequestHelper
{
    /**
     * Used to split both the category id string and the chain id string.
     */
    private static final String CATEGORY_SEPERATOR = ",";

    /**
     * Overload that adds two flags on top of the base request, so the base builder runs first and
     * the flags only ever switch behaviour on, never off.
     */
    public static RequestWrapper<PlaceSearchRequest>  createPlaceRequesetWrapper(RequestWrapper<OneboxRequest> rw,
            						     TagCandidate tc, GeoCode geo, boolean disableFuzzy, boolean isAdminQuery)
    {
        RequestWrapper<PlaceSearchRequest> ret = createPlaceRequesetWrapper(rw, tc, geo);
        if(disableFuzzy)
        {
        	ret.getRequest().setDisableFuzzy(true);
        }
        String brand = tc.getBrand(" ");
        // The query context is marked admin only for admin queries whose non-empty brand equals
        // the onebox request query, ignoring case.
        if(isAdminQuery && StringUtils.isNotEmpty(brand) && brand.equalsIgnoreCase(rw.getRequest().getQuery()))
        {
           OneboxQueryContext queryContext = new OneboxQueryContext();
           queryContext.setQueryisAdmin(true);
           ret.getRequest().setQueryContext(queryContext);
        }
        return ret;
    }

    /**
     * Same as the flag overload, then attaches the address identification result as the last step.
     */
    public static RequestWrapper<PlaceSearchRequest>  createPlaceRequesetWrapper(RequestWrapper<OneboxRequest> rw,
            TagCandidate tc, GeoCode geo, boolean disableFuzzy, boolean isAdminQuery, AddressIdentifyResponse addressIdentifyResponse)
    {
        RequestWrapper<PlaceSearchRequest> wrapper = createPlaceRequesetWrapper(rw, tc, geo, disableFuzzy, isAdminQuery);
        wrapper.getRequest().setAddressIdentifyResponse(addressIdentifyResponse);
        return wrapper;
    }

    /**
     * Minimal overload with no extra flags.
     */
    public static RequestWrapper<PlaceSearchRequest>  createPlaceRequesetWrapper(RequestWrapper<OneboxRequest> rw,
                                     TagCandidate tc, GeoCode geo)
    {

        PlaceSearchRequest req = createPlaceSearchRequest(rw.getRequest(), tc, geo);
        return new RequestWrapper<PlaceSearchRequest>(rw, req);
    }

    /**
     * The candidate's brand text becomes the search query, the preferred geocode becomes the
     * search centre, and the onebox request's own coordinates are kept separately as the user
     * position.
     */
    public static PlaceSearchRequest createPlaceSearchRequest(OneboxRequest ref, TagCandidate candidate, GeoCode prefered)
    {
        String brand = candidate.getBrand(" ");  //may not be brand actually
        String cateIds = candidate.getCategoryID(" ");
        String chainIdsStr = candidate.getBrandID(" ");
        double lat = ref.getLat();
        double lon = ref.getLon();

        PlaceSearchRequest ret = new PlaceSearchRequest(ref);
        // set category or chain id
        setCategories(ret, cateIds);
        setChains(ret, chainIdsStr);
        ret.setStartIndex(0);
        // Always fetches from index 0 up to the end of the requested page, e.g. startIndex 20 and
        // number 10 give start 0 and number 30.
        ret.setNumber(ref.getStartIndex() + ref.getNumber());
        ret.setQuery(brand);
        setUserOrigQuery(ret, ref.getQuery());
        // A street is set only when the strategy resolves to PLACE_ON_STREET; for every other
        // strategy the street stays unset even if the candidate has one.
        if(getPlaceSearchStrategy(candidate) == PlaceSearchStrategy.PLACE_ON_STREET)
        {
           ret.setStreet(candidate.getStreet(" "));
        }
        ret.setUserLat(lat);
        ret.setUserLon(lon);
        ret.setSearchLat(prefered.getLatitude());
        ret.setSearchLon(prefered.getLongitude());
        ret.setLocale(ref.getLocale());
        ret.setTagCandidate(candidate);
        LanguageContext languageContext = getLanguageContext(ref, candidate);
        ret.setLanguageContext(languageContext);
        ret.setFromMultibox(ref.isFromMultibox());
        return ret;
    }

    /**
     * Raw onebox queries are kept as typed; two-box queries keep only the BRANDDOORSTREETXSTREET
     * value; otherwise the parsed brand is used, and if that is null the field stays unset.
     */
    private static void setUserOrigQuery(PlaceSearchRequest ref,String userQuery){
        TagQuery query = new TagQuery(userQuery);
        if (query.isOneboxQuery()){
            ref.setUserOrigQuery(userQuery);
        }else{
            if (query.isTwoBoxQuery()){
                ref.setUserOrigQuery(query.getValue(Tag.BRANDDOORSTREETXSTREET));
            }else if (query.getBrand()!=null){
                ref.setUserOrigQuery(query.getBrand());
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins, so a conjunction pattern beats an
     * empty address. Example: a brand with a city, no street and no brand id gives PLACE_IN_ADMIN;
     * with a brand id and strict-in-admin off it falls through, and without a street it ends at
     * PLACE_WITH_ADDRESS.
     */
    public static PlaceSearchStrategy getPlaceSearchStrategy(TagCandidate tc)
    {
        if(isPoiConjXSREET(tc))
        {
            return PlaceSearchStrategy.PLACE_CONJ_XSTREET;
        }
        else if(isPoiConjPoi(tc))
        {
            return PlaceSearchStrategy.PLACE_CONJ_PLACE;
        }
        else if(tc.isAddressEmpty() || tc.isBrandWithCountry())
        {
            return PlaceSearchStrategy.PLACE_ONLY;
        }
        else if(isInAdminSearch(tc) && StringUtils.isEmpty(tc.getStreet("")) && (StringUtils.isEmpty(tc.getBrandID("")) || OneboxConfig.isStrictInAdmin()))
        {
            return PlaceSearchStrategy.PLACE_IN_ADMIN;
        }
        else if(isWithStreetSearch(tc) && OneboxConfig.isStrictOnStreet())
        {
            return PlaceSearchStrategy.PLACE_ON_STREET;
        }
        else
        {
            return PlaceSearchStrategy.PLACE_WITH_ADDRESS;
        }
    }

    /**
     * Matches exactly three tokens tagged BRAND, CONJ, BRAND. Only the name list's size is
     * checked, so the tag list must have at least as many entries.
     */
    public static boolean isPoiConjPoi(TagCandidate tc)
    {
        List<String> value = tc.getName();
        List<String> tag = tc.getTag();
        if(value == null || value.size() != 3)
        {
            return false;
        }
        if(Tag.BRAND.name().equals(tag.get(0))
            && Tag.CONJ.name().equals(tag.get(1))
            && Tag.BRAND.name().equals(tag.get(2)))
        {
            return true;
        }
        return false;
    }

    /**
     * Matches exactly five tokens tagged BRAND, CONJ, STREET, XMARK, XSTREET, with the same
     * reliance on the tag list's length.
     */
    public static boolean isPoiConjXSREET(TagCandidate tc)
    {
        List<String> value = tc.getName();
        List<String> tag = tc.getTag();
        if(value == null || value.size() != 5)
        {
            return false;
        }
        if(Tag.BRAND.name().equals(tag.get(0))
           && Tag.CONJ.name().equals(tag.get(1))
           && Tag.STREET.name().equals(tag.get(2))
           && Tag.XMARK.name().equals(tag.get(3))
           && Tag.XSTREET.name().equals(tag.get(4)))
        {
            return true;
        }
        return false;
    }


    private static boolean isWithStreetSearch(TagCandidate tc)
    {
        return !tc.isStreetEmpty();
    }

    /**
     * True when any one of county, city, zip, locality or state is present.
     */
    private static boolean isInAdminSearch(TagCandidate tc)
    {
        return !(tc.isCountyEmpty() && tc.isCityEmpty() && tc.isZIPEmpty() && tc.isLocalityEmpty() && tc.isStateEmpty());
    }

    /**
     * Only numeric tokens are kept, e.g. "12,abc,7" becomes [12, 7]; if nothing numeric remains,
     * the category ids are left untouched rather than set to an empty list.
     */
    private static void setCategories(PlaceSearchRequest ref, String categories)
    {
        if(StringUtils.isEmpty(categories))
        {
            return;
        }
        // Commons split drops empty tokens, so ",,5" yields just "5"; null comes back only for
        // null input, which is already excluded above.
        String[] ids = StringUtils.split(categories, CATEGORY_SEPERATOR);
        if(ids == null || ids.length == 0)
        {
            return;
        }
        List<Integer> cateIds = new ArrayList<Integer>();
        for(String id : ids)
        {
            if(NumberUtils.isNumber(id))
            {
                cateIds.add(NumberUtils.toInt(id));
            }
        }
        if(!cateIds.isEmpty())
        {
            ref.setCatIds(cateIds);
        }
    }

    /**
     * Same parsing as setCategories, but the surviving ids are stored as chain ids.
     */
    private static void setChains(PlaceSearchRequest ref, String chainIds)
    {
        if(StringUtils.isEmpty(chainIds))
        {
            return;
        }
        String[] ids = StringUtils.split(chainIds, CATEGORY_SEPERATOR);
        if(ids == null || ids.length == 0)
        {
            return;
        }
        List<Integer> cateIds = new ArrayList<Integer>();
        for(String id : ids)
        {
            if(NumberUtils.isNumber(id))
            {
                cateIds.add(NumberUtils.toInt(id));
            }
        }
        if(!cateIds.isEmpty())
        {
            ref.setChainIds(cateIds);
        }
    }

    /**
     * Result of getPlaceSearchStrategy; package-private, so only code in this package can switch
     * on it.
     */
    enum PlaceSearchStrategy
    {
        PLACE_ONLY,
        PLACE_CONJ_PLACE,
        PLACE_CONJ_XSTREET,
        PLACE_IN_ADMIN,
        PLACE_ON_STREET,
        PLACE_WITH_ADDRESS,
    }


    /**
     * Lower bound on how many results a geocoding request asks for.
     */
    private static final int MIN_GEOCODER_NUM = 10;

    public static RequestWrapper<GeoCodingRequest> createGeocoderRequestWrapper(RequestWrapper<OneboxRequest> srw, TagCandidate candidate,
			                  GeoCode geo, boolean isFirstTokenAddress, boolean isStreetOrZip)
    {

        // The created request is never null, so the returned wrapper is never null either.
        GeoCodingRequest request = createGeoCodingRequest(srw.getRequest(), candidate, geo, isFirstTokenAddress, isStreetOrZip);
        return new RequestWrapper<GeoCodingRequest>(srw, request);
    }
    
    /**
     * Multi-word parts are joined with spaces; country and the cross mark are taken as single
     * values.
     */
    public static GeoCodingRequest createGeoCodingRequest(OneboxRequest ref, TagCandidate tc,
			   						GeoCode geo, boolean isFirstTokenAddress, boolean isStreetOrZip)
    {
        String door = tc.getDoor(" ");
        String street = tc.getStreet(" ");
        String xMark = tc.getXMark();
        String xStreet = tc.getXStreet(" ");
        String city = tc.getCity(" ");
        String state = tc.getState(" ");
        String zipcode = tc.getZip(" ");
        String locality = tc.getSubCity(" ");
        String county = tc.getCounty(" ");
        String country = tc.getCountry();
        String localityOrCity = tc.getLocalityOrCity(" ");
        String subLocality = tc.getSubLocality(" ");
        String neighbourhood = tc.getNeighbourhood(" ");

        Address add = new Address();
        add.setDoor(door);
        add.setStreet(street);
        add.setXmark(xMark);
        add.setXstreet(xStreet);
        add.setCity(city);
        add.setPostalcode(zipcode);
        // Upper-casing the state keeps abbreviations uniform before geocoding.
        add.setState(org.apache.commons.lang.StringUtils.upperCase(state));
        add.setCountry(country);
        add.setLocality(locality);
        add.setCounty(county);
        add.setSubLocality(subLocality);
        add.setNeighbourhood(neighbourhood);
        // Outside CN and NA, and only when a street is present, an explicit locality-or-city wins;
        // otherwise city is used when locality is empty, or locality when city is empty. If both
        // city and locality are set, or both are empty, the field stays unset.
        if (Region.getCurrentRegion() != Region.CN && Region.getCurrentRegion() != Region.NA)
        {
            // outside CN and NA, fill localityOrCity when a street is given
            if (StringUtils.isNotBlank(street))
            {
                if (StringUtils.isNotBlank(localityOrCity))
                {
                    add.setLocalityOrCity(localityOrCity);
                }
                else if (StringUtils.isNotEmpty(city) && StringUtils.isEmpty(locality))
                {
                    add.setLocalityOrCity(city);
                }
                else if (StringUtils.isEmpty(city) && StringUtils.isNotEmpty(locality))
                {
                    add.setLocalityOrCity(locality);
                }
            }
        }
        GeoCodingRequest geoReq = new GeoCodingRequest(ref, add);
        geoReq.setAnchorpoint(geo);
        geoReq.setStartIndex(0);
        // request at least MIN_GEOCODER_NUM results
        int number = Math.max(ref.getStartIndex() + ref.getNumber(), MIN_GEOCODER_NUM);
        // E.g. start 0 and number 5 give 10, while start 20 and number 10 give 30.
        geoReq.setNumber(number);
        geoReq.setLocale(ref.getLocale());
        geoReq.setAddressDataSources(ref.getAddressDataSources());
        geoReq.setQuery(ref.getQuery());
        LanguageContext languageContext = getLanguageContext(ref, tc);
        geoReq.setLanguageContext(languageContext);
        geoReq.setCountriesFromKnowledge(tc.getCountriesFromKnowledge());
        // Query and locale must be set before setIntent, because its TW interchange check reads
        // them back from the request.
        geoReq.setIntent(ref.getIntent());
        // default need MatchType.Exact for first word address
        // set Intent and MatchType basing on incoming request
        setIntent(geoReq, ref.getIntent(), ref.getMatchType(), tc);
        // Exact matching is forced when the first token is an address and the intent is absent or
        // ADDRESS, when a street or zip query holds only a street (optionally with a country), or
        // for light searches; this overrides the match type that setIntent just copied.
        if ((isFirstTokenAddress && (ref.getIntent() == null || Intent.ADDRESS.equals(ref.getIntent())))
				|| ((isStreetOrZip)
						&& (tc.isStreetOnly() || tc.isStreetWithCountry())) || ref.isLightSearch())
        {
			// if geoCode and std parsed not exact search then use MatchType
			// EXACT
			geoReq.setMatchType(OneboxRequest.MatchType.Exact);
			geoReq.setPrecision(Precision.MediumExact);
		}
        // Multi-admin lists are copied only from candidate groups whose list is non-empty.
        if(tc instanceof TagCandidateGroup)
        {
        	TagCandidateGroup tcGroup = (TagCandidateGroup)tc;
        	if(CollectionUtils.isNotEmpty(tcGroup.getMultiAdmins()))
        	{
                geoReq.setMultiAdmins(tcGroup.getMultiAdmins());
        	}
        }

        // Any search level other than EXACT or NOFUZZY maps to UNKNOWN priority.
        switch (tc.getSearchLevel())
        {
            case EXACT:
                geoReq.setGeocodingCommandPriority(GeocodingCommandPriority.BODY_EXACT);
                break;
            case NOFUZZY:
                geoReq.setGeocodingCommandPriority(GeocodingCommandPriority.PREFIX);
                break;
            default:
                geoReq.setGeocodingCommandPriority(GeocodingCommandPriority.UNKNOWN);
        }

        return geoReq;
    }

    /**
     * Returns null when the candidate has no locality, city or state, so callers must check before
     * using the result.
     */
    public static RequestWrapper<GeoCodingRequest> createAdminCenterRequestWrapper(RequestWrapper<OneboxRequest> srw, TagCandidate candidate)
    {
       GeoCodingRequest request = createAdminCenterRequest(srw.getRequest(), candidate);
       if(request == null)
       {
          return null;
       }
       return new RequestWrapper<GeoCodingRequest>(srw, request);
    }

    /**
     * Builds a single-result lookup from admin fields alone, anchored at the user's own position
     * instead of a preferred geocode; street and door are never set.
     */
    public static GeoCodingRequest createAdminCenterRequest(OneboxRequest ref, TagCandidate tc)
    {
        String locality = tc.getSubCity("");
        String city = tc.getCity("");
        String state = tc.getState("");
        String country = tc.getCountry();
        if(StringUtils.isEmpty(locality) && StringUtils.isEmpty(city) && StringUtils.isEmpty(state))
        {
           return null;
        }
        double lat = ref.getLat();
        double lon = ref.getLon();
        Address add = new Address();
        add.setLocality(locality);
        add.setCity(city);
        add.setState(org.apache.commons.lang.StringUtils.upperCase(state));
        add.setCountry(country);

        GeoCodingRequest geoReq = new GeoCodingRequest(ref, add);
        geoReq.setAnchorpoint(new GeoCode(lat, lon));
        geoReq.setStartIndex(0);
        geoReq.setNumber(1);
        setIntent(geoReq, ref.getIntent(), ref.getMatchType(), tc);
        geoReq.setLocale(ref.getLocale());
        return geoReq;
    }

    /**
     * Does nothing when the request has no address. Otherwise the original intent is restored,
     * replaced by STREET_INTERCHANGE in the TW region if the query or the street is an interchange
     * term, and the original match type is copied.
     */
    private static void setIntent(GeoCodingRequest req, Intent originalIntent, OneboxRequest.MatchType originalMatchType, TagCandidate candidate)
    {
        // retain the Intent of the original request
        if (req.getAddress() == null)
        {
            return;
        }
        req.setIntent(originalIntent);
        // The query is checked first; the street is consulted only when the query does not match.
        if (Region.is(Region.TW))
        {
            if (inputIsInterchange(req.getQuery(), req.getLocale()))
            {
                req.setIntent(Intent.STREET_INTERCHANGE);
            }
            else if (inputIsInterchange(req.getAddress().getStreet(), req.getLocale()) )
            {
                req.setIntent(Intent.STREET_INTERCHANGE);
            }
        }
        req.setMatchType(originalMatchType);
    }

    /**
     * For Chinese locales the text is converted to Traditional Chinese before comparison, so
     * Simplified input also matches; other locales compare the English word ignoring case.
     */
    private static boolean inputIsInterchange(String streetOrQuery, Locale local)
    {
        // Void TW lowercase the input street, because Chinese words doesn't have case
        if (local != null && local.getLanguage().equalsIgnoreCase("zh"))
        {
            return "交流道".equals(LanguageConverter.convertToTraditionalChinese(streetOrQuery));
        }
        // other languages compare ignoring case
        return "interchange".equalsIgnoreCase(streetOrQuery);
    }

   /**
    * Falls back to the tag query's rebuilt text when the raw query is empty, so a tag-only request
    * still yields a language context.
    */
   private static LanguageContext getLanguageContext(OneboxRequest oneboxRequest, TagCandidate tc)
   {
       GeoCode userPosition = new GeoCode(oneboxRequest.getLat(), oneboxRequest.getLon());
       String query = oneboxRequest.getQuery();
       if(StringUtils.isEmpty(query) && oneboxRequest.getTagQuery() != null)
       {
          query = oneboxRequest.getTagQuery().toQuery();
       }
       return LanguageContextHelper.generateLanguageContext(userPosition, oneboxRequest.getLocale(), query, tc);
   }
   
   /**
    * The search context is stored even when null. When street counts are restricted, or tag
    * contexts exist and the candidate has a brand, the result count is fixed at 10, replacing the
    * earlier value even when that was larger, e.g. 30 becomes 10.
    */
   public static RequestWrapper<GeoCodingRequest> createGeocoderRequestWrapper(RequestWrapper<OneboxRequest> geocodingRequest, TagCandidate candidate,
			GeoCode geo, boolean isFirstTokenAddress, boolean isStreetOrZip, SearchContext searchContext)
	{
		RequestWrapper<GeoCodingRequest> requestWrapper = createGeocoderRequestWrapper(geocodingRequest, candidate,
				geo, isFirstTokenAddress, isStreetOrZip);
		if (requestWrapper != null)
		{
			GeoCodingRequest geoRequest = requestWrapper.getRequest();
			geoRequest.setSearchContext(searchContext);
			if (searchContext != null)
			{
				Set<TagContext> contexts = searchContext.getTagContext();
				// need numbers of streets.
				if(searchContext.isStreetCntRestricted() 
					|| (CollectionUtils.isNotEmpty(contexts) && !candidate.isBrandEmpty())) 
				{ 
					geoRequest.setNumber(10); 
				}
			}
		}
		return requestWrapper;
	}
}
