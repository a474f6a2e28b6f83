/*
 * Resolves a coordinate to a city-level standardized address, with a shared in-memory cache in
 * front of the reverse-geocoding service. Each lookup builds a key from a six-character geohash
 * and the locale's language. A hit returns the cached address; a miss sends a CITY request with a
 * 10 km radius through ServiceFactory's RGC service and caches any non-null result. quickRGC
 * reduces this to the country under a fixed en_US locale.
 */
package com.fenvovel.entity.bindings.android.embedded.util.rgc;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.bindings.android.embedded.util.LocaleUtil;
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

public class QuickRgcHelper {
    private static final Locale DEFAULT_LOCALE = new Locale("en", "US");
    private static final int GEO_HASH_KEY_LENGTH = 6;
    /**
     * Shared by all threads. ConcurrentLinkedHashMap evicts least recently used entries once its
     * capacity of 1024 is reached. Only non-null addresses are stored, so points that failed to
     * resolve are queried again on every call.
     */
    private static ConcurrentMap<String, StdAddress> rgcCache =
            new ConcurrentLinkedHashMap.Builder<String, StdAddress>().maximumWeightedCapacity(1024).build();

    public static ACCountry quickRGC(GeoPoint location) {
        ACCountry country = null;
        StdAddress address = quickFullRGC(location, DEFAULT_LOCALE);
        if (address != null) {
            country = address.getCountry();
        }

        return country;
    }

    public static StdAddress quickFullRGC(GeoPoint location, String localeString) {
        Locale locale = LocaleUtil.getLocale(localeString);
        return quickFullRGC(location, locale);
    }

    public static StdAddress quickFullRGC(GeoPoint location, Locale locale) {
        // Points in the same geohash cell with the same language share one entry, so they get the
        // address of whichever point filled that cell first.
        String key = getCacheKey(location, locale);

        if (rgcCache.containsKey(key)) {
            return rgcCache.get(key);
        }

        StdAddress address = null;
        RGCRequest rgcRequest = new RGCRequest();
        rgcRequest.setSearchLat(location.getLatitude());
        rgcRequest.setSearchLon(location.getLongitude());
        rgcRequest.setRequestType(RGCRequest.RequestType.CITY);

        rgcRequest.setRadius_in_meter(10000.0);
        // With a null locale the request keeps whatever locale RGCRequest sets by default.
        if (locale != null) {
            rgcRequest.setLocale(locale);
        }
        RequestWrapper<RGCRequest> reqWrapper = new RequestWrapper<RGCRequest>();
        reqWrapper.setRequest(rgcRequest);
        try {
            ResponseWrapper<RGCResponse> rgcResponse = ServiceFactory.getRGCService()
                    .search(reqWrapper);
            if (rgcResponse != null && rgcResponse.getResponse() != null
                    && rgcResponse.getResponse().getAddress() != null) {
                address = rgcResponse.getResponse().getAddress().getAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (key != null && address != null) {
            rgcCache.put(key, address);
        }

        return address;
    }

    private static String getCacheKey(GeoPoint location, Locale locale) {
        String geohash = CommonGeoHashUtils.getGeoHash(location.getLatitude(), location.getLongitude(), GEO_HASH_KEY_LENGTH);
        // Without a locale the language part is empty and the key ends in a bare hyphen, as in
        // "<geohash>-". With en_US the key ends in "-en".
        String language = "";
        if (locale != null) {
            language = locale.getLanguage();
        }

        return new StringBuilder(geohash).append("-").append(language).toString();
    }

}
