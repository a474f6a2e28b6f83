/*
 * Streams SourcePoi objects from a UTF-8 CSV file whose first row is a header. The constructor
 * opens the reader and sets up the record iterator, China-only acronym helpers, a full-to-short
 * city name map and the admin mapping. Each next call passes one CSV record, together with these
 * shared helpers, to a new PoiConverter. Iterating does not release the file, so callers must call
 * close.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.SourcePoi;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.chinalib.district.District;
import com.fenvovel.onboard.commons.utils.chinalib.district.DistrictTree;
import com.fenvovel.onboard.commons.utils.chinalib.district.impl.State;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class PoiCsvInterator  implements Iterator<SourcePoi> {
	private Iterator<CSVRecord> records;
    private Reader in;
	private AcronymHelper helper;
	private TreeSet<String> acronym;
    private GlobalNaming.ProductKey product;
    private String quarter;
    private AdminMapping adminMapping;
	private Map<String, String> cityMap = new HashMap<>();
	private Set<State> china = new HashSet<>();

	public PoiCsvInterator(File poiCSVFile, GlobalNaming.ProductKey product, String quarter) throws IOException
	{
		this.product = product;
		this.quarter = quarter;
		this.in = new InputStreamReader(new BufferedInputStream(new FileInputStream(poiCSVFile)), "UTF-8");
		// If any setup step fails, the reader is closed before the exception is rethrown, and a
		// failure while closing is attached as suppressed.
		try {

		CSVFormat csvFormat = CSVFormat.DEFAULT.withHeader();
		records = csvFormat.parse(in).iterator();

		/**
		 * specifically initialize acronymHelper for POI of china region
		 */
		if(Region.is(Region.CN)) {
			helper = new AcronymHelper();
			// The set is ordered by length only, so two different strings of equal length compare
			// as equal and only the first one added is kept.
			acronym = new TreeSet<String>(new Comparator<String>(){

    			@Override
    			public int compare(String s1, String s2) {
    				return s1.length()-s2.length();
    			}
    		});
		}

        initializationCities();

        adminMapping = new AdminMapping();
		} catch (IOException | RuntimeException e) {
			try {
				in.close();
			} catch (IOException closeEx) {
				e.addSuppressed(closeEx);
			}
			throw e;
		}
	}

	/**
	 * initialize the mapping from full city names to short city names,
	 * leaving out a few ambiguous cities
	 */
	private void initializationCities() {
		List<String> cities = Arrays.asList("中山市", "中山", "东方市", "东方", "南昌", "南昌市", "宁波", "宁波市");
		china = DistrictTree.getAllStates();
		for (State state : china) {
			for (District dist : state.getSubDists()) {
				// A district is mapped only if its full name is new and its short name is not yet
				// a value, so the first district with a given short name wins.
				if (!this.cityMap.containsKey(dist.getFullName()) && !this.cityMap.containsValue(dist.getName())) {//duplicate county/city name
					this.cityMap.put(dist.getFullName(), dist.getName());
				}
			}
		}
		// The listed names are removed after the map is built, whichever district added them.
		for (String city : cities) {
			this.cityMap.remove(city);
		}
	}

    public void close() throws IOException{
        in.close();
    }
    
	@Override
	public boolean hasNext() {
		if(records == null) return false;
		return records.hasNext();
	}

	@Override
	public SourcePoi next() {
		CSVRecord record = records.next();
		// Helpers are shared across records, and only the converter is created per record.
		return new PoiConverter(record, product, quarter, helper, acronym, cityMap, adminMapping).convert();
	}

	/**
	 * Removal is not supported and does nothing.
	 */
	@Override
	public void remove() {
	}
}
