/*
 * Delta counterpart of TgStreetWithPointViewDao. It swaps both table suffixes to delta views,
 * rebuilds the join with delta filters, attaches each row's status, and merges delta door ranges
 * with complete ones. Data flows through the parent's retrieve, which calls the overridden
 * retrieveDoorRange through dynamic dispatch. findById is inherited and uses these overridden
 * table names.
 */
package com.fenvovel.onboard.db.dao.impl.view.delta;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgStreetDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminCenterViewDao;
import com.fenvovel.onboard.db.dao.impl.view.TgStreetWithPointViewDao;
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
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TgStreetWithPointDeltaViewDao extends TgStreetWithPointViewDao implements TgStreetDao {

    private static final Logger logger = Logger.getLogger(TgAdminCenterViewDao.class);

    /**
     * Returned by getTableSuffix, which names the street side of the join.
     */
    private static final String TABLE_SUFFIX = "_delta_final_address_full_view";

    /**
     * Returned by getPointTableSuffix, which names the point side of the join.
     */
    private static final String POINT_TABLE_SUFFIX = "_delta_final_address_point_range_view";

    private static final String STATUS = "status";

    /**
     * JSON column with the full door-range list, merged into the delta ranges.
     */
    private static final String FULL_RANGE_GATHER = "complete_door_range_gather";

    public TgStreetWithPointDeltaViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    protected String getPointTableSuffix() {
        return POINT_TABLE_SUFFIX;
    }

    @Override
    protected String generateSqlForCountry(final IndexCountry country) {
        final String dbSchema = context.getDbSchema();
        final String tableNamePrefix = dbSchema + "." + country.getCountry().getIso3Name().toLowerCase(Locale.ROOT);
        if (CollectionUtils.isEmpty(country.getIndexStateList())) {
            // A comma join with the id equality in WHERE replaces the parent's USING join. Status
            // is qualified with s, so the street view's status is the one tested.
            return new StringBuilder().append("SELECT ")
                    .append(generateColumns(country))
                    .append(" FROM ")
                    .append(tableNamePrefix)
                    .append(getTableSuffix())
                    .append(" s, ")
                    .append(tableNamePrefix)
                    .append(getPointTableSuffix())
                    .append(" p\n")
                    .append("WHERE s.tngeo_addr_id = p.tngeo_addr_id\n")
                    .append("  and (is_name_empty = false or s.status = 'deleted') and reason != 3 ")
                    .toString();
        } else {
            // add state judge
            final String tableName = tableNamePrefix + "_base_admin_view";
            final Set<String> stateIds = super.generateStateIdSet(country.getIndexStateList());
            final Set<String> stateNames = super.generateStateNameSet(country.getIndexStateList());
            // The state condition is appended after the reason test and joined to it with AND, so
            // it filters named and deleted rows alike.
            final String stateSQL = generateStateSubQuery(tableName, stateIds, stateNames);

            return new StringBuilder().append("SELECT ")
                    .append(generateColumns(country))
                    .append(" FROM ")
                    .append(tableNamePrefix)
                    .append(getTableSuffix())
                    .append(" s, ")
                    .append(tableNamePrefix)
                    .append(getPointTableSuffix())
                    .append(" p\n")
                    .append("WHERE s.tngeo_addr_id = p.tngeo_addr_id\n")
                    .append("  and (is_name_empty = false or s.status = 'deleted') and reason != 3 ")
                    .append(" and state_admin_ids[1] in ").append(stateSQL)
                    .toString();
        }
    }

    @Override
    public TgStreet retrieve(final ResultSet rs) {
        // The parent fills the street fields, address points and the merged door ranges.
        final TgStreet street = super.retrieve(rs);
        street.setStatus(UpdateStatus.parse(super.retrieveString(rs, STATUS)));
        return street;
    }

    @Override
    protected List<TgDoorRange> retrieveDoorRange(final ResultSet rs) {
        // The parent returns a sorted list, or null when the JSON column yields nothing.
        List<TgDoorRange> doorRangeList = super.retrieveDoorRange(rs);
        if (doorRangeList == null) {
            doorRangeList = new ArrayList<>();
        }
        // Example: delta ranges for links 7 and 8 and full ranges for links 8 and 9 give delta 7,
        // delta 8 and full 9.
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
        // Sorting again puts the appended full ranges into comparator order alongside the delta
        // ranges.
        Collections.sort(doorRangeList, new TgDoorRangeComparator());
        return doorRangeList;
    }
    
    protected List<TgDoorRange> retrieveFullDoorRange(final ResultSet rs) {
        return (List<TgDoorRange>) JsonUtils.fromJson(super.retrieveString(rs, FULL_RANGE_GATHER), new TypeToken<List<TgDoorRange>>() {}.getType());
    }
}
