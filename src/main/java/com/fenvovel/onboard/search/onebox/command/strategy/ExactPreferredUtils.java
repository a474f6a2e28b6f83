/*
 * Static predicates and small helpers that classify onebox search results and tag candidates, so
 * that ranking strategies can pick exact or preferred answers. Most checks read one of two things:
 * the candidate's tag sequence, where tag names such as CITY, STREET, DOOR and BRAND are compared
 * by position, or the graded Precision, Distance and Importance of a Result. Address and place
 * checks look only at the first geocoded address or the first POI of the wrapped responses.
 * Broader predicates reuse narrower ones such as isAdmin, isStreetOnly and getAddressInResult, and
 * atLeastOneSatisfied lets strategy conditions be combined with OR.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.request.EngineConfig;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.AddressEngine;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.Condition;
import com.fenvovel.onboard.search.onebox.command.strategy.condition.ConditionContext;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onebox.parser.commands.ranker.OneboxRankerConstant;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every member is static and the class keeps no fields, so nothing is shared between calls or
 * requests.
 */
public class ExactPreferredUtils {
	
	/**
	 * Evaluates the conditions in array order for the candidate at index cur and returns true at
	 * the first satisfied one, skipping the rest. A null array and an empty array both give false,
	 * and array elements must be non-null.
	 */
	public static boolean atLeastOneSatisfied(Condition[] conditions, ConditionContext context, RequestWrapper<OneboxRequest> requestWrapper, List<? extends TagCandidate> tagCandidates, List<Result> results, int cur){
		if(conditions == null)
			return false;
		for(Condition cond : conditions){
			if(cond.isSatisfied(context, requestWrapper, tagCandidates, results, cur))
				return true;
		}
		return false;
	}

    /**
     * Detects that candidate i reads a token as a door while another candidate reads the same
     * token as a zip, or the other way round. The first pass returns true as soon as i's door text
     * equals another candidate's zip, ignoring case. The second pass compares i's zip with another
     * candidate's door and also requires onlyDiffIsZipAndDoor. Example: i tagged STREET/DOOR with
     * door 10115 and j tagged STREET/ZIP with zip 10115 gives true in the first pass. A null list
     * or an index at or past the size gives false.
     */
    public static <T extends TagCandidate> boolean isDoorOverlapWithZip(List<T> tagCandidates, int i) {
        if (tagCandidates != null && i < tagCandidates.size()) {
            TagCandidate ithTC = tagCandidates.get(i);
            // Trimmed so that surrounding spaces do not stop a match against another candidate's
            // zip text.
            String ithDoor = ithTC.getDoor(" ").trim();
            if (StringUtils.isNotEmpty(ithDoor)) {
                for (int j = 0; j < tagCandidates.size(); j++) {
                    if (j != i && !tagCandidates.get(j).isZIPEmpty()) {
                        TagCandidate jthTC = tagCandidates.get(j);
                        if (jthTC.getZip(" ").trim().equalsIgnoreCase(ithDoor)) { 
                            return true;
                        }
                    }
                }
            }
            // The reverse direction is stricter: equal text is not enough, and the two candidates
            // must also agree everywhere except for the swapped ZIP/DOOR tag.
            String ithZip = ithTC.getZip(" ").trim();
            if (StringUtils.isNotEmpty(ithZip)) {
                for (int j = 0; j < tagCandidates.size(); j++) {
                    if (j != i && !tagCandidates.get(j).isDoorEmpty()) {
                        TagCandidate jthTC = tagCandidates.get(j);
                        if (jthTC.getDoor(" ").trim().equalsIgnoreCase(ithZip)
                                && onlyDiffIsZipAndDoor(tagCandidates.get(i), tagCandidates.get(j))) { 
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Checks that {@link TagCandidate#getName()} and {@link TagCandidate#getTag()} are the same
     * and there is exactly one difference: between {@link TagCandidate.GEOCODER#DOOR} and {@link TagCandidate.GEOCODER#ZIP}
     */
    public static boolean onlyDiffIsZipAndDoor(TagCandidate tc1, TagCandidate tc2) {
        if (tc1.getName().size() != tc2.getName().size()) {
            return false;
        }
        // Counts positions where one tag is ZIP and the other is DOOR. The general tag comparison
        // ignores case, while the ZIP/DOOR test uses the exact enum names.
        int numberOfMatches = 0;
        for (int i = 0; i < tc1.getName().size(); i++) {
            if (!StringUtils.equalsIgnoreCase(tc1.getName().get(i), tc2.getName().get(i))) {
                return false;
            } else {
                // Tag lists are read at the same indices as the names, so each candidate needs at
                // least as many tags as names.
                String tag1 = tc1.getTag().get(i);
                String tag2 = tc2.getTag().get(i);
                if (!StringUtils.equalsIgnoreCase(tag1, tag2)) {
                    if ((TagCandidate.GEOCODER.ZIP.name().equals(tag1) && TagCandidate.GEOCODER.DOOR.name().equals(tag2))
                            || (TagCandidate.GEOCODER.ZIP.name().equals(tag2) && TagCandidate.GEOCODER.DOOR.name().equals(tag1))) {
                        numberOfMatches++;
                    } else {
                        return false;
                    }
                }
            }
        }
        // Exactly one swapped position is required; identical tag lists count 0 and two swaps
        // count 2, and both give false. Example: names [main, 10115] with tags [STREET, ZIP]
        // against [STREET, DOOR] counts 1 and returns true.
        return numberOfMatches == 1;
    }

	/**
	 * True when any result comes from a candidate not built from suggest features and the
	 * candidate carries a CATEGORY, LANDMARK or TOP_BRAND sub-tag or is a top admin in its
	 * knowledge context. Precision must be identical to Exact, not merely better-or-equal. An
	 * empty list gives false.
	 */
	public static boolean hasGoodOneboxCandidate(List<Result> pictureResultList) { 
		for (Result result : pictureResultList) {
			TagCandidate tc = result.getTagCandidate();
    		if (tc != null && tc.getFeaturesFromSuggest() == null
    				//contains (category or landmark or top brand or top admin) and is exact 
    				&&( tc.hasAnySubTagType(TokenType.CATEGORY, TokenType.LANDMARK, TokenType.TOP_BRAND) || tc.getKnowledgeContext().isTopAdmin())
	                &&
	                (result.getPrecision() == Precision.Exact)
				) {
				return true;
			}
        }
		
		return false;
	}
	
    /**
     * True when any result's candidate has brand tokens but no address tokens and its precision
     * reaches Medium per betterOrEquals. Results with a null candidate or a null precision are
     * skipped rather than failing.
     */
    public static boolean hasMediumBrand(List<Result> resultList) {
    	for(Result result : resultList){
    		if( null != result.getTagCandidate() && 
	            !result.getTagCandidate().isBrandEmpty() &&
	            result.getTagCandidate().isAddressEmpty() &&
	            result.getPrecision() != null && result.getPrecision().betterOrEquals(Precision.Medium) ){
    			return true;
    		}
    	}
    	return false;
    }
	
	/**
	 * Counts as a POI only when the place wrapper, its response and a non-empty POI list are all
	 * present; geocoder data is not consulted.
	 */
	public static boolean isPOI(Result result) {
		return result.getPlaceResponseWrapper() != null &&
				result.getPlaceResponseWrapper().getResponse() != null &&
				result.getPlaceResponseWrapper().getResponse().getPois() != null &&
				!result.getPlaceResponseWrapper().getResponse().getPois().isEmpty();
	}
	
	/**
	 * Only the first POI is graded, and its quantized relevance must reach Medium; the isPOI check
	 * runs first so that get(0) has an element.
	 */
	public static boolean isGoodPoi(Result result) {
		return isPOI(result) &&
				result.getPlaceResponseWrapper().getResponse().getPois().get(0).getQuantizedRelevance().betterOrEquals(Precision.Medium);
	}
	
	/**
	 * Requires street tokens, no brand tokens, a first geocoded address with a street component,
	 * and a result precision of at least Exact. The null chain short-circuits before get(0), and
	 * the result precision is expected to be set.
	 */
	public static boolean isGoodStreet(Result result) {
		return result.getTagCandidate() != null &&
				!result.getTagCandidate().isStreetEmpty() &&
				result.getTagCandidate().isBrandEmpty() && 
				result.getGeocoderResponseWrapper() != null &&
				result.getGeocoderResponseWrapper().getResponse() != null &&
				result.getGeocoderResponseWrapper().getResponse().getAddresses() != null &&
				!result.getGeocoderResponseWrapper().getResponse().getAddresses().isEmpty() &&
				result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0) != null &&
				result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getAddress() != null &&
				result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getAddress().getStreet() != null &&
				result.getPrecision().betterOrEquals(Precision.Exact);
	}
	
	/**
	 * Overload judged only by the candidate: any brand token makes it a POI, whatever the
	 * responses hold.
	 */
	public static boolean isPOI(TagCandidate tagCandidate){
		return !tagCandidate.isBrandEmpty();
	}
	
	/**
	 * Brand and admin tokens must both be present; a null candidate gives false.
	 */
	public static boolean isPOIAdmin(TagCandidate tagCandidate){
		if(tagCandidate == null)
			return false;
		return !tagCandidate.isBrandEmpty() && !tagCandidate.isAdminEmpty();
	}
	
	/**
	 * For brand-plus-admin candidates, asks the knowledge-based lookup whether the brand text is a
	 * weak category in the locale's language. The candidate's own country is used when it parses;
	 * otherwise the locale's ISO3 country is the fallback. Empty brand text gives false before the
	 * lookup runs.
	 */
	public static boolean isWeakCategoryAdmin(TagCandidate tagCandidate, Locale locale){
		if(!isPOIAdmin(tagCandidate))
			return false;

		String query = tagCandidate.getBrand("");
		ACLanguage language = ACLanguage.parse(locale.getLanguage());
		// Parsed even when the candidate's country is available, because it is only chosen
		// afterwards as the fallback.
		ACCountry dft = KnowledgeUtil.getInstance().parseACCountry(locale.getISO3Country());
		ACCountry country = KnowledgeUtil.getInstance().parseACCountry(tagCandidate.getCountry());

		return !StringUtils.isEmpty(query) && OneboxRankerConstant.isWeekCategoryFromKnowledge(query, language, country == null ? dft : country);
	}
	
	/**
	 * Needs at least one geocoded address and then scans the tag names. DOOR, STREET and either
	 * CITY or LOCALITY must all appear, and BRAND must not. Example: [DOOR, STREET, CITY] gives
	 * true, [STREET, CITY] lacks a door and gives false, and adding BRAND to the first also gives
	 * false. Once an address exists, the tag candidate must be non-null.
	 */
	public static boolean isFullAddress(Result result){
    	if(result.getGeocoderResponseWrapper() != null &&
        		result.getGeocoderResponseWrapper().getResponse() != null &&
        		result.getGeocoderResponseWrapper().getResponse().getAddresses() != null &&
        		!result.getGeocoderResponseWrapper().getResponse().getAddresses().isEmpty()) {

    		TagCandidate tc = result.getTagCandidate();
    		boolean door = false, street = false, city = false, brand = false;
    		for(String tag : tc.getTag()){
	        	if(tag.equals(TagCandidate.GEOCODER.DOOR.name()))
	        		door = true;
	        	else if(tag.equals(TagCandidate.GEOCODER.STREET.name()))
	        		street = true;
	        	else if(tag.equals(TagCandidate.GEOCODER.CITY.name()) || tag.equals(TagCandidate.GEOCODER.LOCALITY.name()))
	        		city = true;
	        	else if(tag.equals(TagCandidate.PLACES.BRAND.name()))
	        		brand = true;
	        	
	        }
	        if(door && street && city && !brand)
	        	return true;
    	}
    	return false;
    }
	
	/**
	 * One token brand query (tag is BrandWithCountry or Brand). Precision >= Medium and
	 * either distance >= Medium or an airport is among the POIs.
	 */
    public static boolean singleTokenGoodPOI(Result result){
  	
    	Precision precision = result.getPrecision();
    	Distance distance = result.getDistance();
    	TagCandidate tc = result.getTagCandidate();
 
    	if(tc == null) {
    	    return false;
    	}
    	
		// BrandWithCountry qualifies on its own; otherwise the candidate needs brand tokens and
		// exactly one name entry.
		if(tc.isBrandWithCountry() || 
				(!tc.isBrandEmpty() &&
				(tc.getName() != null) && 
        		(tc.getName().size() == 1))) {
            // Distance and airport are OR-ed, so a far-away result with an airport POI still
            // passes; precision and distance must be non-null at this point.
            if(
                (precision.betterOrEquals(Precision.Medium)) &&
                 (distance.betterOrEquals(Distance.Medium) ||
                  containsAirport(result)) 
                ){
                return true;
            }
    	}
    	return false;
    }
    
    /**
     * Looks only at place results and returns true if any POI has a non-empty airport code. A
     * missing wrapper, a missing response or an empty POI list gives false.
     */
    public static boolean containsAirport(Result result){
		// For places
		if (result.getPlaceResponseWrapper() != null && result.getPlaceResponseWrapper().getResponse() != null) {

			if (CollectionUtils.isEmpty(result.getPlaceResponseWrapper().getResponse().getPois())) {
				return false;
			}
			
			for (POI placeSuggestion : result.getPlaceResponseWrapper().getResponse().getPois()) {
				if (StringUtils.isNotEmpty(placeSuggestion.getAirportCode())) {
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * The first geocoded address must be of an admin type and the candidate must have no brand
     * tokens, so a brand query that geocodes to a city is not treated as admin. A null result
     * gives false.
     */
    public static boolean isAdmin(Result result){
    	if(result != null &&
    			result.getGeocoderResponseWrapper() != null &&
        		result.getGeocoderResponseWrapper().getResponse() != null &&
        		result.getGeocoderResponseWrapper().getResponse().getAddresses() != null &&
        		!result.getGeocoderResponseWrapper().getResponse().getAddresses().isEmpty() &&
        		isAdmin(result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getAddressType()) &&
        		result.getTagCandidate().isBrandEmpty()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Admin types are city, top city, salvage city, locality, salvage locality, state, county and
     * zip. Calling equals on the constant makes a null type give false.
     */
    public static boolean isAdmin(AddressType addressType) {
    	if(AddressType.CITY.equals(addressType) || AddressType.TOP_CITY.equals(addressType) ||
    			AddressType.LOCALITY.equals(addressType) || AddressType.STATE.equals(addressType) || AddressType.COUNTY.equals(addressType) ||
    			AddressType.SALVAGE_CITY.equals(addressType) || AddressType.ZIP.equals(addressType) || AddressType.SALVAGE_LOCALITY.equals(addressType)) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Null-safe variant that judges a single address by its type alone.
     */
    public static boolean isAdmin(GeoCodedAddress address) {
    	if(address != null && isAdmin(address.getAddressType())) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Picks the address component that matches the address type and returns its toString. Types
     * outside the admin set, a null address or a missing component give null. Example: a LOCALITY
     * address returns the locality component's text even when a city component is also present.
     */
    public static String getAdminName(GeoCodedAddress address) {
    	if(address != null && address.getAddress() != null) {
    		AddressType addressType = address.getAddressType();
    		if(AddressType.CITY.equals(addressType) || AddressType.TOP_CITY.equals(addressType) ||
    				AddressType.SALVAGE_CITY.equals(addressType)) {
    			if(address.getAddress().getCity() == null) {
    				return null;
    			}
    			return address.getAddress().getCity().toString();
    		}
    		if(AddressType.LOCALITY.equals(addressType) || AddressType.SALVAGE_LOCALITY.equals(addressType)) {
    			if(address.getAddress().getLocality() == null) {
    				return null;
    			}
    			return address.getAddress().getLocality().toString();
    		}
    		if(AddressType.STATE.equals(addressType)) {
    			if(address.getAddress().getState() == null) {
    				return null;
    			}
    			return address.getAddress().getState().toString();
    		}
    		if(AddressType.COUNTY.equals(addressType)) {
    			if(address.getAddress().getCounty() == null) {
    				return null;
    			}
    			return address.getAddress().getCounty().toString();
    		}
    		if(AddressType.ZIP.equals(addressType)) {
    			if(address.getAddress().getPostalcode() == null) {
    				return null;
    			}
    			return address.getAddress().getPostalcode().toString();
    		}
    	}
    	return null;
    }
    
    /**
     * Uses the same type-to-component mapping as getAdminName but returns each component's
     * getOriginalName, so both methods must change together when admin types change.
     */
    public static String getOriginalAdminName(GeoCodedAddress address) {
    	if(address != null && address.getAddress() != null) {
    		AddressType addressType = address.getAddressType();
    		if(AddressType.CITY.equals(addressType) || AddressType.TOP_CITY.equals(addressType) ||
    				AddressType.SALVAGE_CITY.equals(addressType)) {
    			if(address.getAddress().getCity() == null) {
    				return null;
    			}
    			return address.getAddress().getCity().getOriginalName();
    		}
    		if(AddressType.LOCALITY.equals(addressType) || AddressType.SALVAGE_LOCALITY.equals(addressType)) {
    			if(address.getAddress().getLocality() == null) {
    				return null;
    			}
    			return address.getAddress().getLocality().getOriginalName();
    		}
    		if(AddressType.STATE.equals(addressType)) {
    			if(address.getAddress().getState() == null) {
    				return null;
    			}
    			return address.getAddress().getState().getOriginalName();
    		}
    		if(AddressType.COUNTY.equals(addressType)) {
    			if(address.getAddress().getCounty() == null) {
    				return null;
    			}
    			return address.getAddress().getCounty().getOriginalName();
    		}
    		if(AddressType.ZIP.equals(addressType)) {
    			if(address.getAddress().getPostalcode() == null) {
    				return null;
    			}
    			return address.getAddress().getPostalcode().getOriginalName();
    		}
    	}
    	return null;
    }
    
    /**
     * True only when every tag is an exact admin tag and at least one of them is ZIP. Example:
     * [ZIP, STREET] returns false at STREET, and [CITY] gives false because containsZip stays
     * false. A null candidate, null tags or an empty tag list give false.
     */
    public static boolean isZipAdmin(TagCandidate tagCandidate){
    	boolean containsZip = false;
    	if(tagCandidate != null && tagCandidate.getTag() != null) {
    		for(String tag: tagCandidate.getTag()){
    			Tag internalTag = Tag.valueOf(tag);
    			if(Tag.ZIP.equals(internalTag)) {
    				containsZip = true;
    			}
    			// any tag that is not an exact admin means this is not a zip admin
    			if (!Tag.isExactAdmin(internalTag)) {
					return false;
				}
    		}
    		return containsZip;
    	}
    	return false;
    }
    
    /**
     * Null-safe wrapper over the candidate overload.
     */
    public static boolean isZipAdmin(Result result){
    	if (result == null) {
			return false;
		}else {
			return isZipAdmin(result.getTagCandidate());
		}
    }
    
    /**
     * True when any result passes isAdmin(Result); an empty list gives false.
     */
    public static boolean containsAdminResult(List<Result> resultList) {
    	for(Result result : resultList) {
    		if(isAdmin(result))
    			return true;
    	}
    	return false;
    }

	/**
	 * Prefixes the id with P- to form a POI id; string concatenation turns a null origId into the
	 * text P-null.
	 */
	public static String getPoiId(String origId) {
		return "P-" + origId;
	}
	
	/**
	 * One token brand query (tag is BrandWithCountry or Brand). Distance >= Medium,
	 * precision >= Medium.
	 */
	public static boolean singleTokenGoodPOI(Precision precision, TagCandidate tc, Distance distance) {

		if(tc == null) {
    	    return false;
    	}
    	
		// Uses the same candidate test as the Result overload but has no airport exception, so
		// distance must reach Medium; both precision and distance must be non-null.
		if(tc.isBrandWithCountry() ||
		   (
		    tc.isBrandEmpty() == false &&
		    tc.getName() != null && 
        	tc.getName().size() == 1)
         )
        {
			if(
			   (precision.betterOrEquals(Precision.Medium)) &&
			   (distance.betterOrEquals(Distance.Medium)) 
                )
			{
				return true;
			}
        }
		return false;
    }

	/**
	 * Raises only Medium to MediumExact; every other grade is returned unchanged, and a null
	 * precision cannot be passed.
	 */
	public static Precision increasePrecision(Precision precision) {
		if(precision.equals(Precision.Medium)) {
			return Precision.MediumExact;
		}
		return precision;
	}
	
    /**
     * Requires an admin per isAdmin, precision identical to Exact, and importance at least
     * Important.
     */
    public static boolean isExactImportantAdmin(Result result) {
    	return isAdmin(result) && 
    			result.getPrecision() == Precision.Exact &&
    			result.getImportance().betterOrEquals(Importance.Important);
    }
    
    /**
     * Checks only the type of the first geocoded address; unlike isAdmin, brand tokens do not
     * matter here.
     */
    public static boolean isState(Result result) {
    	if(result != null &&
    			result.getGeocoderResponseWrapper() != null &&
        		result.getGeocoderResponseWrapper().getResponse() != null &&
        		result.getGeocoderResponseWrapper().getResponse().getAddresses() != null &&
        		!result.getGeocoderResponseWrapper().getResponse().getAddresses().isEmpty()) {
    		AddressType addressType = result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getAddressType();
    		if(AddressType.STATE.equals(addressType)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * True for a brand on a street with no door, each part read as space-joined text.
     */
    public static boolean isBrandStreetPath(TagCandidate tc){
    	String brandStr = tc.getBrand(" ");
		String streetStr = tc.getStreet(" ");
		String doorStr = tc.getDoor(" ");

		return !StringUtils.isEmpty(brandStr) && !StringUtils.isEmpty(streetStr) && StringUtils.isEmpty(doorStr);
    }
    
    /**
     * Outside the CN region, flags a street that is one space-separated token shorter than six
     * characters. Example: street Elm is one token of length 3 and returns true, while Sunset (6
     * characters) and Elm Road (two tokens) return false. In CN the check always returns false.
     */
    public static boolean isBadStreetPath(TagCandidate tc) {
    	if (Region.getCurrentRegion() == Region.CN) {
    		return false;
    	}
    	String streetStr = tc.getStreet(" ");
		if(StringUtils.isEmpty(streetStr)) {
			return false;
		} else {
			String[] tokens = streetStr.split(" ");
			if(tokens.length < 2 && tokens[0].length() < 6) {
				return true;
			}
			return false;
		}
    }
    
	/**
	 * True for any result at MediumExact or better that has brand tokens. A null or empty list
	 * gives false; a null precision is skipped, but the tag candidate must be non-null.
	 */
	public static boolean hasMediumExactBrand(List<Result> resultList) {
		if(resultList == null || resultList.isEmpty() )
			return false;
    	for(Result result : resultList){
    		if(result.getPrecision() != null
    				&&
                result.getPrecision().betterOrEquals(Precision.MediumExact) &&
    			!result.getTagCandidate().isBrandEmpty() ){
    			return true;
    		}
    	}
		return false;
	}
    
    /**
     * Street without door; brand is not checked, so brand-on-street candidates also pass.
     */
    public static boolean isStreetPath(TagCandidate tc){
		String streetStr = tc.getStreet(" ");
		String doorStr = tc.getDoor(" ");

		if(!StringUtils.isEmpty(streetStr) && StringUtils.isEmpty(doorStr))
			return true;

		return false;
	}
	
	
	/**
     * Checks for the CITY/BRAND or CITY/BRAND/COUNTRY tag pattern.
     *
     * @param tc input {@link TagCandidate}
     * @return true if the tags match one of these patterns
     */
	public static boolean isCityPOIPattern(TagCandidate tc) {
        // Positions are fixed, so CITY must come first; BRAND/CITY does not match.
        List<String> tagTypes = tc.getTag();
		//City/PL || City/PL/Country
        return (tagTypes.size() == 2 && tagTypes.get(0).equals(Tag.CITY.name())&& tagTypes.get(1).equals(Tag.BRAND.name()))
                ||
                (tagTypes.size() == 3 && tagTypes.get(0).equals(Tag.CITY.name()) && tagTypes.get(1).equals(Tag.BRAND.name())&&  tagTypes.get(2).equals(Tag.COUNTRY.name()));
	}

	/**
	 * Reads the per-attribute score of the first geocoded address and counts a float score of 1 or
	 * more as exact. A missing address, score, map or attribute key gives false.
	 */
	public static boolean containsExactAdminAttribute(Result result, AddressAttribute attribute) {
		GeoCodedAddress address = getAddressInResult(result);
		if (null == address) {
			return false;
		} else {
			if (address.getScore() != null && address.getScore().getScoreMap() != null &&
					address.getScore().getScoreMap().containsKey(attribute)) {
				return  address.getScore().getScoreMap().get(attribute).getFloatScore() >= 1;
			}
			return false;
		}
	}


	/**
	 * Judge if a result is is an exact matching result of City.
	 */
    public static boolean isCityExact(Result result){
  	
    	GeoCodedAddress address = getAddressInResult(result);

    	if(null == address){
    		return false;
    	}
    	else{
    		if(address.getAddressType() == AddressType.CITY || 
    		   address.getAddressType() == AddressType.SALVAGE_CITY ||
    			address.getAddressType() == AddressType.TOP_CITY
    			){
    			// Precision comes from the address itself via getPrecision(null), not from the
    			// Result's aggregated precision.
    			return address.getPrecision(null) == Precision.Exact;
    		}
    		else{
    			return false;
    		}
    	}
    }

	/**
	 * Judge if a result is is an exact matching result of County.
	 */
    public static boolean isCountyExact(Result result){
  	
    	GeoCodedAddress address = getAddressInResult(result);

    	if(null == address){
    		return false;
    	}
    	else{
    		if(address.getAddressType() == AddressType.COUNTY){
    			// Only the COUNTY type qualifies, judged by the address's own precision.
    			return address.getPrecision(null) == Precision.Exact;
    		}
    		else{
    			return false;
    		}
    	}
    }
    
	/**
	 * Judge if a result is is an exact matching result of Locality.
	 */
	public static boolean isLocalityExact(Result result) {

		GeoCodedAddress address = getAddressInResult(result);

		if(null == address) {
			return false;
		}
		else {
			if((address.getAddressType() == AddressType.LOCALITY) || 
				(address.getAddressType() == AddressType.SALVAGE_LOCALITY) ) {
				// Locality and salvage locality need the address's own precision to be identical
				// to Exact.
				return address.getPrecision(null) == Precision.Exact;
			}
			else if (address.getAddressType() == AddressType.LOCALITY) {
				return address.getScore().getScoreMap().containsKey(AddressAttribute.LOCALITY) &&
						address.getScore().getScoreMap().get(AddressAttribute.LOCALITY).getFloatScore() >= 1;
			}
			else{
				return false;
			}
		}
	}

	/**
	 * Shared accessor for the first geocoded address. It returns null when the wrapper or response
	 * is absent or the address list is empty, and callers here treat null as no match.
	 */
	protected static GeoCodedAddress getAddressInResult(Result result) {
		if(null == result.getGeocoderResponseWrapper() ||
		   null == result.getGeocoderResponseWrapper().getResponse() ||
		   CollectionUtils.isEmpty(result.getGeocoderResponseWrapper().getResponse().getAddresses())){
			return null;
		}
		else {
			return result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0);
		}
	}

	public static boolean isStreetOnly(TagCandidate tc){
		// Street alone or street with country, as decided by the candidate's own flags.
		return	( tc.isStreetWithCountry() ) || tc.isStreetOnly();
	}
	
	/**
	 * Checks whether query is street / door pattern.
	 *
	 * @param tc input TagCandidate
	 * @return true if given TagCandidate contains street and door and no brand
	 */
	public static boolean isStreetDoorPattern(TagCandidate tc) {
		return tc.isStreetEmpty() == false && tc.isDoorEmpty() == false && tc.isBrandEmpty();
	}


	/**
	 * Checks whether the tags are CITY/STREET, optionally followed by DOOR,
	 * COUNTRY or DOOR/COUNTRY.
	 */
	public static boolean isCityStreetPattern(TagCandidate tc){
		List<String> tagTypes = tc.getTag();
		// Each branch fixes both the length and every position, so extra or reordered tags never
		// match; [CITY, STREET, DOOR, COUNTRY] matches but [CITY, STREET, COUNTRY, DOOR] does not.
		return (tagTypes.size() == 2 && tagTypes.get(0).equals(Tag.CITY.name()) && tagTypes.get(1).equals(Tag.STREET.name()) )
		|| (tagTypes.size() == 3 && tagTypes.get(0).equals(Tag.CITY.name()) && tagTypes.get(1).equals(Tag.STREET.name()) && tagTypes.get(2).equals(Tag.COUNTRY.name()))
		|| (tagTypes.size() == 3 && tagTypes.get(0).equals(Tag.CITY.name()) && tagTypes.get(1).equals(Tag.STREET.name()) && tagTypes.get(2).equals(Tag.DOOR.name()))
		|| (tagTypes.size() == 4 && tagTypes.get(0).equals(Tag.CITY.name()) && tagTypes.get(1).equals(Tag.STREET.name()) && tagTypes.get(2).equals(Tag.DOOR.name()) && tagTypes.get(3).equals(Tag.COUNTRY.name()));
	}

	/**
	 * Checks whether the first geocoded address of the result reaches the given precision.
	 */
	public static boolean isBetterAddressResult(Result result, Precision precision) {
		if (result.getGeocoderResponseWrapper() == null) {
			return false;
		}
		if(result.getGeocoderResponseWrapper().getResponse() == null){
			return false;
		}
		// Uses the first address's own precision, so the order of addresses in the response
		// decides the outcome.
		return result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0).getPrecision(null).betterOrEquals(precision);
	}


	public static boolean isCategoryPath(TagCandidate tc){
		// True when the candidate has a category and a door or a street is present; the ternary
		// turns noDoorStreet into 1 or 0, so comparing with 0 is its negation. Example: category
		// plus street gives true, and category alone gives false.
		boolean hasCategory = tc.isHasCategory();
		boolean noDoorStreet = (StringUtils.isEmpty(tc.getDoor(" ")) && StringUtils.isEmpty(tc.getStreet(" ")));

		return (noDoorStreet ? 1:0)==0 && hasCategory;
	}


	/**
	 * Returns true if the {@link TagCandidate} is a single exact admin tag,
	 * optionally followed by a country tag.
	 */
	public static boolean isSingleAdminCandidate(String query, TagCandidate tc) {
		List<String> tags = tc.getTag();
		if (tags == null) { return false; }
		if (tags.size() == 1) {
			Tag tag = Tag.fromString(tags.get(0));
			if (tag != null && OneboxTagHelper.isExactAdminTag(tag)) { return true; }
		}
		if (tags.size() == 2) {
			Tag tag1 = Tag.fromString(tags.get(0));
			Tag tag2 = Tag.fromString(tags.get(1));
			// Two tags need an exact admin first and COUNTRY second; COUNTRY first does not match,
			// and a null from fromString fails the check.
			if (tag1 != null && OneboxTagHelper.isExactAdminTag(tag1) && Tag.COUNTRY.equals(tag2)) { return true; }
		}
		return false;
	}


	/**
	 * Checks whether a single admin candidate is found inside the 0 ~ (i) range.
	 */
	public static boolean foundSingleAdminCandidate(String query, List<? extends TagCandidate> tagCandidates, int i) {
		// Scans indices 0 through i inclusive, capped at the list size. For example, i=2 on a
		// five-element list checks 0, 1 and 2, and a negative i checks nothing.
		for (int zz = 0; zz < i + 1 && zz < tagCandidates.size(); ++zz) {
			if (isSingleAdminCandidate(query, tagCandidates.get(zz))) {
				return true;
			}
		}
		return false;
	}

    /**
     * An admin result whose distance is FarAway or worse, since FarAway.betterOrEquals(distance)
     * holds only then, and whose first address lies in a country other than the request's location
     * country.
     */
    public static boolean isForeignAdmin(Result result) {
		return isAdmin(result) && Distance.FarAway.betterOrEquals(result.getDistance()) && fromForeignCountry(result);
	}

	/**
	 * Compares the request's location country with the country of the first geocoded address by
	 * identity. A missing location country or address gives false. The geocoding request wrapper
	 * must hold a request.
	 */
	private static boolean fromForeignCountry(Result result) {
		if(null != result.getGeoCodingRequestWrapper() &&
		   null != result.getGeocoderResponseWrapper() &&
		   null != result.getGeocoderResponseWrapper().getResponse() &&
		   !CollectionUtils.isEmpty(result.getGeocoderResponseWrapper().getResponse().getAddresses())){
			LocationContext lc = result.getGeoCodingRequestWrapper().getRequest().getLocationContext();
			if(lc != null && lc.getAcCountry() != null){
				GeoCodedAddress address = result.getGeocoderResponseWrapper().getResponse().getAddresses().get(0);
				if(address.getAddress() == null)
					return false;
				if(lc.getAcCountry() != address.getAddress().getCountry()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A POI result at MediumNear or closer, LessImportant or more important, and Exact or better
	 * precision; all three grades must be set.
	 */
	public static boolean isNearyByImportantPOI(Result result) {
		return result != null && result.isPoi() && 
				result.getDistance().betterOrEquals(Distance.MediumNear) && 
				result.getImportance().betterOrEquals(Importance.LessImportant) && 
				result.getPrecision().betterOrEquals(Precision.Exact);
	}
	
	/**
	 * True when any result has a street-only candidate per isStreetOnly and precision at Exact or
	 * better; null candidates and null precisions are skipped.
	 */
	public static boolean hasExactStreetOnly(List<Result> resultList) {
		for(Result result : resultList) {
			if(result.getTagCandidate() != null && isStreetOnly(result.getTagCandidate()) &&
					result.getPrecision() != null && result.getPrecision().betterOrEquals(Precision.Exact)) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * Calling equals on Exact makes a null precision give false.
     */
    public static boolean isExactMatch(Result result){
  	
    	return Precision.Exact.equals(result.getPrecision());
    }

	/**
	 * Requires importance, precision and candidate, then checks only the response selected by
	 * isPOI: places when true, geocoder when false.
	 */
	public static boolean validResult(Result result, boolean isPOI) {
		if (null != result && result.getImportance() != null &&
				result.getPrecision() != null &&
				result.getTagCandidate() != null) {
			if (isPOI) {
				return isValidPOIResp(result.getPlaceResponseWrapper());
			} else {
				return isValidAddressResp(result.getGeocoderResponseWrapper());
			}
		}

		return false;
	}

	/**
	 * Valid means the wrapper and response are present and the POI list is non-empty.
	 */
	public static boolean isValidPOIResp(ResponseWrapper<PlaceSearchResponse> placesWrapper) {
		
		if (placesWrapper == null || placesWrapper.getResponse() == null || CollectionUtils.isEmpty(placesWrapper.getResponse().getPois())) {
			
			return false;
		}
		return true;
	}

	/**
	 * Valid means the wrapper and response are present and the address list is non-empty.
	 */
	public static boolean isValidAddressResp(ResponseWrapper<GeoCodingResponse> addressWrapper) {
		
		if (addressWrapper == null ||
				addressWrapper.getResponse() == null || CollectionUtils.isEmpty(addressWrapper.getResponse().getAddresses())) {
			return false;
		}
		
		return true;
	}
	
    /**
     * Distance must be identical to Nearby and precision identical to Exact, unlike
     * isNearByExactPOI, which uses betterOrEquals.
     */
    public static boolean isNearybyExactAdmin(Result result){
    	return result != null && 
    			isAdmin(result) &&
    			result.getDistance() == Distance.Nearby &&
    			result.getPrecision() == Precision.Exact;
    }
    
    /**
     * POI result at Nearby or closer with precision at Exact or better; distance and precision
     * must be set.
     */
    public static boolean isNearByExactPOI(Result result){
    	return result != null && 
    			result.isPoi() &&
    			result.getDistance().betterOrEquals(Distance.Nearby) &&
    			result.getPrecision().betterOrEquals(Precision.Exact);
    }
    
    /**
     * For a POI-conjunction-POI candidate, builds a one-token BRAND candidate from the name and
     * sub-tag type at index 2, or at index 0 when the request language is zh. The source needs at
     * least three name and sub-tag entries. Any other candidate gives null.
     */
    public static TagCandidate extractAnchorPoiCandidate(TagCandidate tagCandidate, OneboxRequest oneboxRequest){
    	if(RequestHelper.isPoiConjPoi(tagCandidate)) {
    		TagCandidate anchorPoiCandidate = new TagCandidate();
    		anchorPoiCandidate.getTag().add(Tag.BRAND.name());
    		int index = 2;
    		if(oneboxRequest != null && oneboxRequest.getLocale() != null && 
    				oneboxRequest.getLocale().getLanguage().equals("zh")){
    			index = 0;
    		}
    		anchorPoiCandidate.getName().add(tagCandidate.getName().get(index));
        	anchorPoiCandidate.getSubTagTypes().add(tagCandidate.getSubTagTypes().get(index));
    		return anchorPoiCandidate;
        }
        return null;
    }
    
    /**
     * Mirror of extractAnchorPoiCandidate: index 0 normally and 2 for zh, so the two always take
     * opposite ends and position 1 is used by neither.
     */
    public static TagCandidate extractQueryCandidate(TagCandidate tagCandidate, OneboxRequest oneboxRequest){
    	if(RequestHelper.isPoiConjPoi(tagCandidate)) {
    		TagCandidate queryCandidate = new TagCandidate();
    		queryCandidate.getTag().add(Tag.BRAND.name());
    		int index = 0;
    		if(oneboxRequest != null && oneboxRequest.getLocale() != null && 
    				oneboxRequest.getLocale().getLanguage().equals("zh")){
    			index = 2;
    		}
    		queryCandidate.getName().add(tagCandidate.getName().get(index));
    		queryCandidate.getSubTagTypes().add(tagCandidate.getSubTagTypes().get(index));
    		return queryCandidate;
        }
        return null;
    }
    
    /**
     * Returns the first POI, or null when the result, wrapper or response is missing or the POI
     * list is empty.
     */
    public static POI getFirstPlace(Result result) {
    	if(result != null && result.getPlaceResponseWrapper() != null &&
				result.getPlaceResponseWrapper().getResponse() != null &&
        		!CollectionUtils.isEmpty(result.getPlaceResponseWrapper().getResponse().getPois())) {
    		return result.getPlaceResponseWrapper().getResponse().getPois().get(0);
    	}
    	return null;
    }
    
	public static boolean intentNotMatch(Suggestion suggestion, Intent intent) {
		return !intentMatch(suggestion, intent);
	}

	/**
	 * ONEBOX_AROUND accepts any suggestion. Otherwise PLACE suggestions match PLACE or
	 * ONEBOX_PLACE, ADDRESS suggestions match ADDRESS or ONEBOX_ADDRESS, and every other pairing
	 * gives false.
	 */
	public static boolean intentMatch(Suggestion suggestion, Intent intent) {
    	
		if(intent == Intent.ONEBOX_AROUND) {
			return true;
		}
		Suggestion.SuggestionType suggestionType = suggestion.getType();
		
		if(suggestionType == Suggestion.SuggestionType.PLACE && (intent == Intent.PLACE || intent == Intent.ONEBOX_PLACE)) {
    		return true;
    	}
		if(suggestionType == Suggestion.SuggestionType.ADDRESS && (intent == Intent.ADDRESS || intent == Intent.ONEBOX_ADDRESS)) {
			return true;
    	}
    	return false;
    }
	
	/**
	 * Looks up the engine configured for the suggestion's address country by its ISO3 name and
	 * compares it by identity with TNGEOCODER. A missing address or country gives false before the
	 * lookup.
	 */
	public static boolean addressEngineIsTnGeoCoder(RequestWrapper<OneboxRequest> requestWrapper, Suggestion suggestion) {
		EngineConfig addressEngines = requestWrapper.getRequest().getAddressEngines();
		if (
			suggestion.getAddress() != null &&
			suggestion.getAddress().getAddress() != null &&
			suggestion.getAddress().getAddress().getCountry() != null &&
			AddressEngine.TNGEOCODER == (AddressEngine) addressEngines.getEngine(suggestion.getAddress().getAddress().getCountry().getIso3Name())
				) {
			return true;
		}

		return false;
	}

	/**
	 * Configured onebox maximum, plus one when unification is enabled; a configured 5 becomes 6.
	 */
	public static int getMaxCandidates(OneboxRequest request) {
		int result = OneboxConfig.getOneboxMaxCandidate();
		if(request.isEnableUnification()){
			result = result + 1;
		}
		
		return result;
	}

}
