/*
 * Builds and keeps, in static fields, the shared admin and street searchers plus a set of
 * supported country codes, and routes each search type to a searcher. initialize must run first.
 * It fills the country set from the index roots, opens the admin searcher, asks it for countries
 * near the geocode, seeds the standardization cache and then opens the street searcher. Before
 * that, the getters and getSearcher return null and isSupported is false for every country. The
 * search methods use the searcher carried by the query, not these fields.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.CountryHelper;
import com.fenvovel.onboard.commons.utils.SpaceIdUtils;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class AddressSearcherFactory {

	public static final String ADMIN = "admin";
	public static final String STREET = "street";
	
	private static StreetSearcher streetSearcher = null;
	/**
	 * Lower-case ISO2 codes of the index-root countries; initialize adds to it and nothing clears
	 * it.
	 */
	private static Set<String> supportedCountrySet=new HashSet<String>();
	
	private static AddressAdminSearcher addressAdminSearcher=null;
	
	public static void initializeAdminSearcher( Map<String, String> indexRoot) throws IOException{
	  STimer.push("initializeAdminSearcher");
	    
    // Opens the admin index only once; later calls keep the existing searcher and ignore
    // indexRoot.
    if(addressAdminSearcher==null){
      String adminPath=indexRoot.get("ADMIN");
      addressAdminSearcher=new AddressAdminSearcher(new File(adminPath));
      addressAdminSearcher.initialize();
    }
    STimer.pop();
	}
	public static void initialize(Map<String, String> indexRoot,GeoCode geocode,List<ACCountry> supportedACCountries) throws IOException{
    STimer.push("supportedCountrySet");
    // This list feeds the supported-code set, then gets US appended outside NA and goes to the
    // standardizer.
    List<ACCountry> acCountries=CountryHelper.getACCountries(SpaceIdUtils.getCountries(indexRoot));
    for(ACCountry usedCountry:acCountries){
      supportedCountrySet.add(StringUtils.lowerCase(usedCountry.getIso2Name()));
	  }
    Region.getCurrentRegion();
    if(!Region.is(Region.NA)){
      acCountries.add(ACCountry.US);
    }
    STimer.pop();
	  
    initializeAdminSearcher(indexRoot);
    STimer.push("NearByCountries");
    // Nearby countries of the geocode, or else US in NA, CHINA in CN, otherwise empty.
    Set<ACCountry> supportCountrySet=new HashSet<ACCountry>();
    Collection<ACCountry> nearByCountries=addressAdminSearcher.getNearByCountries(geocode);
    // The caller's supportedACCountries list serves as an output parameter and receives the nearby
    // countries.
    if(nearByCountries!=null)
      supportedACCountries.addAll(nearByCountries);
    if (CollectionUtils.isNotEmpty(nearByCountries)) {
      supportCountrySet.addAll(nearByCountries);
    } else {
      if (Region.is(Region.NA)) {
        supportCountrySet.add(ACCountry.US);
      } else if (Region.is(Region.CN)) {
        supportCountrySet.add(ACCountry.CHINA);
      }
    }
    
    STimer.pop();
    
    STimer.push("GeoCoder Standardizer");
    
    StdCacheManager.initialize(
        acCountries,
        supportCountrySet);
    
    StdCacheManager.getInstance();
    
    STimer.pop();
    
    STimer.push("StreetSearcher");
    // Unlike the admin searcher, a new street searcher is built on each call.
    streetSearcher=new StreetSearcher(indexRoot);
    streetSearcher.initialize();
    STimer.pop();
	}
	
	public static StreetSearcher getStreetSearcher() {
    return streetSearcher;
  }
  public static AddressAdminSearcher getAddressAdminSearcher() {
    return addressAdminSearcher;
  }

  /**
   * Types without a case here yield null.
   */
  public static AbstractSearcher getSearcher(GeoCodingRequest.SearchType ca) throws SearchFlowException {
	  switch(ca) {
	    case XSTREET:
	    case STREET:
	      return getStreetSearcher();
	    case LOCALITY:
	    case CITY:
	    case ZIP:
	    case STATE:
	    case COUNTY:
	    case COUNTRY:
	      return getAddressAdminSearcher();
	    default:
	      return null;
	  }
	}
	
	public static List<Document> search(AddressSearchQuery request) {		
		return request.getIndexSearcher().search(request);
	}
	
	public static List<Document> search(AddressSearchQuery request,long time) {
	    return request.getIndexSearcher().search(request,time);
	  }
	
	public static boolean isSupported(ACCountry acCountry){
	  if(acCountry==null)
	    return false;
	  // Both sides are lower-cased, so matching ignores case; the US added outside NA counts only
	  // if the index lists it.
	  return supportedCountrySet.contains(acCountry.getIso2Name().toLowerCase());
    }
	public static Set<String> getSupportedCountrySet(){
	  return supportedCountrySet;
	}

}
