/*
 * Builds street results that carry door ranges. For each document it makes a rich address, uses
 * the default coordinates as location and STREET as type, and unpacks the address points and door
 * ranges. It then turns them into DoorRange values and attaches them sorted. Standardized house
 * numbers with non-numeric bodies become single verbatim ranges. Numeric ones are grouped by
 * prefix and suffix text into sorted sets, with ranges expanded by parity. Each group is then
 * re-split into runs of same-parity numbers two apart.
 */
package com.fenvovel.onboard.search.address.commands.addressbuilder;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.v2.AddressPoint;
import com.fenvovel.onboard.index.address.v2.util.DoorCollection;
import com.fenvovel.onboard.index.address.v2.util.DoorCollectionsHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.DoorRange;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;

public class DoorRangeAddressBuilder extends AbstractAddressBuilder {
    /**
     * Joins prefix and suffix into a map key and is later split on to recover them, so neither
     * part should itself contain three underscores.
     */
    private final String KEY_SEPERATOR = "___";

    /**
     * Only same-package code or subclasses can construct it, as AddressBuilder does for its shared
     * instance.
     */
    protected DoorRangeAddressBuilder() {

    }

    @Override
    protected void addAddress(Document document, GeoCodingContext ctx, GeoCodingRequest req, String policy, List<GeoCodedAddress> addresses) {
        RichAddress richAddress;
        if (CollectionUtils.isNotEmpty(ctx.getDisplayLanguages())) {
            richAddress = Doc2RichAddressHelper.getRichAddressByDisplay(document, ctx.getDisplayLanguages());
        } else {
            richAddress = Doc2RichAddressHelper.getRichAddress(document, req.getLocale());
        }

        GeoCode location = UnPackerFactory.getUnPacker().unpackDefaultLatLon(document);
        // A null display location makes the result's display location fall back to the unpacked
        // location.
        GeoCodedAddress geoCodedAddress = buildGeoCodedAddress(richAddress,
                location, null, AddressType.STREET, req, ctx, policy);

        List<DoorRange> doors = null;
        // If this returns null, or getDoorTerms throws (the exception is only printed), doors
        // stays null and the document yields no address. An empty list still yields an address
        // with no door ranges.
        List<DoorCollection> addressPoints = UnPackerFactory.getUnPacker().unpackAddressPointsAndDoorRange(document, ctx.getStdCache());
        if (addressPoints != null) {
            try {
                doors = getDoorTerms(addressPoints, ctx.getStdCache());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != doors) {
            // Sorted by DoorRange's natural ordering before attaching, because the map iteration
            // in getDoorTerms gives no fixed order.
            Collections.sort(doors);
            geoCodedAddress.setDoorRanges(doors);
            addresses.add(geoCodedAddress);
        }
    }

    private List<DoorRange> getDoorTerms(List<DoorCollection> addressPoints, RegionStdCache stdCache) {
        List<DoorRange> doorRanges = new ArrayList<DoorRange>();
        Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();
        for (AddressPoint point : DoorCollectionsHelper.getAddressPoints(addressPoints)) {
            Door door = stdCache.getStdDoorNumber(point.getHouseNumber());
            // A non-numeric body becomes a one-door range with empty prefix and suffix; for
            // example, body "A" gives A–A.
            if (!StringUtils.isNumeric(door.getBody())) {
                doorRanges.add(new DoorRange("", "", door.getBody(), door.getBody()));
            } else {
                // The suffix part of the key concatenates conjunction, sub name and suffix, so
                // numbers sharing prefix and that text merge into one set.
                addValue2Map(door.getPrefixName(), door.getConjunctionName() + door.getSubName() + door.getSuffixName(), Integer.valueOf(door.getBody()), map);
            }
        }
        for (com.fenvovel.onboard.index.address.v2.DoorRange dr : DoorCollectionsHelper.getDoorRanges(addressPoints)) {
            // Ranges missing either end are skipped entirely.
            if (StringUtils.isEmpty(dr.getStart()) || StringUtils.isEmpty(dr.getEnd())) {
                continue;
            }
            Door start = stdCache.getStdDoorNumber(dr.getStart());
            Door end = stdCache.getStdDoorNumber(dr.getEnd());
            // Non-numeric ends or differing prefixes are kept as a raw start–end range without
            // expansion.
            if (!StringUtils.isNumeric(start.getBody()) || !StringUtils.isNumeric(end.getBody()) ||
                    !StringUtils.equals(start.getPrefixName(), end.getPrefixName())) {
                doorRanges.add(new DoorRange("", "", start.getBody(), end.getBody()));
                continue;
            }
            List<Integer> parseResult = parseRange(Integer.valueOf(start.getBody()), Integer.valueOf(end.getBody()), dr.getParity());
            // The group key uses the start door's conjunction, sub name and suffix; the end door's
            // are ignored.
            addValue2Map(start.getPrefixName(), start.getConjunctionName() + start.getSubName() + start.getSuffixName(), parseResult, map);
        }

        for (Map.Entry<String, Set<Integer>> entry : map.entrySet()) {
            List<String> prefixsuffix = getPrefixSuffixFromKey(entry.getKey());
            doorRanges.addAll(generateDoorTerms(prefixsuffix.get(0), prefixsuffix.get(1),
                    entry.getValue()));
        }
        return doorRanges;
    }

    /**
     * Expands a door range into its door numbers; odd/even parity steps by 2, otherwise by 1.
     * A range of a single door 0 yields nothing.
     */
    private List<Integer> parseRange(int start, int end, Parity parity) {
        List<Integer> parseResult = new ArrayList<Integer>();
        if (start == end) {
            if (start != 0 ) {
                parseResult.add(start);
            }
        } else {
            // E and O parity step by 2 from start, anything else by 1. For example, 2 to 9 with E
            // gives 2, 4, 6, 8, and without parity gives 2 through 9. A start greater than end
            // gives an empty list.
            int step = (parity == Parity.E || parity == Parity.O) ? 2 : 1;
            for (int i = start; i <= end; i = i + step) {
                parseResult.add(i);
            }
        }

        return parseResult;
    }

    /**
     * 返回doorrange,把每组号码转给成door的range表示[start,end] start/end相同的只保存一个
     */
    private Set<DoorRange> generateDoorTerms(String prefix, String suffix, Set<Integer> doors) {
        Set<DoorRange> doorRanges = new TreeSet<DoorRange>();
        List<Integer> evens = new ArrayList<Integer>();
        List<Integer> odds = new ArrayList<Integer>();
        if (doors == null) {
            return doorRanges;
        }
        // The set comes from addValue2Map as a TreeSet, so evens and odds are filled in ascending
        // order, which buildDoorRange relies on. For {1,2,3,4,7}, the evens give 2–4 and the odds
        // give 1–3 and 7–7.
        for (Integer door : doors) {
            if (door % 2 == 0) {
                evens.add(door);
            } else {
                odds.add(door);
            }
        }
        doorRanges.addAll(buildDoorRange(prefix, suffix, evens)) ;
        doorRanges.addAll(buildDoorRange(prefix, suffix, odds)) ;
        return doorRanges;
    }

    // groups door numbers of the same parity into consecutive ranges
    private List<DoorRange> buildDoorRange(String prefix, String suffix, List<Integer> evens) {
        List<DoorRange> result = new ArrayList<DoorRange>() ;
        if (evens.size() > 0) {
            int start = 0;
            for (int i = 1; i < evens.size(); i++) {
                // The right side is an int, so both values unbox and compare numerically. For
                // [2,4,8,10,14], the run 2–4 closes at 8 and 8–10 closes at 14; 14–14 is added
                // after the loop.
                if (evens.get(i) == evens.get(i - 1) + 2) {
                    continue ;
                }
                result.add(new DoorRange(prefix, suffix, evens.get(start), evens.get(i - 1)));
                start = i ;
            }

            // Always true for a non-empty list, so the final run is always added.
            if (start < evens.size())
                result.add(new DoorRange(prefix, suffix, evens.get(start), evens.get(evens.size() - 1)));

        }

        return result ;
    }

    /**
     * A TreeSet per key keeps door numbers sorted and drops duplicates coming from overlapping
     * points and ranges.
     */
    private void addValue2Map(String prefix, String subName, int door, Map<String, Set<Integer>> map) {
        String key = generateMapKey(prefix, subName);
        Set<Integer> doors = map.get(key);
        if (doors == null) {
            doors = new TreeSet<Integer>();
            map.put(key , doors);
        }
        doors.add(door);
    }

    /**
     * List counterpart of the overload above, used for numbers expanded from a range.
     */
    private void addValue2Map(String prefix, String subName, List<Integer> doorsList, Map<String, Set<Integer>> map) {
        String key = generateMapKey(prefix, subName);
        Set<Integer> doors = map.get(key);
        if (doors == null) {
            doors = new TreeSet<Integer>();
            map.put(key , doors);
        }
        doors.addAll(doorsList);
    }

    private String generateMapKey(String prefix, String subName){
        // Blank and null parts both become "", so they share one key.
        prefix = StringUtils.isBlank(prefix) ? "" : prefix;
        subName = StringUtils.isBlank(subName) ? "" : subName;
        return prefix + KEY_SEPERATOR + subName;
    }

    private List<String> getPrefixSuffixFromKey(String key){
        List<String> prefixSuffix = new ArrayList<String>();
        // String.split drops trailing empty pieces, and "___" alone splits to an empty array. The
        // length checks turn missing pieces into "": "A___" gives ("A", "") and "___B" gives ("",
        // "B").
        String[] splits = key.split(KEY_SEPERATOR);
        String prefix = "";
        if(splits.length > 0){
            prefix = splits[0];
        }
        String subName = "";
        if(splits.length > 1){
            subName = splits[1];
        }
        prefixSuffix.add(prefix);
        prefixSuffix.add(subName);
        return prefixSuffix;
    }


    /**
     * This builder produces results only through build; single-document building always returns
     * null.
     */
    @Override
    public GeoCodedAddress buildOneResult(Document document, RichAddress richAddress, String policy, StdAddress stdAddress,
        RegionStdCache stdCache, Locale locale, ServiceRequest serviceRequest) {
        return null;
    }
}
