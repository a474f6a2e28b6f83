package com.fenvovel.onboard.commons.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to get RGC information, cached by geohash and language.
 */
public class QuickRgcHelper {

    /**
     * Points that share a 6-character geohash cell, and the same language, share one cached
     * result.
     */
    private static final int GEO_HASH_KEY_LENGTH = 6;
    
    private static final Locale DEFAULT_LOCALE = new Locale("en", "US");
    
    /**
     * Holds at most 64 entries; older entries are evicted once it is full.
     */
    private static ConcurrentMap<String, StdAddress> rgcCache = new ConcurrentLinkedHashMap.Builder<String, StdAddress>().maximumWeightedCapacity(64).build();

    /**
     * get the address country
     *
     * @param lat
     * @param lon
     * @return
     */
    public static ACCountry quickRGC(double lat, double lon) {
        return quickRGC(new GeoPoint(lat, lon));
    }

    /**
     * get the address country
     *
     * @param point
     * @return
     */
    public static ACCountry quickRGC(GeoPoint point) {
        ACCountry resultCountry = null;
        
        // The country is always looked up with en_US, so it shares cache entries with other
        // English requests.
        StdAddress address = quickFullRGC(point, DEFAULT_LOCALE);
        if(address != null) {
            resultCountry = address.getCountry();
        }
        
        return resultCountry;
    }
    
    /**
     * get the full rgc result
     * 
     * @param lat
     * @param lon
     * @param locale
     * @return
     */
    public static StdAddress quickFullRGC(double lat, double lon, Locale locale) {
        return quickFullRGC(new GeoPoint(lat, lon), locale);
    }
    
    /**
     * get the full rgc result
     * 
     * @param point
     * @param locale
     * @return
     */
    public static StdAddress quickFullRGC(GeoPoint point, String locale) {
        return quickFullRGC(point, getLocale(locale));
    }
    
    /**
     * get the full rgc result
     * 
     * @param point
     * @param locale
     * @return
     */
    public static StdAddress quickFullRGC(GeoPoint point, Locale locale) {
        
        String geoHashKey = getCacheKey(point, locale);
        if (rgcCache.containsKey(geoHashKey)) {
            return rgcCache.get(geoHashKey);
        }
        
        StdAddress resultAddress = null;
        
        RGCRequest rgcRequest = new RGCRequest();
        rgcRequest.setSearchLat(point.getLatitude());
        rgcRequest.setSearchLon(point.getLongitude());
        rgcRequest.setRequestType(RGCRequest.RequestType.CITY);
        rgcRequest.setInternal(true);
        // The city lookup searches within 10000 meters of the point.
        rgcRequest.setRadius_in_meter(10000);//10 KM
        // With a null locale the request keeps its default locale, and the cache key ends with a
        // bare "-".
        if(locale != null) {
            rgcRequest.setLocale(locale);
        }
        
        RequestWrapper<RGCRequest> requestWrapper = new RequestWrapper<RGCRequest>();
        requestWrapper.setRequest(rgcRequest);
        try {
            ResponseWrapper<RGCResponse> response = ServiceFactory.getRGCService().search(requestWrapper);           
            
            if (response != null && response.getResponse() != null && response.getResponse().getAddress() != null) {
                resultAddress = response.getResponse().getAddress().getAddress();
            }
        } catch (Exception e) {
            // Any service failure is printed and swallowed, and null is returned.
            e.printStackTrace();//will not throw exception here
        }
        
        // Null results are never cached, so failed or empty lookups are retried on every call.
        if (geoHashKey != null && resultAddress != null) {
            rgcCache.put(geoHashKey, resultAddress);
        }
        
        return resultAddress;
    }
    
    private static String getCacheKey(GeoPoint point, Locale locale) {
        String geoHash = CommonGeoHashUtils.getGeoHash(point.getLatitude(), point.getLongitude(), GEO_HASH_KEY_LENGTH);
        String lang = "";
        if(locale != null) {
            lang = locale.getLanguage();
        }
        
        // Key format is geohash, dash, language, e.g. "<geohash>-en". Only the language of the
        // locale counts, not its country.
        return new StringBuilder(geoHash).append('-').append(lang).toString();
    }
    
    /**
     * Return the locale which is derived by given dash or underline separated string.
     * Two parts are read as language and country, three parts as language, variant and country.
     * 
     * @param localeValue such as zh_CN
     * @return the locale, or null if the value is empty or has not two or three parts
     */
    public static Locale getLocale(String localeValue) {
        
        if(StringUtils.isEmpty(localeValue)) {
            return null;
        }
        
        localeValue = localeValue.replaceAll("-", "_");
        
        String[] parts = localeValue.split("_");
        // E.g. "zh-CN" becomes zh_CN. "en" alone or four parts give null.
        if (parts.length < 2 || parts.length > 3) {
            return null;
        }
        
        String language = "";
        String country = "";
        String variant = "";
                
        if (parts.length == 2) {
            language = parts[0];
            country = parts[1];
        }
        else if (parts.length == 3) {
            language = parts[0];
            variant = parts[1];
            country = parts[2];            
        }
        
        return new Locale(language, country, variant);
        
    }    
    
}
