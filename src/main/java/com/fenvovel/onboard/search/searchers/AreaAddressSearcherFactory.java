/*
 * Static entry points for address searching. Request search types are mapped to the street or
 * admin searcher singletons, and searches go to the searcher attached to each query. Country
 * support is checked against a shared set of lowercase ISO2 codes. That set is loaded through
 * InitSupporttedCountries the first time it is found empty.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;
import com.fenvovel.onboard.search.initialization.InitSupporttedCountries;
import com.fenvovel.onboard.search.initialization.InitTask;
import com.fenvovel.onboard.search.singleton.AddressAdminSearcherSingleton;
import com.fenvovel.onboard.search.singleton.AreaStreetSearcherSingleton;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * Description: Factory of address searchers
 * includes: AreaStreetSearcher and AddressAdminSearcher
 * 
 */
public class AreaAddressSearcherFactory {
    /**
     * admin regions such as city, county, country, state and neighbourhood
     */
    public static final String ADMIN = "admin";
    /**
     * street region
     */
    public static final String STREET = "street";
    public static final String DOOR = "door";
    /**
     * Shared mutable set, returned as is by getSupportedCountrySet; isSupported expects lowercase
     * ISO2 codes in it.
     */
    private static Set<String> supportedCountrySet = new HashSet<String>();
    
    /**
     * The method body is empty, so calling it has no effect.
     */
    public static void initialize(List<IndexArea> areaList) throws IOException {
    	
    }
     
	public static AreaStreetSearcher getStreetSearcher() {
		return AreaStreetSearcherSingleton.getInstance().getSingleton();
	}
	
    public static AddressAdminSearcher getAddressAdminSearcher() {
    	return AddressAdminSearcherSingleton.getInstance().getSingleton();
    }
    
    /**
     * Returns the same street singleton as getStreetSearcher.
     */
    public static AreaStreetSearcher getSubLocalitySearcher(){
    	return AreaStreetSearcherSingleton.getInstance().getSingleton();
    }
    /**
     * Street and cross-street types use the street searcher, admin region types use the admin
     * searcher, and KOR_OLD_ADDRESS also uses the street singleton. Any other type gives null,
     * which callers must handle.
     */
    public static AbstractSearcher getSearcher(GeoCodingRequest.SearchType type) throws SearchFlowException {
        AbstractSearcher searcher = null;
        switch (type) {
        case STREET:
        case XSTREET:
            searcher = getStreetSearcher();
            break;
        case LOCALITY:
        case CITY:
        case ZIP:
        case STATE:
        case COUNTY:
        case COUNTRY:
        case NEIGHBOURHOOD:
            searcher = getAddressAdminSearcher();
            break;
        case KOR_OLD_ADDRESS:
        	searcher = getSubLocalitySearcher();
			break;
        default:
            searcher = null;
        }
        return searcher;
    }
   

	public static List<Document> search(AddressSearchQuery addressSearchQuery) {
        // The query must carry its searcher; a failure inside that searcher comes back as null.
        return addressSearchQuery.getIndexSearcher().search(addressSearchQuery);
	}
	
	public static List<Document> search(AddressSearchQuery addressSearchQuery, long querytimeout) {
	    // The timeout is in milliseconds, and a search that runs out of time also returns null.
	    return addressSearchQuery.getIndexSearcher().search(addressSearchQuery,querytimeout);
	}
	
	public static boolean isSupported(ACCountry country){
	    if (null == country) {
	        return false;
	    }
	    // Loading is tried whenever the set is empty, so a failed or empty load is retried on
	    // every later call. Meanwhile the lookup simply returns false.
	    if(supportedCountrySet.size() < 1) {
	        // load the supported countries on first use
	        InitTask task = new InitSupporttedCountries();
	        try {
                task.run();
            } catch (SearchFlowException e) {
                e.printStackTrace();
            }
	    }
	    // The country's ISO2 name is lowercased with Locale.ROOT before lookup; for example "DE"
	    // is looked up as "de".
	    return supportedCountrySet.contains(country.getIso2Name().toLowerCase(Locale.ROOT));
	}
	
	public static Set<String> getSupportedCountrySet() {
        return supportedCountrySet;
    }
}
