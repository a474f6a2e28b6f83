/*
 * Turns a geographic point into a LocationContext by running a city-level reverse geocoding (RGC)
 * search and copying the address fields of the result. createLocationContext calls quickFullRGC,
 * which builds the RGCRequest, wraps it in a RequestWrapper and sends it to the RGC service from
 * ServiceFactory. getLocale parses the caller's locale string for that request.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * create LocationContext based on GepPoint
 * 
 */
public class LocationContextUtil {

    /**
     * create LocationContext based on GepPoint
     * 
     * @param gp
     *            GepPoint
     * @param localeStr
     *            the locale as string format
     * @return the LocationContext
     */
    public static LocationContext createLocationContext(GeoPoint gp, String localeStr) {
        StdAddress address = quickFullRGC(gp, localeStr);

        LocationContext lc = new LocationContext();
        // When reverse geocoding yields no address, an empty LocationContext is returned rather
        // than null.
        if (null != address) {
            lc.setAcCountry(address.getCountry());
            lc.setState(address.getState());
            lc.setCounty(address.getCounty());
            lc.setCity(address.getCity());
            lc.setLocality(address.getLocality());
            lc.setLanguage(address.getLanguage());
            lc.setPostalcode(address.getPostalcode());
            lc.setSubLocality(address.getSubLocality());
        }

        return lc;
    }

    /**
     * quick RGC GeoPoint with whole address object in response
     * 
     * @param gp
     *            the GepPoint
     * @return the StdAddress
     */
    static public StdAddress quickFullRGC(GeoPoint gp, String localeStr) {		
		// gp is read directly, so it must not be null.
		RGCRequest request = new RGCRequest();		
		request.setSearchLat(gp.getLatitude());
		request.setSearchLon(gp.getLongitude());
		request.setRequestType(RGCRequest.RequestType.CITY);
		// If getLocale cannot parse the string, the request's locale stays unset instead of
		// failing.
		Locale locale = getLocale(localeStr);
		if (null != locale) {
			request.setLocale(locale);
		}
		RequestWrapper<RGCRequest> rgcRequestWrapper = new RequestWrapper<>();
		rgcRequestWrapper.setRequest(request);
    	try {
    		ResponseWrapper<?> rgcResponseWrapper = ServiceFactory.getRGCService().search(rgcRequestWrapper);    	
	    	// Each link of the response chain is null-checked, and the response is cast to
	    	// RGCResponse; a missing link or a SearchFlowException makes the method return null.
	    	if (null != rgcResponseWrapper && null != rgcResponseWrapper.getResponse()
	    			&& null != ((RGCResponse) rgcResponseWrapper.getResponse()).getAddress()) {
	    		return ((RGCResponse) rgcResponseWrapper.getResponse()).getAddress().getAddress();    		
	    	} 
    	} catch(SearchFlowException e) {
    		e.printStackTrace();
    	}
		
		return null;
	}	

    /**
	 * Get locale
	 * 
	 * @param localeStr
	 *            String format locale info
	 * @return the locale
	 */
	public static Locale getLocale(String localeStr) {
		if (StringUtils.isEmpty(localeStr)) {
			return null;
		}
		// Hyphens and underscores both act as separators, so "en-US" and "en_US" give the same two
		// parts; "de_DE_POSIX" gives three parts with variant POSIX, while "en" gives one part and
		// "a-b-c-d" four, and both yield null.
		String[] strs = localeStr.replaceAll("-", "_").split("_");
		if (strs.length < 2 || strs.length > 3) {
			return null;
		}
		String language = "";
		String country = "";
		String variant = "";
		if (strs.length == 2) {
			language = strs[0];
			country = strs[1];
		} else if (strs.length == 3) {
			language = strs[0];
			country = strs[1];
			variant = strs[2];
		}
		return new Locale(language, country, variant);
	}
}
