/*
 * Opens Lucene searchers for door indexes on first use and caches them per index area. The
 * requested area's index path has "street" swapped for "door" to find the matching door area. The
 * cache is bounded by the configured door-searcher size. initialize must run first, because it
 * fills the area-to-directory map that getSearcher reads.
 */
package com.fenvovel.onboard.search.searchers;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.address.config.GeocodingConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public abstract class AbstractAreaDoorSearcher extends AbstractSearcher{
	
	protected Map<IndexArea, IndexSearcher> searcherMap;
	protected Map<IndexArea, File> searcherPathMap;
	protected String schemaName;
	protected Analyzer queryAnalyzer;
	
	
	public AbstractAreaDoorSearcher(List<IndexArea> areaList) {
		super(areaList);
		searcherPathMap = new HashMap<IndexArea, File>();
		searcherMap = new ConcurrentLinkedHashMap.Builder<IndexArea, IndexSearcher>()
				.maximumWeightedCapacity(GeocodingConfig.getDoorSearcherMaxCacheSize()).build();
		// The region name is lowercased with Locale.ROOT, so the schema name, and so the chosen
		// query analyzer, does not depend on the JVM default locale.
		schemaName = "address." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);
		queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(schemaName);		
	}
	
	public IndexSearcher getSearcher(IndexArea area) {
		IndexSearcher indexSearcher = searcherMap.get(area);
		try {
			if (indexSearcher == null && area.getIndexPath() != null) {
				// The cache is checked a second time inside the lock so that two threads asking
				// for the same uncached area do not both open a reader; the lock is the area's
				// path string object.
				synchronized (area.getIndexPath()) {
					indexSearcher = searcherMap.get(area);
					if (indexSearcher == null) {
						IndexArea doorArea = this.getDoorIndexArea(area);
						// The file is null when initialize has not run or the resolved area was
						// not in the list; then no searcher is opened and null is returned.
						File file = searcherPathMap.get(doorArea);
						if(file != null) {
							indexSearcher = new IndexSearcher(DirectoryReader.open(FSDirectory.open(file)));
							// The searcher is cached under the requested area, not the door area
							// it was opened from, so the next call for the same area hits the
							// cache.
							searcherMap.put(area, indexSearcher);
						} 
					}
				}
			}
		} catch (IOException e) {
		} catch (NullPointerException nul) {
		}
		return indexSearcher;
	}
	
	private IndexArea getDoorIndexArea(IndexArea area) {
		// replaceAll treats "street" as a regular expression and replaces every occurrence; for
		// example "/idx/street/ca" becomes "/idx/door/ca", which is then matched against known
		// paths ignoring case.
		String areaPath = area.getIndexPath().replaceAll("street", "door");
		com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea spaceArea = null;
		for(IndexArea current: searcherPathMap.keySet()) {
			if(current.getIndexPath().equalsIgnoreCase(areaPath)) {
				spaceArea = current;
				break;
			}
		}
		// When no known area has the derived door path, the requested area itself is used to look
		// up the directory.
		return spaceArea == null ? area : spaceArea;
		
	}
	
	@Override
	public void initialize() throws IOException{
		Iterator<IndexArea> iter = this.areaList.iterator();
		while(iter.hasNext()) {
			IndexArea area = iter.next();
			File file = new File(area.getIndexPath());
			searcherPathMap.put(area, file);
		}		
	}
	
	


}
