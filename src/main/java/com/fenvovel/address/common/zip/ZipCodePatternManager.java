/*
 * Loads the postal-code pattern definitions for the current region from an XML resource into a map
 * keyed by upper-case ISO3 country code. It also caches each country's patterns compiled into a
 * name-to-Pattern map. The single instance is built on first use through a holder class, and its
 * constructor parses the XML once. If a country list was handed to getInstanceWithCountries
 * beforehand, the constructor compiles those countries at once; getPatternMap compiles any other
 * country on demand. All of this state is static and shared by every caller.
 */
package com.fenvovel.address.common.zip;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.InputSource;

public class ZipCodePatternManager {

	/**
	 * Once set, later init calls return without reading the resource again, even if that first
	 * load failed.
	 */
	private static boolean initialized = false;
	
    /**
     * Raw beans per upper-case ISO3 code, filled from the parsed XML.
     */
    private static Map<String, List<ZipCodePatternBean>> patternMap;

    /**
     * Concurrent because getPatternMap may fill it from several threads; two threads racing on one
     * country simply overwrite each other with maps built from the same beans.
     */
    private static Map<String, Map<String, Pattern>> countryPatternMap = new ConcurrentHashMap<String, Map<String, Pattern>>();

    /**
     * Only the constructor reads this, so it has an effect only when getInstanceWithCountries is
     * the call that first loads LazyHolder; setting it later changes nothing.
     */
    private static List<ACCountry> initCountryList;
    
    private static final String PATTERN = "PATTERN";
    
    private static final String DASH = "_";

    private ZipCodePatternManager() {
		init();
		if(CollectionUtils.isNotEmpty(initCountryList)){
			initCountryPatternList(initCountryList);
		}
	}
    
    /**
     * The JVM initializes this holder on first access to INSTANCE, which gives a lazily built
     * singleton without explicit locking.
     */
    private static class LazyHolder{
    	private static final ZipCodePatternManager INSTANCE = new ZipCodePatternManager();
    }

    public static ZipCodePatternManager getInstance(){
    	return LazyHolder.INSTANCE;
    }

    public static ZipCodePatternManager getInstanceWithCountries(List<ACCountry> initCountryList){
    	ZipCodePatternManager.initCountryList = initCountryList;
    	return LazyHolder.INSTANCE;
    }
    
	public void init() {
		
		if(initialized){
			return;
		}
		// The second check under the lock makes concurrent first callers wait for one load instead
		// of parsing twice.
		synchronized (this) {
			if(initialized){
				return;
			}

			STimer.push("initZipCodePatternManager");

			loadPostalCodePatternMap();
			
			initialized = true;
		}
	}
    
    public void loadPostalCodePatternMap(){
        try{
            // The lower-cased region name is spliced into the resource file name, so each region
            // reads its own pattern file.
            String regionName = Region.getCurrentRegion().toString().toLowerCase();;
            InputStream in = SearchResourceLoader.getResourceAsStream("misc/geocoder/postalcode/postalcode_pattern_"+
                    regionName + ".xml");
            if (null != in)
            {
                byte[] buffer = null;
                int count = 0;
                try {
                // Reads in chunks sized by available(), at least one byte so each pass asks for
                // data, and appends only the bytes actually read until read returns -1.
                while (count != -1)
                {
                    byte[] tmpBuffer = new byte[Math.max(1, in.available())];
                    count = in.read(tmpBuffer);
                    if (count > 0)
                    {
                        buffer = ArrayUtils.addAll(buffer, ArrayUtils.subarray(tmpBuffer, 0 , count));
                    }
                }
                } finally {
                    in.close();
                }

                // The whole resource is buffered before parsing; any read or parse error lands in
                // the catch below.
                InputSource inputSource = new InputSource(new ByteArrayInputStream(buffer));
                SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                ZipCodePatternBeanHandler zipCodePatternBeanHandler = new ZipCodePatternBeanHandler();
                parser.parse(inputSource, zipCodePatternBeanHandler);
                patternMap = zipCodePatternBeanHandler.getZipCodePatternMap();
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }
        // With no resource for the region, or a failed load, an empty map is kept so lookups
        // return null instead of throwing.
        if (patternMap == null)
        {
        	patternMap = new HashMap<String, List<ZipCodePatternBean>>();
        }

    }

    private void initCountryPatternList(List<ACCountry> countryList) {
        for (ACCountry c : countryList) {
            initCountryPattern(c);
        }
    }

    private void initCountryPattern(ACCountry country) {
        // Keys are upper-cased ISO3 names, matching the lookups in both getters.
        String countyIso3 = country.getIso3Name().toUpperCase();

        List<ZipCodePatternBean> zipList = patternMap.get(countyIso3);
        // A country with no bean list, or an empty one, gets no cache entry.
        if (CollectionUtils.isNotEmpty(zipList)) {
            Map<String, Pattern> zipPatternMap = new HashMap<String, Pattern>();
            for (ZipCodePatternBean pb : zipList) {
                // Beans that share a pattern name overwrite each other, so the last one read wins.
                zipPatternMap.put(pb.getPatternName(), pb.compileZipPatternWithNormalization());
            }
            countryPatternMap.put(countyIso3, zipPatternMap);
        }
    }

    public List<ZipCodePatternBean> getPatternBeanList(ACCountry country) {
        // Returns the raw beans, or null for a country absent from the XML.
        return patternMap.get(country.getIso3Name().toUpperCase());
    }

    public Map<String, Pattern> getPatternMap(ACCountry country) {

    	String countryCode = country.getIso3Name().toUpperCase();
    	// Compiles on first request for a known country; a country whose bean list is empty stays
    	// uncached, so this check repeats on every call and null is returned.
    	if(ZipCodePatternManager.patternMap.containsKey(countryCode) && !ZipCodePatternManager.countryPatternMap.containsKey(countryCode))
    	{
    		initCountryPattern(country);
    	}
    	return ZipCodePatternManager.countryPatternMap.get(country.getIso3Name().toUpperCase());
    }


}
