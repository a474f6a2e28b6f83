/*
 * Extends the config filter for streets. It first applies the base admin-name and postal-code
 * trimming, then handles street-level data by area setting. Cross streets are removed or have
 * their names filtered, the street's own names are filtered, and door-range ranges and shape
 * points are emptied when excluded. Doors and address points are removed when address points are
 * excluded.
 */
package com.fenvovel.onboard.index.address.v2.filter;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexPropertiesUtil;
import com.fenvovel.onboard.db.model.TgCrossStreet;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetConfigDataFilter extends ConfigDataFilter<TgStreet> {

    @Override
    public void updateInputValue(TgStreet street, IndexingContext context) {
        // Base trimming runs first so the admin names and the postal code are filtered before
        // street-specific data.
        super.updateInputValue(street, context);

        if (!IndexPropertiesUtil.isIncludeXstreet(context.getArea())) {
            street.setCrossStreetList(null);
        }
        street.setNameList(updateTgName(street.getNameList(), context, street.getAcCountry()));
        updateTgCrossStreet(street.getCrossStreetList(), context, street.getAcCountry());

        if (!IndexPropertiesUtil.isIncludeDoorRange(context.getArea())) {
            // Door range objects are kept; only their range lists are emptied. The shared empty
            // list is immutable, so adding to it later throws UnsupportedOperationException.
            street.setRangeSegmentList(null);
            if (CollectionUtils.isNotEmpty(street.getDoorRangeList())) {
                for (TgDoorRange doorRange : street.getDoorRangeList()) {
                    doorRange.setRangeList(Collections.EMPTY_LIST);
                }
            }
        }

        if (!IndexPropertiesUtil.isIncludeAddressPoint(context.getArea())) {
            street.setDoorList(null);
            street.setAddressPointList(null);
        }

        // Shape points are emptied only on door ranges that remain after the filters above.
        if (CollectionUtils.isNotEmpty(street.getDoorRangeList()) && !IndexPropertiesUtil.isIncludeStreetShapePoints(context.getArea())) {
            for (TgDoorRange doorRange : street.getDoorRangeList()) {
                doorRange.setShapePointList(Collections.EMPTY_LIST);
            }
        }
    }

    // TgCrossStreet is not a TgAdmin, so updateTgAdmin can't be used
    private void updateTgCrossStreet(List<TgCrossStreet> tgCrossStreetList, IndexingContext context, ACCountry acCountry) {
        if (CollectionUtils.isEmpty(tgCrossStreetList)) {
            return;
        }
        TgCrossStreet crossStreet = null;
        for (int i = 0; i < tgCrossStreetList.size(); i++) {
            crossStreet = tgCrossStreetList.get(i);
            // A cross street with no names ends up with a null name list, as the base name filter
            // returns.
            crossStreet.setNameList(updateTgName(crossStreet.getNameList(), context, acCountry));
        }
    }
}
