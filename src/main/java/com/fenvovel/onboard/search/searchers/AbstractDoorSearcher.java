/*
 * Opens and caches Lucene searchers for door indexes keyed by country and state. The constructor
 * copies a map of area keys to index directory paths. initialize resolves each key to a country
 * and state name and records the directory under that StreetRegion. getSearcher then opens a
 * reader for a region on first request and keeps at most 10 in its cache.
 */
package com.fenvovel.onboard.search.searchers;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;
import com.fenvovel.onboard.search.address.helper.StreetRegion;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public abstract class AbstractDoorSearcher extends AbstractSearcher {

	protected Map<StreetRegion, IndexSearcher> searcherMap;
	protected Map<StreetRegion, File> searcherPathMap;
	protected Map<String, String> addressMap;
	protected String schemaName;
	protected Analyzer queryAnalyzer;

	/**
	 * @param addressFileMap
	 */
	public AbstractDoorSearcher(Map<String, String> addressFileMap) {
		// No single index file is used; the initialize override below replaces the file-based
		// opening done by the base class.
		super((File)null);
		searcherMap = new ConcurrentLinkedHashMap.Builder<StreetRegion, IndexSearcher>()
				.maximumWeightedCapacity(10).build();
		searcherPathMap = new HashMap<StreetRegion, File>();
		addressMap = new HashMap<String, String>();
		// The entries are copied, so later changes to the caller's map do not reach this searcher.
		addressMap.putAll(addressFileMap);
		schemaName = "address." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);
		queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(schemaName);		
	}
	
	/**
	 * The whole method is synchronized, so only one reader is opened at a time across all regions.
	 * A null result means the region is unknown or opening failed.
	 */
	public synchronized IndexSearcher getSearcher(StreetRegion streetRegion) {
		IndexSearcher indexSearcher = searcherMap.get(streetRegion);
		try {
			if (indexSearcher == null) {
				File file = searcherPathMap.get(streetRegion);
				if(file != null) {
					indexSearcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(file)));
					searcherMap.put(streetRegion, indexSearcher);
				} 
			}
		} catch (IOException e) {
		} catch (NullPointerException nul) {
		}
		return indexSearcher;
	}
	
	@Override
	public void initialize() throws IOException {
		Iterator<String> iter = this.addressMap.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			String value = addressMap.get(key);
			File file = new File(value);
			// country-state name
			String countryName = SpaceInfoUtil.getInstance().getCountry(key);
			String stateName = SpaceInfoUtil.getInstance().getState(key);
			// A key is skipped when either its country or its state name is null or empty, so no
			// StreetRegion is built with a missing part.
			if(!StringUtils.isNotEmpty(countryName) || !StringUtils.isNotEmpty(stateName)) {
				continue;
			}
			StreetRegion streetRegion = new StreetRegion(countryName, stateName);
			searcherPathMap.put(streetRegion, file);
		}
	}	
	

}
