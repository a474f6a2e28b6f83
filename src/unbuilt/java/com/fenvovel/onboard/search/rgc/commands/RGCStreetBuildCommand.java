/*
 * Turns matched street documents into geocoded street addresses close to the query point.
 * doExecute loads each document in the context's docs map, unpacks its compressed door-number
 * ranges and hands them to getNearestResult. That method picks the segment closest to the query,
 * interpolates a door number along it with calculateDoor and getSide, and writes distance,
 * location, door and road type into the address objects. Results are appended to the context's
 * address list. Documents without stored door numbers, or whose data fails to decompress, add
 * nothing.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.index.address.datatype.Side;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.rgc.RGCUtil;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.CompressionTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.util.BytesRef;

public class RGCStreetBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                                ResponseWrapper<RGCResponse> responseWrapper) {
        // Skipped once the context holds any address, so an earlier stage's result is not
        // replaced.
        return !CollectionUtils.isEmpty(contextWrapper.getContext().getAddressList());
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {

        // The raw request coordinates; every distance and side test below is measured from this
        // point.
        GeoCode queryLoc = new GeoCode(requestWrapper.getRequest().getSearchLat(), requestWrapper.getRequest().getSearchLon());
        for (Map.Entry<StreetRegion, Set<Integer>> entry : contextWrapper.getContext().getDocsMap().entrySet()) {
            for(int docId : entry.getValue()){

                // The region's country picks the standardization cache and the display languages
                // for this document.
                ACCountry country = ACCountry.parse(entry.getKey().getCountry());
                Document doc = AddressSearcherFactory.getStreetSearcher().getDocument(entry.getKey(),docId);

                // door numbers
                BytesRef storedDoorNum = doc.getBinaryValue(AddressSchema.STR_STORED_DOORNUM.getField());
                // Documents with no stored door-number field produce no address.
                if (null != storedDoorNum) {
                    try {
                        RegionStdCache regionCache = StdCacheManager.getRegionCache(country, OfficialLanguageHelper.getOfficialLanguage(country));
                        // Unpacking yields a list of maps of door ranges; getNearestResult reads
                        // entries 0 and 3 through 6, so the list must hold at least seven.
                        List<Map<String, List<DoorRange>>> doorNumSegmentsInfo = UnPacker.unpack_doornum(
                            CompressionTools.decompress(storedDoorNum.bytes), regionCache);
                        GeoCodedAddress geoCodedAddress = new GeoCodedAddress();
                        RichAddress richAddress = Doc2RichAddressHelper.getRichAddress(doc, requestWrapper.getRequest().getLocale());
                        // Candidates are searched within twice the request radius; for a 100 m
                        // radius, segments up to 200 m away can still set the distance.
                        getNearestResult(queryLoc, doorNumSegmentsInfo, geoCodedAddress, richAddress, requestWrapper.getRequest().getRadius_in_meter() * 2.0);

                        // Only STREET requests are cut back to the radius itself. If no segment
                        // passed the filter, the distance stays Double.MAX_VALUE, so a STREET
                        // request drops the document while other request types still add it,
                        // located at the query point with an empty door.
                        if(requestWrapper.getRequest().getRequestType().equals(RGCRequest.RequestType.STREET) && geoCodedAddress.getDistance() > requestWrapper.getRequest().getRadius_in_meter()){
                            continue;
                        }
                        else{
                            // richAddress already holds the interpolated door and road type
                            // written by getNearestResult before it is attached here.
                            geoCodedAddress.setRichAddress(richAddress);
                            geoCodedAddress.setId(richAddress.getId());
                            List<String> latnList = RGCUtil.getDisplayLanguages(requestWrapper.getRequest().getLocale(), country);

                            geoCodedAddress.setAddress(new StdAddress(richAddress, null, latnList, requestWrapper.getRequest().getAddressDataSources()));
                            geoCodedAddress.setAddressType(AddressType.STREET);
                            contextWrapper.getContext().addAddress(geoCodedAddress);
                        }


                    } catch (DataFormatException e) {
                        // A corrupt compressed field is only printed; the loop moves on to the
                        // next document.
                        e.printStackTrace();
                    }
                }


            }
        }
    }

    /**
     * Picks the closest point across the door ranges and records it. Ranges from entries 3 to 6
     * compete first and may carry an interpolated door; ranges from entry 0 compete afterwards and
     * replace the winner only when strictly closer, clearing the door. Results are written as side
     * effects: distance and location to geoCodedAddress, door and road type to richAddress.
     */
    private void getNearestResult(GeoCode queryLoc, List<Map<String,List<DoorRange>>> ranges,GeoCodedAddress geoCodedAddress,RichAddress richAddress,double filter_distance) {

        // Best distance so far; it stays Double.MAX_VALUE when nothing passes the filter.
        double priority = Double.MAX_VALUE;
        String criteria  = "";
        String rt = "";
        // Defaults to the query point, so with no match the reported location is the query itself.
        GeoCode nearestLoc = queryLoc;
        // Segment keys already examined, used to skip repeated segments.
        Set<String> visitSeg = new HashSet<>();
        String nearestKey = "";

        // Entries 3 to 6 are flattened into one list; their ranges carry the door numbers and
        // sides used for interpolation.
        List<DoorRange> rtRanges = new ArrayList<>();
        for(List<DoorRange> list : ranges.get(3).values()){
            rtRanges.addAll(list);
        }

        for(List<DoorRange> list : ranges.get(4).values()){
            rtRanges.addAll(list);
        }

        for(List<DoorRange> list : ranges.get(5).values()){
            rtRanges.addAll(list);
        }

        for(List<DoorRange> list : ranges.get(6).values()){
            rtRanges.addAll(list);
        }

        for(DoorRange range : rtRanges){
            GeoCode[] endPoints = new GeoCode[2];
            endPoints[0] = range.getPointRange().getStart();
            endPoints[1] = range.getPointRange().getEnd();





            // Ranges stored with the same two endpoints in the same order get equal keys.
            String currentKey = getKey(endPoints[0], endPoints[1]);

            // visited
            if(visitSeg.contains(currentKey) && !(currentKey.equalsIgnoreCase(nearestKey) && StringUtils.isBlank(criteria))){
                continue;
            }

            // A repeated segment is skipped unless it is the current nearest one and no door has
            // been set for it yet; that lets another range on the same segment, such as the
            // opposite side, fill in the door.
            visitSeg.add(currentKey);

            GeoCode nearest_loc = null;
            // A zero-length segment has no interior, so its single point is the nearest point.
            if(endPoints[0].equals(endPoints[1])){
                nearest_loc = endPoints[0];
            }else{
                nearest_loc = GisHelper.getClosestPointOnSegment(endPoints[0], endPoints[1], queryLoc);
            }
            double distance = GisHelper.distance(nearest_loc, queryLoc);
            // Ranges beyond the filter distance never affect the result.
            if(distance > filter_distance){
                continue;
            }

            Side side = range.getSide();

            // The query's side is compared with the range's side; a door is interpolated only when
            // they match or the query lies exactly on the line.
            Side querySide = getSide(endPoints[0], endPoints[1], queryLoc);
            if(currentKey.equalsIgnoreCase(nearestKey)){

                // Another range on the current nearest segment refreshes the door against the
                // stored nearest point without comparing distance, and a side mismatch clears the
                // door.
                criteria = (side == querySide ||  querySide == Side.Default)? calculateDoor(endPoints[0], endPoints[1],range.getStart(),  range.getEnd(), nearestLoc, range.getParity()):"";
                if(StringUtils.isNotBlank(range.getRoadType())){
                    rt = range.getRoadType();
                }
            }else{
                // Ties go to the later range because the test uses <=.
                if(distance <= priority){
                    priority = distance;
                    criteria = (side == querySide ||  querySide == Side.Default)? calculateDoor(endPoints[0], endPoints[1],range.getStart(),  range.getEnd(), nearest_loc, range.getParity()):"";
                    nearestLoc = nearest_loc;
                    nearestKey = currentKey;
                    if(StringUtils.isNotBlank(range.getRoadType())){
                        rt = range.getRoadType();
                    }
                }
            }

        }


            // Entry 0 ranges are matched on distance only: a strictly closer one wins with an
            // empty door and its road type taken as is, even when blank.
            for(List<DoorRange> list : ranges.get(0).values()){
                for(DoorRange range : list) {
                    GeoCode[] endPoints = new GeoCode[2];
                    endPoints[0] = range.getPointRange().getStart();
                    endPoints[1] = range.getPointRange().getEnd();

                    // Ranges missing an endpoint are skipped here, since both are needed for the
                    // distance.
                    if (null == endPoints[0] || null == endPoints[1]) {
                        continue;
                    }

                    GeoCode nearest_loc = null;
                    if (endPoints[0].equals(endPoints[1])) {
                        nearest_loc = endPoints[0];
                    } else {
                        nearest_loc = GisHelper.getClosestPointOnSegment(endPoints[0], endPoints[1], queryLoc);
                    }
                    double distance = GisHelper.distance(nearest_loc, queryLoc);
                    if (distance > filter_distance) {
                        continue;
                    }

                    if (distance < priority) {
                        priority = distance;
                        criteria = "";
                        rt = range.getRoadType();
                        nearestLoc = nearest_loc;
                    }
                }
            }



        // With no candidate within the filter, this writes Double.MAX_VALUE, the query point, an
        // empty door and an empty road type.
        geoCodedAddress.setDistance(priority);
        geoCodedAddress.setLocation(nearestLoc);
        richAddress.setDoor(criteria);
        richAddress.setRt(rt);
    }




    /**
     * Builds the visited-segment key by appending latitude and longitude of both points with no
     * separator, putting p1 first when either of its coordinates is larger than p2's.
     */
    private String getKey(GeoCode p1, GeoCode p2){
        StringBuilder builder = new StringBuilder();
        if(p1.getLatitude() > p2.getLatitude() || p1.getLongitude() > p2.getLongitude()){
            builder.append(p1.getLatitude()).append(p1.getLongitude()).append(p2.getLatitude()).append(p2.getLongitude());
            return builder.toString();

        }else {
            builder.append(p2.getLatitude()).append(p2.getLongitude()).append(p1.getLatitude()).append(p1.getLongitude());
            return builder.toString();

        }
    }


    /**
     * Numeric bounds are interpolated; otherwise a single label is returned when both ends agree,
     * else a range such as "12A-12B".
     */
    private String calculateDoor(GeoCode p1, GeoCode p2, String door1, String door2, GeoCode queryPoint,Parity parity){

        if(StringUtils.isNumeric(door1) && StringUtils.isNumeric(door2)){
            return calculateDoor(p1,p2,NumberUtils.toInt(door1),NumberUtils.toInt(door2),queryPoint,parity);
        }

        if(door1.equals(door2)) return door1;

        return door1 + '-' + door2;
    }

    /**
     * Interpolates by distance from p1: the ratio is the query point's distance from p1 over the
     * segment length. Example: doors 2 to 20 on a 100 m segment, with the point 30 m from p1, give
     * ratio 0.3 and 2 + 18 * 0.3 = 7.4.
     */
    private String calculateDoor(GeoCode p1, GeoCode p2, int door1, int door2, GeoCode queryPoint, Parity parity){
        double distance = GisHelper.distance(p1, p2);
        //possible infinity
        if (distance == 0) return String.valueOf(door1);

        double distance_start = GisHelper.distance(p1, queryPoint);

        // A point exactly at p1 maps to the first door without interpolating.
        if (distance_start == 0) return String.valueOf(door1);

        int ratio  =  getInterpolateNumber(door1, door2, distance_start / distance,parity);
        return String.valueOf(ratio);
    }




    /**
     * Sign of the cross product of p1→p2 and p1→p3, with latitude as x and longitude as y:
     * positive is Right, negative is Left, zero (on the line) is Default. Example: p1 (0,0), p2
     * (1,0) heading north and p3 (0,1) to the east give 1, so Right.
     */
    private Side getSide(GeoCode p1, GeoCode p2, GeoCode p3)
    {
        //left/right
        double val  = (p2.getLatitude() - p1.getLatitude()) * (p3.getLongitude() -p1.getLongitude())  -  (p2.getLongitude() - p1.getLongitude())*(p3.getLatitude() -p1.getLatitude());
        int _val = Double.compare(val, 0.0);
        if(_val > 0) return Side.Right;
        else if(_val < 0) return Side.Left;
        else return Side.Default;
    }


    /**
     * Rounds the linear interpolation, then moves it up by one to match the parity: the 7.4
     * example rounds to 7, becomes 8 for Parity.E and stays 7 for Parity.O; any other parity keeps
     * the rounded value.
     */
    private int getInterpolateNumber(int insegmin, int insegmax, double ratio, Parity parity){

        long pos = Math.round((insegmin+ (insegmax-insegmin)*ratio));
        if (parity == Parity.E){
            if (pos % 2 != 0){
                return (int)pos+1;
            }
            else{
                return (int)pos;
            }
        }
        else if (parity == Parity.O){
            if (pos % 2 == 0){
                return (int)pos+1;
            }
            else{
                return (int)pos;
            }
        }
        else{
            return (int)pos;
        }

    }

}
