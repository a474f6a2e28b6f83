/*
 * Collects what was learned about one query: exact, fuzzy and partial category matches, exact and
 * fuzzy chain maps, partial brands, the parsed address, airport flags and per-token
 * understandings, plus predicates over them. The category and brand lists start empty and only
 * grow through the add methods, while both chain maps stay null until set.
 * setAddressIdentifyResponse derives isGoodAdmin and isHardFiltering at call time, and the admin
 * check compares tags with the query field. So setQuery must come first, because a null query
 * makes isGoodAdmin false, and later changes to either are not reflected.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.query.knowledge.address.AddressQueryResult;
import com.fenvovel.query.knowledge.address.AddressTag;
import com.fenvovel.query.knowledge.address.AddressType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Data structure for carrying one query's query understanding information.
 */
public class QueryIdentifier {
    
	/**
	 * The category Id & score map which could be matched by exactly matched query
	 * term
	 */
	List<CategoryConfidence> exactCategoryConf = new LinkedList<CategoryConfidence>();
	/**
	 * Categories matched fuzzily; containsGoodCategory trusts only entries above 0.94 confidence.
	 */
	List<CategoryConfidence> fuzzyCategoryConf = new LinkedList<CategoryConfidence>();
	/**
	 * Filled only through addPartialCategoryConf; mightBeCategorySearch does not look at it.
	 */
	List<CategoryConfidence> partialCatConfList = new LinkedList<CategoryConfidence>();

    private AddressIdentifyResponse addressIdentifyResponse;

    /** The chain Id & score map which could be matched by exactly 
     * matched query term */
	Map<String, Double> chainIdConf;
    /**
     * Chains matched fuzzily; unlike getChainIdConf, its getter returns null when nothing was set.
     */
    Map<String, Double> fuzzyChainIdConf;
    
    List<BrandConfidence> partialBrandConfList = new LinkedList<BrandConfidence>();
    
    /**
     * Whether this query contains an airport code
     */
    boolean containsAirportCode = false;

	/**
	 * The address tag parsed from the query string
	 * (e.g. CA Bellevue "1234 ST")
	 */
	Address addressTag;
	
    /**
     * Is this a prefix airport code ?
     */
    private boolean isPrefixAirportCode = false;
    
    /**
     * Is this a airport code ?
     */
    private boolean isAirportCode = false;

    /**
     * whether a query is an "admin-only standlone" query
     */
    private boolean isGoodAdmin = false;
    
    /**
     * whether a query is a hard filtering query
     */
    private boolean isHardFiltering = false;
    private TagCandidate tagCandidate;
    /**
     * Raw query text that containsGoodAdminCandidate compares city and county tag values against,
     * ignoring case.
     */
    private String query;
    /**
     * Starts as an empty list, and the setter only replaces it with a non-empty one, so it is
     * never null.
     */
    private List<QueryTokenUnderstanding> queryTokenUnderstanding = new ArrayList<QueryTokenUnderstanding>();

    // Category could be either exact or fuzzy matched.
    public List<CategoryConfidence> getFuzzyCategoryConf() {
        return fuzzyCategoryConf;
    }

    public void addFuzzyCategoryConf(CategoryConfidence cc) {
        this.fuzzyCategoryConf.add(cc);
    }

    /**
     * Null or empty collections are ignored here and in the other collection-taking add methods,
     * so a lookup result can be passed in directly.
     */
    public void addFuzzyCategoryConf(Collection<CategoryConfidence> ccList) {
        if (CollectionUtils.isNotEmpty(ccList)) {
            this.fuzzyCategoryConf.addAll(ccList);
        }
    }

    public List<CategoryConfidence> getExactCategoryConf() {
        return exactCategoryConf;
    }

    public void addExactCategoryConf(CategoryConfidence cc) {
        this.exactCategoryConf.add(cc);
    }

    public void addExactCategoryConf(Collection<CategoryConfidence> ccList) {
        if (CollectionUtils.isNotEmpty(ccList)) {
            this.exactCategoryConf.addAll(ccList);
        }
    }

    public List<CategoryConfidence> getPartialCategoryConfList() {
        return partialCatConfList;
    }

    public void addPartialCategoryConf(CategoryConfidence cc) {
        this.partialCatConfList.add(cc);
    }

    public void addPartialCategoryConf(Collection<CategoryConfidence> ccList) {
        if (CollectionUtils.isNotEmpty(ccList)) {
            this.partialCatConfList.addAll(ccList);
        }
    }

	/**
	 * Returns an immutable empty map instead of null when no chain was set, so callers can iterate
	 * without a check. Once set, the caller's own map instance is returned.
	 */
	public Map<String, Double> getChainIdConf() {

		if (chainIdConf == null) {
			return Collections.<String, Double>emptyMap();
		}
		return chainIdConf;
	}

	public void setChainIdConf(Map<String, Double> chainIdConf) {
		this.chainIdConf = chainIdConf;
	}
    
    public List<BrandConfidence> getPartialBrandConfList() {
        return partialBrandConfList;
    }
    
    public void addPartialBrandConf(BrandConfidence bc){
        this.partialBrandConfList.add(bc);
    }
    
    public void addPartialBrandConf(Collection<BrandConfidence> bcList){
        if (CollectionUtils.isNotEmpty(bcList)){
            this.partialBrandConfList.addAll(bcList);
        }
    }

	/**
	 * True when either chain map has at least one entry, the same test mightBeChainSearch makes.
	 */
	public boolean matchBrandTag() {
		return matchExactBrandTag() || matchFuzzyBrandTag();
	}

	public boolean matchExactBrandTag() {
		return (chainIdConf != null && !chainIdConf.isEmpty());
	}

	public boolean matchFuzzyBrandTag() {
		return (fuzzyChainIdConf != null && !fuzzyChainIdConf.isEmpty());
	}

	public Address getAddressTag() {
		return addressTag;
	}

	/**
	 * True as soon as any one of street, city, state, county, locality or postal code is a
	 * non-empty string. A null tag, or one with all six empty, gives false.
	 */
	public boolean isAddressTagNotEmpty() {

		if (addressTag == null) {
			return false;
		}

		if (StringUtils.isNotEmpty(addressTag.getStreet())) {
			return true;
		}

		if (StringUtils.isNotEmpty(addressTag.getCity())) {
			return true;
		}

		if (StringUtils.isNotEmpty(addressTag.getState())) {
			return true;
		}

		if (StringUtils.isNotEmpty(addressTag.getCounty())) {
			return true;
		}

		if (StringUtils.isNotEmpty(addressTag.getLocality())) {
			return true;
		}
		// PostalCode
		if (StringUtils.isNotEmpty(addressTag.getPostalcode())) {
			return true;
		}

		return false;
	}

	public void setAddressTag(Address addressTag) {
		this.addressTag = addressTag;
	}

	public Map<String, Double> getFuzzyChainIdConf() {
		return fuzzyChainIdConf;
	}

	public void setFuzzyChainIdConf(
			Map<String, Double> fuzzyChainIdConf) {
		this.fuzzyChainIdConf = fuzzyChainIdConf;
	}

	/**
	 * Only the exact and fuzzy category lists count; partial category matches alone leave this
	 * false.
	 */
	public boolean mightBeCategorySearch() {
		return CollectionUtils.isNotEmpty(this.getExactCategoryConf()) || CollectionUtils.isNotEmpty(this.getFuzzyCategoryConf());
	}

	public boolean isExactCategorySearch() {
		return CollectionUtils.isNotEmpty(this.getExactCategoryConf());
	}

	
	public boolean mightBeChainSearch() {

		return  MapUtils.isNotEmpty(getChainIdConf()) || MapUtils.isNotEmpty(getFuzzyChainIdConf());
		
	}



	/**
	 * A null address tag gives false without consulting AddressTagQueryHelper.
	 */
	public boolean containsStreetOrAdmin() {

		if (addressTag != null) {
			return AddressTagQueryHelper.hasStreet(addressTag)
					|| AddressTagQueryHelper.hasAdmin(addressTag);
		} else {
			return false;
		}
	}

	public boolean containsStreet() {

		if (addressTag != null) {
			return AddressTagQueryHelper.hasStreet(addressTag);
		} else {
			return false;
		}

	}


	/**
	 * Any exact category counts, but a fuzzy one counts only with confidence strictly above 0.94,
	 * so 0.94 fails and 0.95 passes.
	 */
	public boolean containsGoodCategory(){
	    if (CollectionUtils.isNotEmpty(this.exactCategoryConf)) {
	        //We always trust that a exact-matched category is always good
	        return true;
	    }
	    if (CollectionUtils.isNotEmpty(this.fuzzyCategoryConf)){
	        for (CategoryConfidence cc:this.fuzzyCategoryConf)
	        {
	            if (cc.getConfidence()>0.94){ // only a very confident fuzzy match counts
	                return true;
	            }
	        }
	    }
	    return false;
	}

	public boolean containsAirportCode() {
		return containsAirportCode;
	}

	public void setContainsAirportCode(boolean containsAirportCode) {
		this.containsAirportCode = containsAirportCode;
	}

    public boolean isPrefixAirportCode()
    {
        return isPrefixAirportCode;
    }

    public void setPrefixAirportCode(boolean isPrefixAirportCode)
    {
        this.isPrefixAirportCode = isPrefixAirportCode;
    }

    public boolean isAirportCode()
    {
        return isAirportCode;
    }

    public void setAirportCode(boolean isAirportCode)
    {
        this.isAirportCode = isAirportCode;
    }

    public AddressIdentifyResponse getAddressIdentifyResponse()
    {
        return addressIdentifyResponse;
    }

    /**
     * Besides storing the response, this recomputes isGoodAdmin and isHardFiltering from it;
     * passing null sets both to false.
     */
    public void setAddressIdentifyResponse(AddressIdentifyResponse airResponse)
    {
        this.addressIdentifyResponse = airResponse;
        this.isGoodAdmin = containsGoodAdminCandidate();
        this.isHardFiltering = doHardFiltering();
    }

    /**
     * Checks the address identifier's candidates: if a candidate's leading tags
     * contain exactly one city/county tag equal to the whole query and the candidate
     * scores well, the query only contains admin, so it is a "standalone admin query".
     */
    private boolean containsGoodAdminCandidate()
    {
        boolean ret = false;
        if (addressIdentifyResponse != null)
        {
            for (AddressQueryResult candidate : addressIdentifyResponse.getResults())
            {
                List<AddressTag> queryTagList = candidate.getResult();
                if (CollectionUtils.isNotEmpty(queryTagList))
                {
                    boolean matchCity = false;
                    int matchedTagNum = 0;
                    for (AddressTag qTag : queryTagList)
                    {
                        if (qTag.getType() == AddressType.UNKNOWN){
                            //only the leading recognized tags are considered
                            break;
                        }
                        if (qTag.getType() == AddressType.CITY || qTag.getType() == AddressType.COUNTY)
                        {
                            if (qTag.getValue().equalsIgnoreCase(query))
                            {
                                matchCity = true;
                                matchedTagNum++;
                            }
                        }
                    }
                    // Example: for the query "Bellevue", a candidate scoring 0.3 with the leading
                    // tags [CITY Bellevue] qualifies. [CITY Bellevue, COUNTY Bellevue] does not,
                    // because two tags match.
                    if (candidate.getScore() >= 0.2 && matchCity && matchedTagNum == 1)
                    {
                        ret = true;
                        break;
                    }
                }

            }
        }
        
        return ret;
    }
    
    /**
     * Starts true once a response exists and becomes false when any tag of any candidate is
     * UNKNOWN or PREPOSITION. The break only leaves that candidate's loop, but nothing sets the
     * result back to true. A response with no candidates, or with only empty ones, gives true.
     */
    private boolean doHardFiltering(){
        boolean ret = false;
        if (addressIdentifyResponse != null)
        {
            ret = true;
            for (AddressQueryResult candidate : addressIdentifyResponse.getResults())
            {
                List<AddressTag> queryTagList = candidate.getResult();
                if (CollectionUtils.isNotEmpty(queryTagList)){
                    for (AddressTag att:queryTagList){
                        if (att.getType()== AddressType.UNKNOWN || att.getType()== AddressType.PREPOSITION){
                            ret = false;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public boolean isGoodAdmin()
    {
        return isGoodAdmin;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }
    
    public boolean isHardFiltering(){
        return this.isHardFiltering;
    }

    public List<QueryTokenUnderstanding> getQueryTokenUnderstanding()
    {
        return queryTokenUnderstanding;
    }

    /**
     * Null or empty input is ignored and the previous list is kept.
     */
    public void setQueryTokenUnderstanding(List<QueryTokenUnderstanding> queryTokenUnderstanding)
    {
        if (CollectionUtils.isNotEmpty(queryTokenUnderstanding)){
            this.queryTokenUnderstanding = queryTokenUnderstanding;
        }
        
    }
    
    public boolean containsAirportToken(){
        if (this.queryTokenUnderstanding!=null){
            return AirportQueryUnderstander.containsAirport(this.queryTokenUnderstanding);
        }
        return false;
    }
    
    /**
     * Reads the request rather than this object's tagCandidate. True only when the request carries
     * a tag candidate that reports itself as a suggestion candidate.
     */
    public static boolean isFromAutoSuggestion(PlaceSearchRequest query){
        TagCandidate tc = query.getTagCandidate();
        return tc!=null && tc.isSuggestionCandidate();
    }

    public TagCandidate getTagCandidate()
    {
        return tagCandidate;
    }

    public void setTagCandidate(TagCandidate tagCandidate)
    {
        this.tagCandidate = tagCandidate;
    }
}
