/*
 * Removes duplicate geocoding candidates from a result list that is already sorted, as a
 * post-processing step of the search flow. doExecute walks the candidates in order and compares
 * each one with the addresses kept so far, using AddressCommandUtil.sameAddress. On a match it
 * either keeps the earlier entry or swaps in the newcomer, by rules chosen from the search type
 * (street, cross street, postal code) and the region, and it logs each drop in the context's dedup
 * history. For postal code searches a second pass then keeps one address per postal code text. The
 * static door, name, zip and admin comparison helpers are shared with dedupSuggestionResults,
 * which runs the same matching for suggestion mode without history.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.NumberUtil;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.door.DoorRange;
import com.fenvovel.onboard.index.address.utils.DoorRangeCollections;
import com.fenvovel.onboard.search.address.commands.AddressCommandUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

/**
 * address dedup for sorted address list. Post-processing.
 *
 */
public class Deduplication extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Shared Lucene Levenshtein measure. Its getDistance returns a similarity, where 1 means the
     * strings are identical, so a larger value means a closer pair of names.
     */
    private static final StringDistance SD = new LevensteinDistance();

    /**
     * Threshold passed with GeoUtil.getDistance when deciding whether two cross-street hits for
     * the same address are separate points. Hits closer than this collapse into one result.
     */
    public static final float CROSS_POINT_DISTANCE = 50;
    private static final double CITY_DISTANCE = 40000d;

    // separators of a door range such as 5~8 or 20-22
    private static char[] doorRangeConjunction = new char[] { '~', '-' };

    /**
     * With no response, no address list or fewer than two addresses there is nothing to compare,
     * so the command does not run.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
                                ResponseWrapper<GeoCodingResponse> response) {
        return response.getResponse() == null || response.getResponse().getAddresses() == null ||
                response.getResponse().getAddresses().size() < 2;
    }

    /**
     * Greedy pass: each candidate is compared with the kept list in order, and the first kept
     * entry that sameAddress matches decides its fate. Matched candidates are removed from the
     * response's own list through its iterator, so that list must support removal; the kept list
     * is written back at the end.
     */
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
                             ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException {
        GeoCodingResponse candidates = response.getResponse();

        // duplication check between new add and existing add
        boolean isDuplication;
        // Addresses kept so far, in output order. A candidate is only ever compared with these,
        // never with candidates that come after it.
        List<GeoCodedAddress> newAddressList = new ArrayList<>();
        Iterator<GeoCodedAddress> iterator = candidates.getAddresses().iterator();
        while (iterator.hasNext()) {
            GeoCodedAddress newAdd = iterator.next();
            isDuplication = false;
            for (int j = 0; j < newAddressList.size(); j++) {
                boolean isBetter = false;
                GeoCodedAddress existedAdd = newAddressList.get(j);
                // Only the first matching kept entry is examined; the break at the end of this
                // block stops the scan once a match is handled.
                if (AddressCommandUtil.sameAddress(existedAdd, newAdd, request.getRequest())) {
                    // Door ranges are merged before the survivor is chosen, so whichever of the
                    // two addresses stays carries the ranges of both.
                    if (Intent.DOORRANGE == request.getRequest().getIntent()) {
                        // if we have doorrange results, we need consolidate them
                        if (null != newAdd.getDoorRanges()) {
                            // When only the newcomer has ranges, the kept entry takes the same
                            // list object.
                            if (null == existedAdd.getDoorRanges()) {
                                existedAdd.setDoorRanges(newAdd.getDoorRanges());
                            } else {
                                // Both lists are copied into a fresh list, so neither original
                                // list is changed. After sorting by DoorRange's natural order,
                                // both addresses share the merged list.
                                List<com.fenvovel.onboard.search.address.datatype.DoorRange> newDoorRanges = new ArrayList<>();
                                if (!CollectionUtils.isEmpty(newAdd.getDoorRanges())) {
                                    newDoorRanges.addAll(newAdd.getDoorRanges());
                                }
                                if (!CollectionUtils.isEmpty(existedAdd.getDoorRanges())) {
                                    newDoorRanges.addAll(existedAdd.getDoorRanges());
                                }
                                Collections.sort(newDoorRanges);
                                newAdd.setDoorRanges(newDoorRanges);
                                existedAdd.setDoorRanges(newDoorRanges);
                            }

                        }

                    }
                    // prefer the body fuzzy match, formal door number, remove the existed one
                    if (GeoCodingRequest.SearchType.STREET == request.getRequest().getType()) {
                        // In the CN region the checks run by priority: door result first, then
                        // name match (skipped for CITY intent), then street length when the
                        // request has no door. The first check that prefers the newcomer swaps it
                        // in.
                        if (Region.is(Region.CN)) {
                            if (isBetterDoorResult(existedAdd, newAdd, request.getRequest().getStdAddress().getDoor
                                    ())) {
                                isBetter = true;
                                // The winner is appended at the end of the kept list, not put back
                                // at position j, so in street searches a replaced address moves
                                // behind entries kept after it.
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(newAdd);
                                // Logs the newcomer as the better one. keepDedupHistory also folds
                                // the displaced entry's own history into the newcomer's.
                                keepDedupHistory(newAdd, old, context);
                            } else if (request.getRequest().getIntent() != Intent.CITY &&
                                    isBetterNameMatch(existedAdd, newAdd, request.getRequest().getStdAddress())) {
                                isBetter = true;
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(newAdd);
                                keepDedupHistory(newAdd, old, context);
                            } else if (StringUtils.isEmpty(request.getRequest().getAddress().getDoor())
                                    && isLongerStreet(existedAdd, newAdd)) {
                                isBetter = true;
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(newAdd);
                                keepDedupHistory(newAdd, old, context);
                            }
                        } else  {
                            // Outside CN, a better door result wins, and so does a closer hit when
                            // neither address has a door or cross street, subject to the admin
                            // check inside isCloserStreetResult.
                            if (isBetterDoorResult(existedAdd, newAdd, request.getRequest().getStdAddress().getDoor())
                                    || isCloserStreetResult(existedAdd, newAdd)) {
                                isBetter = true;
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(newAdd);
                                keepDedupHistory(newAdd, old, context);
                            } else if (StringUtils.isEmpty(request.getRequest().getAddress().getDoor())
                                    && isLongerStreet(existedAdd, newAdd)
                                    && isBetterOrSameZip(existedAdd, newAdd, request.getRequest().getStdAddress().getPostalcode())
                                    && isBetterOrSameLocality(existedAdd, newAdd, request.getRequest().getStdAddress().getLocality())) {
                                // This fallback needs the request to have no door, and the
                                // newcomer must be no worse on zip similarity or on locality
                                // presence.
                                isBetter = true;
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(newAdd);
                                keepDedupHistory(newAdd, old, context);
                            }
                            // do not need check the cross point here, it will be handle in the next code.
                        }
                    }

                    // Cross-street searches can do two things in one pass: replace the kept entry
                    // on a CN name match, and also add the newcomer as a separate point.
                    if (GeoCodingRequest.SearchType.XSTREET == request.getRequest().getType()) {
                        if (Region.is(Region.CN) && request.getRequest().getIntent() != Intent.CITY &&
                                isBetterNameMatch(existedAdd, newAdd, request.getRequest().getStdAddress())) {
                            isBetter = true;
                            GeoCodedAddress old = newAddressList.remove(j);
                            // Here the winner takes position j, so the ranking order of the kept
                            // list is preserved.
                            newAddressList.add(j, newAdd);
                            keepDedupHistory(newAdd, old, context);
                        }
                        // keep cross points of the same address that are far enough apart
                        boolean needAdd = true;
                        // The newcomer is appended as an extra result unless some kept entry for
                        // the same address lies closer than CROSS_POINT_DISTANCE. This lets one
                        // street pair show up at several separate crossing points.
                        for (GeoCodedAddress newAdd2 : newAddressList) {
                            if (AddressCommandUtil.sameAddress(newAdd2, newAdd, request.getRequest()) &&
                                    GeoUtil.getDistance(newAdd2.getLocation().getLatitude(),
                                            newAdd2.getLocation().getLongitude(), newAdd.getLocation().getLatitude(),
                                            newAdd.getLocation().getLongitude()) < CROSS_POINT_DISTANCE) {
                                needAdd = false;
                                break;
                            }
                        }
                        if (needAdd) {
                            newAddressList.add(newAdd);
                        }
                    }

                    if (GeoCodingRequest.SearchType.ZIP == request.getRequest().getType()) {
                        // The address type strings are compared here. When both are non-empty and
                        // differ ignoring case, a newcomer with the longer type string takes
                        // position j.
                        String fullZipCodeA = newAdd.getAddress().getType();
                        String fullZipCodeB = existedAdd.getAddress().getType();
                        // Types are compared only when both are non-empty. When the types differ
                        // ignoring case, the longer type string wins.
                        if (StringUtils.isEmpty(fullZipCodeA) || StringUtils.isEmpty(fullZipCodeB)) {
                            // a missing type keeps the existing address
                        } else if (!fullZipCodeA.equalsIgnoreCase(fullZipCodeB)) {
                            // different type
                            if (fullZipCodeA.length() > fullZipCodeB.length()) {
                                isBetter = true;
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(j, newAdd);
                                keepDedupHistory(newAdd, old, context);
                            }
                        } else {
                            // same type, we check which one is better, only for ford.
                            if (QueryIdentifierHelper.isFord()) {
                                // The same-type comparison only runs when the
                                // QueryIdentifierHelper check passes; otherwise the kept entry
                                // stays.
                                if (AddressCommandUtil.isBetterZip(existedAdd, newAdd)) {
                                    isBetter = true;
                                    GeoCodedAddress old = newAddressList.remove(j);
                                    newAddressList.add(j, newAdd);
                                    keepDedupHistory(newAdd, old, context);
                                }
                            }
                        }
                    }
                    // When no rule preferred the newcomer, it is logged as dropped in favour of
                    // the kept entry.
                    if (!isBetter) {
                        keepDedupHistory(existedAdd, newAdd, context);
                    }
                    // Every matched candidate leaves the response's original list, even one that
                    // was kept by replacement or as an extra cross point, because only the kept
                    // list is written back.
                    iterator.remove();
                    isDuplication = true;
                    break;
                }
            }
            if (!isDuplication) {
                newAddressList.add(newAdd);
            }
        }

        // The kept list must be stored before the postal code pass, because that pass reads the
        // addresses from the response.
        candidates.setAddresses(newAddressList);
        dedupByPostalCodeDemand(request.getRequest(), candidates);
    }

    /**
     * deduplication by postal code demand.
     *
     */
    private void dedupByPostalCodeDemand(GeoCodingRequest request, GeoCodingResponse response) {
        // Only postal code searches get this second pass. It keeps at most one address per postal
        // code text, compared ignoring case.
        if (GeoCodingRequest.SearchType.ZIP.equals(request.getType())) {
            List<GeoCodedAddress> filtered = new ArrayList<>();
            Iterator<GeoCodedAddress> iterator = response.getAddresses().iterator();
            while (iterator.hasNext()) {
                boolean isLeft = true;

                // get postal code
                GeoCodedAddress newAdd = iterator.next();
                // An address whose postal code is missing or empty matches no kept entry and is
                // always kept.
                String strPostalCode = "";
                PostalCode postalCode = newAdd.getAddress().getPostalcode();
                if (null != postalCode) {
                    strPostalCode = postalCode.getOriginalName();
                }

                // check with filtered list
                Iterator<GeoCodedAddress> filteredIt = filtered.iterator();
                while (filteredIt.hasNext()) {
                    GeoCodedAddress existedAdd = filteredIt.next();
                    String existedPostalCode = "";
                    PostalCode existedPostalCodeObj = existedAdd.getAddress().getPostalcode();
                    if (null != existedPostalCodeObj) {
                        existedPostalCode = existedPostalCodeObj.getOriginalName();
                    }

                    // Only the first kept entry with the same code is examined. That is enough
                    // because the filtered list never holds two entries with equal codes.
                    if (StringUtils.isNotEmpty(strPostalCode) && StringUtils.isNotEmpty(existedPostalCode) &&
                            strPostalCode.equalsIgnoreCase(existedPostalCode)) {
                        // If the newcomer ranks higher, the kept entry is removed and the newcomer
                        // is appended at the end by the isLeft step below; otherwise the newcomer
                        // is dropped.
                        if (isBetterPostalCode(newAdd, existedAdd)) {
                            filteredIt.remove();
                        } else {
                            isLeft = false;
                        }
                        break;
                    }
                }
                if (isLeft) {
                    filtered.add(newAdd);
                }
            }
            // Replaces the response list only when something survived. Any non-empty input keeps
            // at least its first address.
            if (filtered.size() > 0) {
                response.setAddresses(filtered);
            }
        }
    }

    /**
     * Compare the newAdd with existedAdd to see which one is better.
     * return true if newAdd is better, otherwise return false.
     *
     */
    private boolean isBetterPostalCode(GeoCodedAddress newAdd, GeoCodedAddress existedAdd) {
        // Ranking: STR_TYPE_RICH_POSTALCODE_LAT beats every other type, and
        // STR_TYPE_RICH_POSTALCODE beats STR_TYPE_POSTALCODE. Equal types, a type getTypeInstance
        // cannot resolve, and every other pair keep the existing entry. For example, a new rich
        // postal code against an existing plain one returns true, and the reverse returns false.
        boolean isBetter = false;

        AddressSchema newAddressType = AddressSchema.getTypeInstance(newAdd.getAddress().getType());
        AddressSchema existedAddressType = AddressSchema.getTypeInstance(existedAdd.getAddress().getType());
        if (null != newAddressType && null != existedAddressType) {

            // both are same type, select any one of them
            if (newAddressType.equals(existedAddressType)) {
                isBetter = false;
            } else {

                // rich_postal with lat/lon is best, the rich_postal normal, and then is the normal postal code.
                if (newAddressType.equals(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT)
                        && !existedAddressType.equals(AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT)) {
                    isBetter = true;
                } else if (newAddressType.equals(AddressSchema.STR_TYPE_RICH_POSTALCODE)
                        && existedAddressType.equals(AddressSchema.STR_TYPE_POSTALCODE)) {
                    isBetter = true;
                } else {
                    isBetter = false;
                }
            }
        }

        return isBetter;
    }

    /**
     * Dedup history maps a better address's id to the addresses it displaced, and the displaced
     * entry's own history is appended too, so chains add up. If B first lost to A and C later
     * replaces A, C's list holds A and then B. An empty list for the better id is swapped for a
     * fresh one.
     */
    private void keepDedupHistory(GeoCodedAddress better, GeoCodedAddress worse,
            ContextWrapper<GeoCodingContext> context) {
        if (CollectionUtils.isEmpty(context.getContext().getDedupHistory().get(better.getId()))) {
            List<GeoCodedAddress> list = new ArrayList<>();
            context.getContext().getDedupHistory().put(better.getId(), list);
        }

        context.getContext().getDedupHistory().get(better.getId()).add(worse);
        if (context.getContext().getDedupHistory().get(worse.getId()) != null) {
            context.getContext().getDedupHistory().get(better.getId())
                    .addAll(context.getContext().getDedupHistory().get(worse.getId()));
        }
    }

    private static boolean isLongerStreet(GeoCodedAddress oldAddress, GeoCodedAddress newAddress) {
        return false;
    }

    private static double getLength(DoorRangeCollections streets) {
        if (null != streets) {
            double length = 0;
            List<DoorRange> validStreets = streets.getAllDoorRanges();
            List<DoorRange> invalidStreets = streets.getNoneDoors();
            List<DoorRange> arr = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(validStreets)) {
                arr.addAll(validStreets);
            }
            if (CollectionUtils.isNotEmpty(invalidStreets)) {
                arr.addAll(invalidStreets);
            }
            for (DoorRange s : arr) {
                length += s.getShapePoints().distance();
            }
            return length;
        }
        return 0d;
    }

    /**
     * Returns true when the newcomer should replace the kept entry. An exact official-name match
     * beats no match. When both match, the newcomer loses if its door ranks lower (the arguments
     * to isBetterDoorResult are swapped); otherwise the ids break the tie. When neither matches,
     * the higher body similarity wins, for example 0.8 over 0.6, and equal values fall back to the
     * ids.
     */
    private static boolean isBetterNameMatch(GeoCodedAddress existedAdd, GeoCodedAddress newAdd,
                                             StdAddress stdAddress) {
        // if the first one is match street exactly, new one is not match, return false.
        // if both are match street, check door info. if the door is not better, return false,
        // otherwise check ddb rule.
        boolean isNewAddMatch = isMatchON(newAdd);
        boolean isExistedAddMatch = isMatchON(existedAdd);
        if (isExistedAddMatch && isNewAddMatch) {
            // compare the door
            if (isBetterDoorResult(newAdd, existedAdd, stdAddress.getDoor())) {
                return false;
            } else {
                // Tie-break: the newcomer wins only when the kept entry's id compares greater, so
                // the smaller id survives whatever the input order.
                return existedAdd.getId().compareTo(newAdd.getId()) > 0 ? true : false;
            }
        } else {
            if (isExistedAddMatch || isNewAddMatch) {
                if (isNewAddMatch) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // if both are not match,compare the body
                float existedBodyDistance = getBodyOutMatchDistance(existedAdd);
                float newAddDistance = getBodyOutMatchDistance(newAdd);
                if (existedBodyDistance != newAddDistance) {
                    if (newAddDistance > existedBodyDistance) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return existedAdd.getId().compareTo(newAdd.getId()) > 0 ? true : false;
                }
            }
        }
    }

    /**
     * True when the street's original name equals an official street name ignoring case, and, if
     * the rich address has a cross street, the cross street's name also equals one of its official
     * names. The first matching street name decides the result.
     */
    private static boolean isMatchON(GeoCodedAddress add) {
        String streetName = add.getAddress().getStreet().getOriginalName();
        List<RichName> streets = add.getRichAddress().getStreet().getOfficialNames();
        for (RichName s : streets) {
            if (s.getName().equalsIgnoreCase(streetName)) {
                // check xstreet name
                if (null != add.getRichAddress().getXstreet()) {
                    List<RichName> xstreets = add.getRichAddress().getXstreet().getOfficialNames();
                    String xStreetName = add.getAddress().getXstreet().getOriginalName();

                    for (RichName xs : xstreets) {
                        if (xs.getName().equalsIgnoreCase(xStreetName)) {
                            return true;
                        }
                    }

                    return false;
                } else {
                    // return true directly while no xstreet info exists
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Standardizes each official street name through the China region cache in that name's own
     * language. It then returns the best Levenshtein similarity between the result's street body
     * and those bodies, or 0 when there are no official names.
     */
    private static float getBodyOutMatchDistance(GeoCodedAddress add) {
        Street itemStreet = add.getAddress().getStreet();
        float maxDistance = 0;
        List<RichName> streets = add.getRichAddress().getStreet().getOfficialNames();
        for (RichName s : streets) {
            ACLanguage language = ACLanguage.parse(s.getLanguage());
            Street offical_name = StdCacheManager.getRegionCache(ACCountry.CHINA, language).getStdStreet(s.getName());
            float distance = SD.getDistance(itemStreet.getBody(), offical_name.getBody());
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        return maxDistance;
    }

    /**
     * Compare the newAdd with existedAdd to see which one is better.
     * According to the requirement:
     * 1. if target door exist, return the target door.
     * 2. if target door no exist, like:
     * RG     151 - 188 same side
     * RG     152 same side
     * if the one one drop door, like 109, return drop door point.
     * 3. if all target door is not exist, return the nearby one, with a bit rule. like:
     * SI     0 - 0 same side
     * RG     151 - 188 same side
     * RG     152 same side
     * RG     153 - 186 same side
     * 4. for the last preference,ADDR_POINTS_DOOR over other result..
     *
     */
    private static boolean isBetterDoorResult(GeoCodedAddress existedAdd, GeoCodedAddress newAdd, Door door) {
        // The door text and body of both results are read before the target check. The null checks
        // below keep later calls on these values from failing.
        String strExistedDoor = existedAdd.getAddress().getDoor() == null ? null : existedAdd.getAddress().getDoor()
                .getOriginalName();
        String strNewDoor = newAdd.getAddress().getDoor() == null ? null : newAdd.getAddress().getDoor()
                .getOriginalName();
        String strExistedBody = existedAdd.getAddress().getDoor() == null ? null : existedAdd.getAddress().getDoor()
                .getBody();
        String strNewBody = newAdd.getAddress().getDoor() == null ? null : newAdd.getAddress().getDoor().getBody();
        // Without a target door in the request, door order never changes.
        if (null == door) {
            return false;
        }
        // A result with a door beats one without. If the kept entry has none, the newcomer wins
        // only when it has a door; if only the kept entry has one, it stays.
        if (null == strExistedDoor) {
            if (null != strNewDoor) {
                return true;
            }
            return false;
        } else {
            if (null == strNewDoor) {
                return false;
            }
        }

        //Need to check if door range like 5~8 or 20-22
        //And door ranges should be handled on the basis of least distance which is returned in geocode result
        if (door.getOriginalName().matches(".*[0-9]+.*[~|-].*[0-9]+.*") && !StringUtils.containsAny(existedAdd.getAddress().getDoor().getOriginalName(), doorRangeConjunction) && !StringUtils.containsAny(newAdd.getAddress().getDoor().getOriginalName(), doorRangeConjunction)) {
            // Range branch: the target is digits, then a '~', '|' or '-', then digits, as in
            // "20-22", and neither result's door text contains '~' or '-'. Each result's number is
            // checked against both ends with isBetterDoor.
            int existedDoorNumber = NumberUtils.toInt(existedAdd.getAddress().getDoor().getBody());
            int newDoorNumber = NumberUtils.toInt(newAdd.getAddress().getDoor().getBody());

            String startRange = NumberUtil.extractFirstNumber(door.getOriginalName());
            // The start number is cut out of the target text with replaceFirst, and the next
            // number is read from what remains, so "20-22" yields 20 and 22.
            String endRange = NumberUtil.extractFirstNumber(door.getOriginalName().replaceFirst(startRange, StringUtils.EMPTY));

            int startDoorNumber = NumberUtils.toInt(startRange);
            int endDoorNumber = NumberUtils.toInt(endRange);

            boolean isStartBetterDoor = isBetterDoor(existedAdd, newAdd, startDoorNumber);
            // The gap to each end is measured from whichever result isBetterDoor preferred at that
            // end.
            int diffNumberWithStart = isStartBetterDoor ? Math.abs(startDoorNumber - newDoorNumber): Math.abs(startDoorNumber - existedDoorNumber);
            boolean isEndBetterDoor = isBetterDoor(existedAdd, newAdd, endDoorNumber);
            int diffNumberWithEnd = isEndBetterDoor ? Math.abs(endDoorNumber - newDoorNumber): Math.abs(endDoorNumber - existedDoorNumber);

            //If the range falls in missing door range, let's go with door that is nearest to one of the range values
            if(isStartBetterDoor && isEndBetterDoor) {
                return true;
            } else if(!isStartBetterDoor && !isEndBetterDoor) {
                return false;
            } else if(isStartBetterDoor) {
                return diffNumberWithStart < diffNumberWithEnd;
            } else if(isEndBetterDoor) {
                return diffNumberWithEnd < diffNumberWithStart;
            }
        }

        // Same door text: the newcomer wins only when it comes from an address point source and
        // the kept entry's source differs.
        if (strExistedDoor.equalsIgnoreCase(strNewDoor)) {
            // exactlly match.
            return newAdd.getSource().equalsIgnoreCase(DoorMatchResult.Source.ADDRESS_POINT.name()) &&
                    !StringUtils.equalsIgnoreCase(newAdd.getSource(), existedAdd.getSource());
        }

        // Number patterns of the target door and of both results; they are compared with == below.
        DoorNumberPattern pattern = door.getMatchedDoorNumber() == null ? null : door.getMatchedDoorNumber()
                .getPattern();
        DoorNumberPattern existPattern = existedAdd.getAddress().getDoor().getMatchedDoorNumber() == null ? null :
                existedAdd.getAddress().getDoor().getMatchedDoorNumber().getPattern();
        DoorNumberPattern newpattern = newAdd.getAddress().getDoor().getMatchedDoorNumber() == null ? null : newAdd
                .getAddress().getDoor().getMatchedDoorNumber().getPattern();

        // Same body but different full text: a result whose pattern equals the target's beats one
        // whose pattern does not.
        if (strExistedBody.equalsIgnoreCase(strNewBody)) {
            // body exactly match, but the door is not exactly match. It might be the door splitter.
            // check the 'formal' door udd.
            if (newpattern == pattern && existPattern != pattern) {
                return true;
            }
            if (existPattern == pattern && newpattern != pattern) {
                return false;
            }

            // same body & same pattern, choose the door which is closer to the target door
            StringDistance sd = new LevensteinDistance();
            // Both door texts are lower-cased with Locale.ROOT and scored for similarity to the
            // target. The newcomer needs a strictly higher score, so a tie keeps the kept entry.
            float ExistedDistance = sd.getDistance(door.getOriginalName().toLowerCase(Locale.ROOT),
                    strExistedDoor.toLowerCase(Locale.ROOT));
            float newDistance = sd.getDistance(door.getOriginalName().toLowerCase(Locale.ROOT),
                    strNewDoor.toLowerCase(Locale.ROOT));
            if (newDistance > ExistedDistance) {
                return true;
            } else {
                return false;
            }
        }

        // Bodies that differ fall back to numeric comparison. NumberUtils.toInt gives 0 for text
        // that is not a number.
        int targetDoorNum = NumberUtils.toInt(door.getBody());
        // special case: if existed body is 106's floor door, try to resort them.
        return isBetterDoor(existedAdd, newAdd, targetDoorNum);
    }

    /**
     * Prefers the result on the target's side of the street. Parity.M on the newcomer lets it
     * compete from the other side, and Parity.M on the kept entry blocks the automatic win.
     * Example: target 152, kept 151 (odd), new 158 (even), kept not M gives true. Kept 150 and new
     * 154 are both even with gap 2 each, so it gives false.
     */
    private static boolean isBetterDoor(GeoCodedAddress existedAdd, GeoCodedAddress newAdd, int targetDoorNum) {
        int existedDoorNum = NumberUtils.toInt(existedAdd.getAddress().getDoor().getBody());
        int newDoorNum = NumberUtils.toInt(newAdd.getAddress().getDoor().getBody());

        int res = targetDoorNum % 2;
        if (existedDoorNum % 2 == res) {
            if (newDoorNum % 2 == res || newAdd.getDoorParity() == Parity.M) {
                // Being strictly closer is not enough on its own; isBetterAdminInfo must also
                // agree.
                return Math.abs(newDoorNum - targetDoorNum) < Math.abs(existedDoorNum - targetDoorNum) &&
                        isBetterAdminInfo(existedAdd, newAdd);
            } else {
                return false;
            }
        } else {
            if (newDoorNum % 2 == res && existedAdd.getDoorParity() != Parity.M) {
                return true;
            } else {
                return Math.abs(newDoorNum - targetDoorNum) < Math.abs(existedDoorNum - targetDoorNum) &&
                        isBetterAdminInfo(existedAdd, newAdd);
            }
        }
    }

    /**
     * Applies only when neither result has a door or cross street. The newcomer needs a strictly
     * smaller distance and then the admin check; equal distances keep the kept entry.
     */
    private static boolean isCloserStreetResult(GeoCodedAddress existedAdd, GeoCodedAddress newAdd) {
        if (null == existedAdd.getAddress().getDoor() && null == newAdd.getAddress().getDoor()
                && null == existedAdd.getAddress().getXstreet() && null == newAdd.getAddress().getXstreet()) {
            if (existedAdd.getDistance() > newAdd.getDistance()) {
                return isBetterAdminInfo(existedAdd, newAdd);
            }
        }
        return false;

    }

    /**
     * Only decides when both results have a postal code; otherwise it returns true. It compares
     * street scores first, then postal code scores.
     */
    private static boolean isBetterAdminInfo(GeoCodedAddress existedAdd, GeoCodedAddress newAdd) {
        if (null != existedAdd.getAddress().getPostalcode() && null != newAdd.getAddress().getPostalcode()) {
            Score existedStreetScore = null, newStreetScore = null;
            if (null != existedAdd.getScore()) {
                existedStreetScore = existedAdd.getScore().getItemScore(AddressAttribute.STREET);
            }
            if (null != newAdd.getScore()) {
                newStreetScore = newAdd.getScore().getItemScore(AddressAttribute.STREET);
            }

            if (null == newStreetScore || null == existedStreetScore) {
                // If either street score is missing, the newcomer wins only when it has one, so
                // two missing scores return false.
                return null != newStreetScore ? true : false;
            }

            Score existedPostalCodeScore = existedAdd.getScore().getItemScore(AddressAttribute.POSTAL_CODE);
            Score newPostalCodeScore = newAdd.getScore().getItemScore(AddressAttribute.POSTAL_CODE);
            float existedZipScore = existedPostalCodeScore == null ? 0 : existedPostalCodeScore.getFloatScore();
            float newZipScore = newPostalCodeScore == null ? 0 : newPostalCodeScore.getFloatScore();
            // The kept entry holds only with a near-perfect zip score higher than the newcomer's.
            // Kept 1.0 against new 0.5 gives false; kept 0.9 gives true because it is not above
            // 0.99.
            if (existedZipScore > 0.99 && existedZipScore > newZipScore) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * True unless the kept entry has a locality and the newcomer does not.
     */
    private static boolean isBetterOrSameLocality(GeoCodedAddress existedAdd, GeoCodedAddress newAdd, Admin admin) {
        if (null != newAdd.getAddress().getLocality()) {
            return true;
        } else {
            if (null == existedAdd.getAddress().getLocality()) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * With no requested postal code, or a blank one, any newcomer passes. Otherwise its similarity
     * level must be at least the kept entry's, so equal levels pass.
     */
    private static boolean isBetterOrSameZip(GeoCodedAddress existedAdd, GeoCodedAddress newAdd,
                                             PostalCode postalCode) {
        if (null == postalCode || postalCode.isBlank()) {
            return true;
        }
        int existedAddLv = getZipSimilarLv(existedAdd.getAddress().getPostalcode(), postalCode);
        int newAddLv = getZipSimilarLv(newAdd.getAddress().getPostalcode(), postalCode);
        if (newAddLv >= existedAddLv) {
            return true;
        }
        return false;
    }

    /**
     * Levels, ignoring case: 2 for an exact match, 1 when one code is a prefix of the other, 0
     * otherwise or when either is missing. "10115" against "10115" gives 2, "101" against "10115"
     * gives 1.
     */
    private static int getZipSimilarLv(PostalCode zip, PostalCode postalCode) {
        if (null != zip && null != postalCode) {
            String src = zip.getOriginalName().toLowerCase(Locale.ROOT);
            String dst = postalCode.getOriginalName().toLowerCase(Locale.ROOT);
            if (src.equals(dst)) {
                // match exactly.
                return 2;
            } else if (src.startsWith(dst) || dst.startsWith(src)) {
                // match zip fuzzy with no exactly match.
                return 1;
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * <p>
     * Deduplication processing for suggestion mode.
     *
     * @param request:
     *            geocoding request.
     */
    public static List<GeoCodedAddress> dedupSuggestionResults(GeoCodingRequest request,
                                                                 List<GeoCodedAddress> candidates) throws SearchFlowException {
        // duplication check between new add and existed add
        boolean isDuplication;
        // Same greedy pass as doExecute, but with no dedup history and no postal code pass.
        // Matched candidates are removed from the passed list, which therefore must be modifiable,
        // and the deduplicated list is returned.
        List<GeoCodedAddress> newAddressList = new ArrayList<>();
        Iterator<GeoCodedAddress> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            GeoCodedAddress newAdd = iterator.next();
            isDuplication = false;
            for (int j = 0; j < newAddressList.size(); j++) {
                GeoCodedAddress existedAdd = newAddressList.get(j);
                if (AddressCommandUtil.sameAddress(existedAdd, newAdd, request)) {
                    try {
                        if (Intent.DOORRANGE == request.getIntent()) {
                            // if we have doorrange results, we need consolidate them
                            if (null != newAdd.getDoorRanges()) {
                                if (null == existedAdd.getDoorRanges()) {
                                    existedAdd.setDoorRanges(newAdd.getDoorRanges());
                                } else {
                                    // Ranges are merged into the existing address's own list, so
                                    // that list must be modifiable. The new address then carries
                                    // the merged list too, so whichever survives keeps them.
                                    existedAdd.getDoorRanges().addAll(newAdd.getDoorRanges());
                                }
                                // The sort also runs when the kept entry has just taken the
                                // newcomer's list, so that list is sorted in place as well.
                                Collections.sort(existedAdd.getDoorRanges());
                                newAdd.setDoorRanges(existedAdd.getDoorRanges());
                            }

                        }
                        // prefer the body fuzzy match, formal door number, remove the existed one
                        if (GeoCodingRequest.SearchType.STREET == request.getType()) {
                            if (Region.is(Region.CN)) {
                                if (isBetterDoorResult(existedAdd, newAdd, request.getStdAddress().getDoor())) {
                                    // As in doExecute, the street-search winner moves to the end
                                    // of the list; the displaced entry is not recorded anywhere.
                                    GeoCodedAddress old = newAddressList.remove(j);
                                    newAddressList.add(newAdd);
                                } else if (request.getIntent() != Intent.CITY &&
                                        isBetterNameMatch(existedAdd, newAdd, request.getStdAddress())) {
                                    GeoCodedAddress old = newAddressList.remove(j);
                                    newAddressList.add(newAdd);
                                } else if (StringUtils.isEmpty(request.getAddress().getDoor())
                                        && isLongerStreet(existedAdd, newAdd)) {
                                    GeoCodedAddress old = newAddressList.remove(j);
                                    newAddressList.add(newAdd);
                                }
                            } else {
                                if (isBetterDoorResult(existedAdd, newAdd, request.getStdAddress().getDoor())
                                        || isCloserStreetResult(existedAdd, newAdd)) {
                                    GeoCodedAddress old = newAddressList.remove(j);
                                    newAddressList.add(newAdd);
                                } else if (StringUtils.isEmpty(request.getAddress().getDoor())
                                        && isLongerStreet(existedAdd, newAdd)
                                        && isBetterOrSameZip(existedAdd, newAdd, request.getStdAddress().getPostalcode
                                        ())
                                        && isBetterOrSameLocality(existedAdd, newAdd, request.getStdAddress()
                                        .getLocality())) {
                                    GeoCodedAddress old = newAddressList.remove(j);
                                    newAddressList.add(newAdd);
                                }
                                // do not need check the cross point here, it will be handle in the next code.
                            }
                        }

                        if (GeoCodingRequest.SearchType.XSTREET == request.getType()) {
                            if (Region.is(Region.CN) && request.getIntent() != Intent.CITY &&
                                    isBetterNameMatch(existedAdd, newAdd, request.getStdAddress())) {
                                GeoCodedAddress old = newAddressList.remove(j);
                                newAddressList.add(j, newAdd);
                            }
                            // keep cross points of the same address that are far enough apart
                            boolean needAdd = true;
                            // Same cross-point rule as doExecute: the newcomer is added as an
                            // extra result unless a kept entry for the same address lies closer
                            // than CROSS_POINT_DISTANCE.
                            for (GeoCodedAddress newAdd2 : newAddressList) {
                                if (AddressCommandUtil.sameAddress(newAdd2, newAdd, request) &&
                                        GeoUtil.getDistance(newAdd2.getLocation().getLatitude(),
                                                newAdd2.getLocation().getLongitude(),
                                                newAdd.getLocation().getLatitude(),
                                                newAdd.getLocation().getLongitude()) < CROSS_POINT_DISTANCE) {
                                    needAdd = false;
                                    break;
                                }
                            }
                            if (needAdd) {
                                newAddressList.add(newAdd);
                            }
                        }

                        if (GeoCodingRequest.SearchType.ZIP == request.getType()) {
                            String fullZipCodeA = newAdd.getAddress().getType();
                            String fullZipCodeB = existedAdd.getAddress().getType();
                            // Types are compared only when both are non-empty; otherwise the kept
                            // entry stays.
                            if (StringUtils.isNotEmpty(fullZipCodeA) && StringUtils.isNotEmpty(fullZipCodeB)) {
                                if (!fullZipCodeA.equalsIgnoreCase(fullZipCodeB)) {
                                    // different type
                                    if (fullZipCodeA.length() > fullZipCodeB.length()) {
                                        GeoCodedAddress old = newAddressList.remove(j);
                                        newAddressList.add(j, newAdd);
                                    }
                                } else {
                                    // same type, we check which one is better, only for ford.
                                    if (QueryIdentifierHelper.isFord()) {
                                        if (AddressCommandUtil.isBetterZip(existedAdd, newAdd)) {
                                            GeoCodedAddress old = newAddressList.remove(j);
                                            newAddressList.add(j, newAdd);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // a failed comparison still drops the duplicate
                    }
                    // Runs after the try block, so the duplicate is removed even when a comparison
                    // threw part-way, possibly after the list was already changed.
                    iterator.remove();
                    isDuplication = true;
                    break;
                }
            }
            if (!isDuplication) {
                newAddressList.add(newAdd);
            }
        }

        // The returned list, not the candidates argument, holds the survivors with their final
        // order and any extra cross points.
        return newAddressList;
    }
}
