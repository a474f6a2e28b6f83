/*
 * Turns one city admin-center record into an index document. The document holds city names in
 * several forms, state, optional county, point, postal code and population-based priorities. It
 * also holds geohash cells taken from the street index and "city state" full names with a top-city
 * flag. Geohash lookup opens the street index for the country or state and caches, per street
 * document, its 5-character street_geohash terms. It then searches for street documents whose
 * exact city term equals the standardized city and joins their cells. The reader, searcher and
 * cache persist across getDoc calls and are rebuilt only when the index directory name changes.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.index.address.admin.TopCity;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.knowledge.cityalias.CityAliasUtil;
import com.fenvovel.onboard.search.address.datatype.MaskValue;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.onboard.db.model.TgMaskValue;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class CityDocCreator extends AbstractDocCreator {
    /**
     * A region-wide top-city list, consulted by addFullName to set the "top" flag.
     */
    private TopCity topCity = TopCity.getInstance(Region.getCurrentRegion());
    /**
     * The root folder holding the per-country street indexes. When it is null, no geohash field is
     * added.
     */
    private File streetIndex = null;
    
    /**
     * Records whose admin type value does not equal this case-insensitively are skipped. The field
     * is protected, so it can be reassigned.
     */
    protected String type = "city";
    
    /**
     * Shared across getDoc calls so one street index is opened once per directory instead of once
     * per city.
     */
    private File currentFile = null;
    private IndexReader currentReader = null;
    private IndexSearcher currentSearcher = null;

    public CityDocCreator(ACCountry country, File streetIndex) {
        super(country);
        this.streetIndex = streetIndex;
    }

    @Override
    protected UnifiedInputDocument getDoc(TnGeoObject tnGeoObject) {
        UnifiedInputDocument doc = new UnifiedInputDocument();
        try {
            TnGeoAdminCenterRecord adminCenter = (TnGeoAdminCenterRecord) tnGeoObject;
            if (adminCenter == null || !StringUtils.equalsIgnoreCase(adminCenter.getAdminType().getValue(), type)) {
                return null;
            }
            // Maps a language to the raw city names in that language. It is filled by addCityName
            // and read by addFullName, so those calls must stay in this order.
            Map<String, Set<String>> cityMap = new HashMap<String, Set<String>>();
            addId(adminCenter, doc);
            addCityName(adminCenter, doc, cityMap);
            if (AdminConfigurationHelper.getInstance().isEnable(country, "county"))
            	addCounty(adminCenter, doc);
            addState(adminCenter, doc);
            addCityState(doc);
            addPoint(adminCenter, doc);
            // Reads the stored state and city fields already on doc, so it must run after
            // addCityName and addState.
            addGeoHash(doc);
            addFullName(adminCenter, cityMap, doc);
            addPopulation(adminCenter, doc);
            addQuantizedPopularity(adminCenter, doc);
            addType(doc, type);
            addCountry(doc);
            addPostalCode(adminCenter, doc);
            if (Region.is(Region.CN)){
            	addMaskValue(adminCenter, doc);
            	InformationCacher.addCitiesInState(getStateOfficalName(adminCenter), getCityOfficalName(adminCenter));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }

	private void addMaskValue(TnGeoAdminCenterRecord adminCenter, UnifiedInputDocument doc) {
		// A city that is a capital of either its country or its state gets CAPITAL_CITY, and every
		// other city gets NORMAL. The field is stored as the enum ordinal.
		int maskValue = adminCenter.getMaskValue();
		if (TgMaskValue.contain(maskValue, TgMaskValue.CAPITAL_OF_COUNTRY) ||
				TgMaskValue.contain(maskValue, TgMaskValue.CAPITAL_OF_STATE)) {
			doc.addField("mask_value", MaskValue.CAPITAL_CITY.ordinal());
		} else {
			doc.addField("mask_value", MaskValue.NORMAL.ordinal());
		}		
	}

	private void addGeoHash(UnifiedInputDocument doc) {
		if (streetIndex == null)
			return;
		List<String> langs = LanguageConfigHelper.getSearchedLanguage(country);
    	if (CollectionUtils.isEmpty(langs)) return;
    	// The loop keeps the shortest non-empty stored state value across all searched languages.
    	// For example, "California" and "CA" give "CA". It stays empty when no state values exist.
    	String longestState = "";
    	for (String lang : langs) {
    		Object[] values = doc.getValues(AddressSchema.getFieldName_Store("state", lang));
    		if (ArrayUtils.isEmpty(values))
    			continue;
    		for (Object value : values) {
    			if (StringUtils.isEmpty((String) value))
    				continue;
    			// The current choice is replaced when it is still blank or when the candidate is
    			// shorter.
    			if (StringUtils.isBlank(longestState) 
    					  || longestState.length() > ((String) value).length()) {
    				longestState = (String) value; 
    			}
    		}
    	}
		// Languages are tried in configured order and values in stored order. Only the first city
		// name that yields a non-blank geohash is used, so at most one admin_geohash field is
		// added.
		for (String lang : langs) {
			Object[] values = doc.getValues(AddressSchema.getFieldName_Store("city", lang));
    		if (ArrayUtils.isEmpty(values))
    			continue;
    		for (Object value : values) {
    			String geoHash = getGeoHash((String) value, lang, longestState);
    			if (StringUtils.isNotBlank(geoHash)) {
    				doc.addField("admin_geohash", geoHash);
    				return;
    			}
    		}
		}
	}

	/**
	 * Looks first in <streetIndex>/<iso2>/street/<iso2> for sub-region countries or an empty state, otherwise in
	 * .../street/<state>. Both are lowercase. Falls back to the country-level directory and
	 * returns null if neither exists.
	 */
	private String getGeoHash(String city, String lang, String state) {
		File indexFile = null;
		if (StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name()) || StringUtils.isEmpty(state)) {
	       indexFile = new File(new File(new File(streetIndex,country.getIso2Name().toLowerCase()), "street"),
	    		   country.getIso2Name().toLowerCase());
		} else {
			indexFile = new File(new File(new File(streetIndex,country.getIso2Name().toLowerCase()), "street"),
					state.toLowerCase());
		}
		if(!indexFile.exists()) {
			System.out.println("[ERROR] No street index file existed (1): " + indexFile.getPath());
			indexFile = new File(new File(new File(streetIndex,country.getIso2Name().toLowerCase()), "street"),
					country.getIso2Name().toLowerCase());
			if(!indexFile.exists()) {
				System.out.println("[ERROR] No street index file existed (2): " + indexFile.getPath());
				return null;
			}
		}
		Set<String> geohash = new HashSet<String>();
		try {
			// Only the directory's last path segment is compared. When it changes, the old reader
			// is closed and the cache is rebuilt, because the cache is keyed by the doc ids of the
			// open reader.
			if (currentFile == null || !currentFile.getName().equals(indexFile.getName())) {
				if (currentReader != null) {
					currentReader.close();
					currentReader = null;
				}
				currentReader= IndexReader.open(FSDirectory.open(indexFile));
				currentSearcher = new IndexSearcher(currentReader);
				currentFile = indexFile;
				// initial cache
				initialGeoHashCache();
			} else if (currentReader == null) {
				currentReader= IndexReader.open(FSDirectory.open(indexFile));
				currentSearcher = new IndexSearcher(currentReader);
				// initial cache
				initialGeoHashCache();
			}
			
			// A street index with no 5-character geohash terms gives an empty result at once.
			if(InformationCacher.isGeohashEmpty()){
				return "";
			}
			RegionStdCache regionCache = StdCacheManager.getRegionCache(country, ACLanguage.parse(lang));
			DocIdsCollector docids = new DocIdsCollector();
			// The city is standardized with the region cache for its language. A name the cache
			// does not know gives an empty result.
			Admin stdCity = regionCache.getStdAdmin(city);
			if (stdCity == null) {
				return "";
			}
			currentSearcher.search(new TermQuery(new Term(AddressSchema.STR_INDEXED_CITY_EXACT, stdCity.toString())), docids);
			for (int docid : docids.getIds()) {
				List<String> cached = InformationCacher.getGeohash(docid);
				if (cached != null) {
					geohash.addAll(cached);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The set removes duplicate cells, and the result joins them with spaces in no fixed
		// order, e.g. "abcde abcdf". After an IOException it returns whatever was gathered,
		// possibly an empty string.
		return StringUtils.join(geohash, " ");
	}

	/**
	 * Clears the cache, then walks every street_geohash term and maps each document id to the list
	 * of its 5-character terms. Terms of other lengths are ignored.
	 */
	private void initialGeoHashCache(){
		try {
			InformationCacher.clearGeohash();
			Fields fields = MultiFields.getFields(currentReader);
			if (fields != null) {
			    TermsEnum termsEnum = fields.terms("street_geohash").iterator(null);
			    DocsEnum myDocsEnum = null;
			    for (BytesRef ref = termsEnum.next(); ref != null; ref = termsEnum.next()) {
			        if (termsEnum.seekExact(ref)) {
			            String t = ref.utf8ToString();
			            if(t.length() == 5) 
			            {
			            	// The DocsEnum is reused across terms. Flags 0 ask for document ids
			            	// only, without frequencies.
			            	myDocsEnum = termsEnum.docs(null, myDocsEnum, 0);
			            	while(myDocsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS)
			            	{
			            		int docid = myDocsEnum.docID();
			            		List<String> geohash = InformationCacher.getGeohash(docid);
			            		if(geohash == null){
			            			geohash = new ArrayList<String>();
			            			InformationCacher.putGeohash(docid, geohash);
			            		}
			            		geohash.add(t);
			            	}
			            }
			        }
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each state-name record is paired with the city names of the same language. Outside CN this
	 * gives lower-cased "city state", e.g. "springfield illinois". In CN it gives state followed
	 * by city with no space. "top"="Y" is added once if any pair is in the top-city set.
	 */
	private void addFullName(TnGeoAdminCenterRecord tnGeoObject, Map<String, Set<String>> cityMap, UnifiedInputDocument doc) {
    	boolean isTop = false;
        // The raw-List cast lets the state names be read as TnGeoAdminRecord.
        for (TnGeoAdminRecord adminRecord : (List<TnGeoAdminRecord>) (List) tnGeoObject.getStateNames()) {
        	String state = "";
        	String lang = adminRecord.getName().getLanguage().getLanguage();
        	if (!cityMap.containsKey(lang)) {
        		continue;
        	}
            for (String originCity : cityMap.get(lang)) {
            	if (!Region.is(Region.CN))
            		state = (originCity + " " + adminRecord.getName().getName()).toLowerCase();
            	else
            		state = (adminRecord.getName().getName() + originCity).toLowerCase();
            	if (topCity.isInTopCitySet(country.getIso2Name(), adminRecord.getName().getName(), originCity)) {
            		isTop = true;	
            	}
            	doc.addField("fullname", state);
			}
        } 
        if (isTop) {
        	doc.addField("top", "Y");
        }
	}

	/**
	 * Official and alternative names are handled alike. A name that standardizes adds its body to
	 * the exact field. In a searched language it also adds its body to the city field, and to the
	 * city-body field its body, its original name when different, and the direction form when a
	 * direction exists. Every name is stored, its raw form and aliases go to the exact field, and
	 * it is recorded in cityMap.
	 */
	private void addCityName(TnGeoAdminCenterRecord tnGeoObject,
            UnifiedInputDocument doc, Map<String, Set<String>> cityMap) throws SQLException {
		List<String> searchLangs = LanguageConfigHelper.getSearchedLanguage(country);
        List<TGDBAttributeName> names = new ArrayList<TGDBAttributeName>(tnGeoObject.getOfficialNames());
        names.addAll(tnGeoObject.getAlternativeNames());
        for (TGDBAttributeName name : names) {
            // Each name is standardized with the cache for its own language, so names in different
            // languages can give different bodies.
            Admin admin = StdCacheManager.getRegionCache(country, name.getLanguage()).getStdAdmin(name.getName());
            String lang = name.getLanguage().getLanguage();
            if (admin != null) {
            	if (searchLangs.contains(lang)) {
            		addSZMIndexForChina(doc, AddressSchema.getFieldName("city", lang), name);
            		doc.addField(AddressSchema.getFieldName("city", lang), admin.getBody());
                	doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, lang), admin.getBody());
                	if (!admin.getBody().equalsIgnoreCase(admin.getOriginalName())) {
                		doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, lang), admin.getOriginalName());
                	}
                	if (StringUtils.isNotEmpty(admin.getDirection())) {
                		doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY, lang), KnowledgeHelper.getBodyWithDirection(admin));
                	}
            	}
            	doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT, admin.getBody());
            }
            if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName_Store("city", lang), name))
            	doc.addField(AddressSchema.getFieldName_Store("city", lang), name.getName());
            doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT, name.getName());
            List<String> aliasNames = CityAliasUtil.getCityAliasNames(country, name.getName());
            if (CollectionUtils.isNotEmpty(aliasNames)) {
            	for (String alias : aliasNames)
            		doc.addField(AddressSchema.STR_INDEXED_CITY_EXACT, alias);
            }
            addValue2Map(lang, name.getName(), cityMap);
        }
	}
    
    private void addPopulation(TnGeoAdminCenterRecord tnGeoObject, UnifiedInputDocument doc) throws SQLException {
        int population = tnGeoObject.getPopulation();
        // priority holds the raw population.
        doc.addField("priority", population);
	}

    private void addQuantizedPopularity(TnGeoAdminCenterRecord tnGeoObject, 
    		UnifiedInputDocument doc) throws SQLException {
    	int population = tnGeoObject.getPopulation();
    	double quantizedPopularity = 0.0;
        
        // Integer division happens before scaling, so the value grows by 0.01 per full 10,000. For
        // example, 25,000 gives 2, which becomes 0.02, and 1,234,567 gives 123, which becomes
        // 1.23. Populations of 20,000 or less get 0.0.
        if (population > 20000) {
        	quantizedPopularity = (population / 10000) * 0.01;
        }
        doc.addField("quantized_priority", quantizedPopularity);
	}
}
