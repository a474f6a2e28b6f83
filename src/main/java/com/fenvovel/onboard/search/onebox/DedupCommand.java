/*
 * Post-search step that removes duplicate onebox results in place, in two passes. First, admin
 * address results with exactly the same coordinates are reduced to the first one. Then, outside
 * the CN and TW regions, city-centre POIs whose name and rounded location match an admin result
 * are dropped. Both passes keep the relative order of the surviving results and refill the
 * caller's list, so later commands see the trimmed list.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferredUtils;
import com.fenvovel.onboard.search.places.commons.PlaceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DedupCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {
    @Override protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> context,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxResponse response = responseWrapper.getResponse();
        if (response == null) {
            return;
        }

        List<OneboxResult> results = response.getOneboxResults();
        // Zero or one result cannot contain duplicates.
        if (CollectionUtils.size(results) <= 1) {
            return;
        }

        // dedup admins before remove poi with same admin
        dedupAdmins(results);
        removePoiIfThereIsSameAdmin(results);
    }

    private void dedupAdmins(List<OneboxResult> results) {
        List<OneboxResult> dedupedResults = new ArrayList<>();
        // <lat,lng>
        Set<String> locKeys = new HashSet<>();

        // Only admin addresses can be removed in this pass; POIs and non-admin addresses always
        // pass through.
        for (OneboxResult result : results) {
            // add all poi
            if (result.getPoi() != null) {
                dedupedResults.add(result);
                continue;
            } else if (!AddressType.isAdmin(result.getAddress().getAddressType())) {
                // add all not admins
                dedupedResults.add(result);
                continue;
            }

            // The key is the unrounded latitude,longitude text, so admins must match exactly;
            // admins without a location all share one empty key, and only the first of them
            // survives.
            String locKey = getLocKey(result.getAddress());
            if (locKeys.contains(locKey)) {
                continue;
            }

            locKeys.add(locKey);
            dedupedResults.add(result);
        }

        results.clear();
        results.addAll(dedupedResults);
    }

    private void removePoiIfThereIsSameAdmin(List<OneboxResult> results) {
        //skip for CN and TW
        if(Region.CN.equals(Region.getCurrentRegion()) || Region.TW.equals(Region.getCurrentRegion())){
            return ;
        }
        // Keys have the form lower-cased name;lat,lng, with coordinates rounded to four decimals.
        Set<String> nameLocKeys = new HashSet<>();

        //add admin
        for (OneboxResult result : results) {
            GeoCodedAddress gAddress = result.getAddress();
            // Uses ExactPreferredUtils.isAdmin here, while dedupAdmins uses AddressType.isAdmin on
            // the address type.
            if (gAddress == null || !ExactPreferredUtils.isAdmin(gAddress)) {
                continue;
            }
            // Each admin adds a key for its current name and, just below, one for its original
            // name, so a POI matching either form is removed.
            nameLocKeys.add(getNameLocKey(gAddress));
            //add keys from original address label
            nameLocKeys.add(getOriginalNameLocKey(gAddress));
        }

        List<OneboxResult> dedupedResults = new ArrayList<>();

        for (OneboxResult result : results) {
            POI onboardPoi = result.getPoi();
            // For example, admin "Paris" at 48.856614, 2.352222 gives "paris;48.8566,2.3522"; a
            // city-centre POI named "PARIS" at 48.85663, 2.35219 rounds to the same key and is
            // dropped. POIs that are not only a city centre are always kept.
            if (onboardPoi != null && PlaceUtil.isOnlyCityCenter(onboardPoi) && (nameLocKeys.contains(getNameLocKey(onboardPoi)))) {
                continue;
            }
            dedupedResults.add(result);
        }

        results.clear();
        results.addAll(dedupedResults);
    }

    private String getLocKey(GeoCodedAddress address) {
        if (address == null || address.getLocation() == null) {
            return "";
        } else {
            return address.getLocation().getLatitude() + "," + address.getLocation().getLongitude();
        }
    }

    private String getNameLocKey(GeoCodedAddress gAddress) {
        return appendLocation(ExactPreferredUtils.getAdminName(gAddress), gAddress);
    }

    private String getOriginalNameLocKey(GeoCodedAddress gAddress) {
        return appendLocation(ExactPreferredUtils.getOriginalAdminName(gAddress), gAddress);
    }

    private String appendLocation(String name, GeoCodedAddress address) {

        StringBuilder builder = new StringBuilder();

        // A null name leaves out both the name and the separator, so the key is just the rounded
        // coordinates; a missing location leaves just "name;".
        if (name != null) {
            builder.append(name);
            builder.append(";");
        }

        if (address.getLocation() != null) {
            // Round the lat & long to four decimal places
            builder.append(round(address.getLocation().getLatitude())).append(",").append(round(address.getLocation().getLongitude()));
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    private String getNameLocKey(POI poi) {

        StringBuilder builder = new StringBuilder();

        if (poi.getName() != null) {
            builder.append(poi.getName());
            builder.append(";");
        }

        if (poi.getDisLocation() != null) {
            builder.append(round(poi.getDisLocation().getLat())).append(",").append(round(poi.getDisLocation().getLon()));
        }
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    private static double round(double val) {
        // Scales by 10000, rounds to the nearest long and scales back, so 1.23456 becomes 12345.6,
        // then 12346, then 1.2346.
        return Math.round(val * 10000) / 10000.0;
    }
}
