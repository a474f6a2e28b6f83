/*
 * Reads the delta version of the address point and range view. It adds each row's update status
 * and merges the row's delta door ranges with its complete door ranges. retrieveDoorRange starts
 * from the parent's delta ranges and then appends ranges from complete_door_range_gather only for
 * link ids that have no delta range. It sorts the merged list again at the end.
 */
package com.fenvovel.onboard.db.dao.impl.view.delta;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.db.dao.TgAddressPointAndRangeDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAddressPointAndRangeViewDao;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.db.utils.comparator.TgDoorRangeComparator;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TgAddressPointAndRangeDeltaViewDao extends TgAddressPointAndRangeViewDao implements TgAddressPointAndRangeDao {

    private static final Logger logger = Logger.getLogger(TgAddressPointAndRangeDeltaViewDao.class);

    private static final String TABLE_SUFFIX = "_delta_final_address_point_range_view";

    private static final String STATUS = "status";

    /**
     * JSON column holding the full set of door ranges for the row, read by retrieveFullDoorRange.
     */
    private static final String FULL_RANGE_GATHER = "complete_door_range_gather";

    public TgAddressPointAndRangeDeltaViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    protected TgStreet retrieve(final ResultSet rs) {
        final TgStreet street = super.retrieve(rs);
        // The status column's text is parsed into an UpdateStatus and stored on the street.
        street.setStatus(UpdateStatus.parse(super.retrieveString(rs, STATUS)));
        return street;
    }

    @Override
    protected List<TgDoorRange> retrieveDoorRange(final ResultSet rs) {
        List<TgDoorRange> doorRangeList = super.retrieveDoorRange(rs);
        if (doorRangeList == null) {
            // A null list from the parent is replaced with an empty mutable list, so the full
            // ranges can still be appended.
            doorRangeList = new ArrayList<>();
        }
        // Example: delta ranges for links 1 and 2 and full ranges for links 2 and 3 give delta 1,
        // delta 2 and full 3. The full range for link 2 is dropped.
        Set<Object> linkIds = new HashSet<>();
        for (TgDoorRange exist : doorRangeList) {
            linkIds.add(exist.getLinkId());
        }
        
        // add the full ranges of links that have no delta range
        if (retrieveFullDoorRange(rs) != null) {
            for (TgDoorRange add :  retrieveFullDoorRange(rs)) {
                if(linkIds.contains(add.getLinkId())) {
                    continue;
                }
                doorRangeList.add(add);
            }
        }
        // Sorting is repeated because the appended full ranges would otherwise sit after the
        // parent's already sorted delta ranges.
        Collections.sort(doorRangeList, new TgDoorRangeComparator());
        return doorRangeList;
    }
    
    protected List<TgDoorRange> retrieveFullDoorRange(final ResultSet rs) {
        return (List<TgDoorRange>) JsonUtils.fromJson(super.retrieveString(rs, FULL_RANGE_GATHER), new TypeToken<List<TgDoorRange>>() {}.getType());
    }
}
