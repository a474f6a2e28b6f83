/*
 * Builds one street result for each document that carries stored door numbers, with the doors
 * condensed into a sorted list of ranges. addAddress decompresses and unpacks the stored door
 * numbers. getDoorTerms then standardizes each door and groups numeric bodies in a map keyed by
 * prefix and suffix text. generateDoorTerms splits each group into even and odd numbers, and
 * buildDoorRange joins runs that step by 2. Doors whose body is not numeric, and ranges whose two
 * ends have different prefixes, skip the map and are kept as raw ranges.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

/**
 * | ----------------------- DoorRangeAddressBuilder -----------------------
 * 
 * comment: to read door ranges from index, figure out prefix/suffix and return GeoCodedAddresses
 * 
 */
public class DoorRangeAddressBuilder extends AbstractAddressBuilder {
	
	/**
	 * Joins a prefix and a suffix into one map key; getPrefixSuffixFromKey splits on the same text
	 * to get them back.
	 */
	private final String KEY_SEPERATOR = "___";
    protected DoorRangeAddressBuilder() {
    }

    /**
     * @see AbstractAddressBuilder#addAddress(org.apache.lucene.document.Document, com.fenvovel.onboard.search.address.datatype.GeoCodingContext,
     *      com.fenvovel.onboard.search.address.datatype.GeoCodingRequest, java.lang.String, java.util.List)
     */
    @Override
    protected void addAddress(Document d, GeoCodingContext context, GeoCodingRequest request, String policy, List<GeoCodedAddress> results) {
        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(d, request.getLocale());
        // The display point is null here, and door ranges are attached only after parsing
        // succeeds.
        GeoCodedAddress displayAddr = buildGeoCodedAddress(richAddress, UnPacker.unpack_geocode(d), null, AddressType.STREET, request, context, policy);
        List<com.fenvovel.onboard.search.address.datatype.DoorRange> doorRanges = null;
        BytesRef ref = d.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
        // A document without the stored door number field adds nothing, so this builder returns
        // only streets that have door data.
        if (ref != null) {
            try {
            	ACCountry country = ACCountry.parse(Doc2GeocodedAddressHelper.getCountry(d));
        		// The region cache used for unpacking comes from the first language of the
        		// document's country, while getDoorTerms standardizes each door with the context's
        		// cache.
        		ACLanguage language = (ACLanguage) country.getLanguages().get(0);
        		RegionStdCache stdCache = StdCacheManager.getRegionCache(country, language);
				doorRanges = getDoorTerms(UnPacker.unpack_doornum(
						CompressionTools.decompress(ref), stdCache), context.getStdCache());
			} catch (Exception e) {
				// If any step fails, doorRanges stays null and the document is left out of the
				// results instead of being added without doors.
				e.printStackTrace();
			}
        }
        
        if (null != doorRanges) {
            // Sorts the raw and generated ranges together, because getDoorTerms appends raw ones
            // first and map entries in hash order; build removes the 0-0 ranges afterwards.
            Collections.sort(doorRanges);
            displayAddr.setDoorRanges(doorRanges);
            results.add(displayAddr);
        }
    }
    
    /**
     * Reads list positions 1 and 2 as single doors and positions 3 to 6 as ranges; position 0 is
     * not read, and the inner map keys are ignored. A list with fewer than seven entries throws.
     */
    private List<com.fenvovel.onboard.search.address.datatype.DoorRange> getDoorTerms(List<Map<String, List<DoorRange>>> twoLevelParsedDoorNumbers, RegionStdCache stdCache){
    	List<com.fenvovel.onboard.search.address.datatype.DoorRange> results = new ArrayList<com.fenvovel.onboard.search.address.datatype.DoorRange>();
    	//use a map to collect data, key is prefix + "___" + suffix
    	Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
    	List<DoorRange> singleNumbers = new ArrayList<DoorRange>();
    	//collect single door numbers (categories 1 and 2)
    	for(List<DoorRange> l : twoLevelParsedDoorNumbers.get(1).values()){
    		singleNumbers.addAll(l);
    	}
    	for(List<DoorRange> l : twoLevelParsedDoorNumbers.get(2).values()){
    		singleNumbers.addAll(l);
    	}
    	//process single number, add to map first
    	for(DoorRange dr : singleNumbers){
    		// A numeric body is keyed by its prefix name and by the conjunction, sub and suffix
    		// names joined together. Two doors that match on both therefore land in one group and
    		// can merge into one range.
    		Door door = stdCache.getStdDoorNumber(dr.getStart());
    		if(StringUtils.isNumeric(door.getBody())){
    			addValue2Map(door.getPrefixName(), door.getConjunctionName() + door.getSubName() + door.getSuffixName(), Integer.valueOf(door.getBody()), map);
    		}else{
    			com.fenvovel.onboard.search.address.datatype.DoorRange r = new com.fenvovel.onboard.search.address.datatype.DoorRange("", "", door.getBody(), door.getBody());
    			results.add(r);
    		}
    	}
    	//start to process ranges
    	List<DoorRange> rangeNumbers = new ArrayList<DoorRange>();
    	//add 4 range categories (3 to 6) to one list
    	for(List<DoorRange> l : twoLevelParsedDoorNumbers.get(3).values()){
    		rangeNumbers.addAll(l);
    	}
    	for(List<DoorRange> l : twoLevelParsedDoorNumbers.get(4).values()){
    		rangeNumbers.addAll(l);
    	}
    	for(List<DoorRange> l : twoLevelParsedDoorNumbers.get(5).values()){
    		rangeNumbers.addAll(l);
    	}
    	for(List<DoorRange> l : twoLevelParsedDoorNumbers.get(6).values()){
    		rangeNumbers.addAll(l);
    	}
    	//start to process rangeNumbers
    	for(DoorRange dr : rangeNumbers){
    		Door startDoor = stdCache.getStdDoorNumber(dr.getStart());
    		Door endDoor = stdCache.getStdDoorNumber(dr.getEnd());
    		if(StringUtils.isNumeric(startDoor.getBody()) && StringUtils.isNumeric(endDoor.getBody())){
    			// Only the prefixes of the two ends are compared; the group key takes the start
    			// door's conjunction, sub and suffix names.
    			if(StringUtils.equals(startDoor.getPrefixName(), endDoor.getPrefixName())){
    				//if prefix name is the same, we can parse door number into range and add to map
    				List<Integer> l = parseRange(Integer.valueOf(startDoor.getBody()), Integer.valueOf(endDoor.getBody()), dr.getParity());
    				addValue2Map(startDoor.getPrefixName(), startDoor.getConjunctionName() + startDoor.getSubName() + startDoor.getSuffixName(), l, map);
    			}else{
    				//if prefix name is not the same, we just add the raw range to results
	    			com.fenvovel.onboard.search.address.datatype.DoorRange r = new com.fenvovel.onboard.search.address.datatype.DoorRange("", "", startDoor.getBody(), endDoor.getBody());
	    			results.add(r);
    			}
    		}else{
    			//if one of the door number is not numeric, just add the raw range to results
    			com.fenvovel.onboard.search.address.datatype.DoorRange r = new com.fenvovel.onboard.search.address.datatype.DoorRange("", "", startDoor.getBody(), endDoor.getBody());
    			results.add(r);
    		}
    	}
    	//finally, generate all ranges and add to result
    	Iterator<Entry<String, Set<Integer>>> iterator = map.entrySet().iterator();
    	while(iterator.hasNext()){
    		Entry<String, Set<Integer>> entry = iterator.next();
    		List<String> prefixSuffix = getPrefixSuffixFromKey(entry.getKey());
    		results.addAll(generateDoorTerms(prefixSuffix.get(0), prefixSuffix.get(1), entry.getValue()));
    	}
    	return results;
    }
    
    /**
     * Parity E or O steps by 2 from start, and any other parity steps by 1. For example, 1 to 9
     * with O gives 1,3,5,7,9, and 1 to 4 with another parity gives 1,2,3,4. A start above the end
     * gives an empty list, and 0 to 0 gives nothing, so no 0-0 value reaches the map.
     */
    private List<Integer> parseRange(int start, int end, Parity parity){
    	int step = (parity == Parity.E || parity == Parity.O)? 2 : 1;
    	List<Integer> numbers = new ArrayList<Integer>();
    	if(start == end){
    		if(start != 0){//do not add 0-0 to result
    			numbers.add(start);
    		}
    	}else{
    		for(int i = start; i <= end; i = i + step){
    			numbers.add(i);
    		}
    	}
    	return numbers;
    }
	
    private Set<com.fenvovel.onboard.search.address.datatype.DoorRange> generateDoorTerms(String prefix, String suffix, Set<Integer> numbers){
		// The TreeSet keeps the ranges in their natural order and drops equal ones.
		Set<com.fenvovel.onboard.search.address.datatype.DoorRange> doorRange = new TreeSet<com.fenvovel.onboard.search.address.datatype.DoorRange>();
    	ArrayList<Integer> list_even = new ArrayList<Integer>();
    	ArrayList<Integer> list_odd = new ArrayList<Integer>();
    	
    	if(numbers == null){
    		return doorRange;
    	}
    	
    	// Splitting by parity lets buildDoorRange treat a step of 2 as continuous. For example,
    	// {1,2,3,4,5} becomes 1-5 and 2-4 instead of a single range.
    	for(Integer i : numbers){
    		if(i%2 == 0){
    			list_even.add(i);
    		}else{
    			list_odd.add(i);
    		}
    	}
    	doorRange.addAll(buildDoorRange(prefix, suffix, list_even));
    	doorRange.addAll(buildDoorRange(prefix, suffix, list_odd));
    	return doorRange;
    }
    
    /**
     * The list must be ascending, which holds because its values come from a TreeSet. Trace for
     * [8,10,14]: at 14 the gap is not 2, so 8-10 is closed and a new run starts at 14; the tail
     * step then adds 14-14. An empty list gives no ranges.
     */
    private List<com.fenvovel.onboard.search.address.datatype.DoorRange> buildDoorRange(String prefix, String suffix, List<Integer> list) {
		
		System.out.println(generateMapKey(prefix,suffix));
		
		List<com.fenvovel.onboard.search.address.datatype.DoorRange> doorTerms = new ArrayList<com.fenvovel.onboard.search.address.datatype.DoorRange>();
		if (list.size() > 0) {
			int i = 0;
			// close a range whenever the step between neighbours is not 2
			for (int j = 1; j < list.size(); j++) {
				if (list.get(j).intValue() != list.get(j - 1).intValue() + 2) {
					doorTerms.add(new com.fenvovel.onboard.search.address.datatype.DoorRange(prefix,suffix, list.get(i).intValue(), list.get(j - 1).intValue()));
					i = j;
				}
			}
			if (i < list.size()) {
				doorTerms.add(new com.fenvovel.onboard.search.address.datatype.DoorRange(prefix,suffix, list.get(i).intValue(), list.get(list.size() - 1).intValue()));
			}
		}
		
		return doorTerms;
	}
    
    /**
     * Values go into a TreeSet, so duplicates from overlapping singles and ranges collapse and the
     * numbers stay ascending.
     */
    private void addValue2Map(String prefix, String suffix, int value, Map<String, Set<Integer>> map){
    	String key = generateMapKey(prefix, suffix);
    	Set<Integer> values = map.get(key);
    	if(values == null){
    		values = new TreeSet<Integer>();
    		map.put(key, values);
    	}
    	values.add(value);
    }
    
    /**
     * Same grouping as the single-value overload, but adds every number that parseRange expanded
     * from one range.
     */
    private void addValue2Map(String prefix, String suffix, List<Integer> list, Map<String, Set<Integer>> map){
    	String key = generateMapKey(prefix, suffix);
    	Set<Integer> values = map.get(key);
    	if(values == null){
    		values = new TreeSet<Integer>();
    		map.put(key, values);
    	}
    	values.addAll(list);
    }
    
    private String generateMapKey(String prefix, String suffix){
    	// A blank prefix or suffix becomes empty, so null and whitespace-only parts share one key.
    	return (StringUtils.isBlank(prefix) ? "" : prefix) + KEY_SEPERATOR + (StringUtils.isBlank(suffix) ? "" : suffix);
    }
    
    private List<String> getPrefixSuffixFromKey(String key){
    	List<String> prefixSuffix = new ArrayList<String>();
    	// String.split drops trailing empty parts, so "A___" gives only "A" and "___" gives no
    	// parts; the length checks then default the missing parts to empty.
    	String[] prefixSuffixArrays = key.split(KEY_SEPERATOR);
    	String prefix = "";
    	if(prefixSuffixArrays.length > 0){
    		prefix = prefixSuffixArrays[0];
    	}
    	String suffix = "";
    	if(prefixSuffixArrays.length > 1){
    		suffix = prefixSuffixArrays[1];
    	}
    	prefixSuffix.add(prefix);
    	prefixSuffix.add(suffix);
		return prefixSuffix;
    }
}
