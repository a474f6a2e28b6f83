/*
 * For each country in the area, builds a select on that country's address point and range view,
 * either the whole view or only rows whose tngeo_addr_id lies in one of the selected states, and
 * the base class joins these selects with union all. Each row then becomes a TgStreet holding its
 * country, its address points and its door ranges, the last two decoded from JSON text columns.
 * Rows are pulled one at a time through the inherited next(), which calls generateSqlForCountry
 * once per country and retrieve once per row.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgAddressPointAndRangeDao;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.db.utils.comparator.TgDoorRangeComparator;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Reads address points and door ranges per tngeo_addr_id, optionally limited to the states in the
 * country's index config.
 */
public class TgAddressPointAndRangeViewDao extends TgAbstractHierarchialViewDao<TgStreet> implements TgAddressPointAndRangeDao {
    private static final Logger logger = Logger.getLogger(TgAddressPointAndRangeViewDao.class);
    /**
     * The view name is the schema, a dot, the lower-cased ISO3 code and this suffix, e.g. ISO3
     * "USA" gives "<schema>.usa_final_address_point_range_view".
     */
    private static final String TABLE_SUFFIX = "_final_address_point_range_view";
    private static final String DOOR_RANGE = "door_range_gather";
    private static final String ADDRESS_POINT = "point_gather";
    /**
     * The base class declares the same column name, but its constant is private, so it is declared
     * again here.
     */
    private static final String TNGEO_ADDR_ID = "tngeo_addr_id";

    public TgAddressPointAndRangeViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String generateSqlForCountry(IndexCountry indexCountry) {
        String schema = context.getDbSchema();
        // Locale.ROOT keeps the lower-casing of ISO3 codes the same whatever the default locale of
        // the JVM.
        String view = schema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();

        // With no state list the whole country view is read.
        if (CollectionUtils.isEmpty(indexCountry.getIndexStateList())) {
            return " select " + generateColumns(indexCountry) + " from " + view;
        }

        String baseAdminView = schema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + "_base_admin_view";
        String fullView = schema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + "_final_address_full_view";
        // Literal state ids take priority; the name-based subquery is used only when no selected
        // state has any admin id, and then at least one state name must exist.
        String subQuery = generateStateSubQuery(baseAdminView,
                generateStateIdSet(indexCountry.getIndexStateList()), generateStateNameSet(indexCountry.getIndexStateList()));
        // Keeps only addresses whose first state admin id (SQL arrays start at 1) is among the
        // selected states.
        return "SELECT " + generateColumns(indexCountry)
                + " FROM " + view
                + " WHERE tngeo_addr_id in (SELECT tngeo_addr_id\n"
                + "FROM " + fullView + "\n"
                + "WHERE state_admin_ids[1] in " + subQuery + ") ";
    }


    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    protected TgStreet retrieve(ResultSet resultSet) {
        TgStreet t = new TgStreet();
        // Reads the constant column that generateColumns prepends, so each row carries the country
        // of the union branch it came from.
        t.setAcCountry(retrieveACCountry(resultSet));

        t.setAddressPointList(retrieveAddressPoint(resultSet));
        t.setDoorRangeList(retrieveDoorRange(resultSet));
        // The record id is the tngeo_addr_id, not the generic "id" column.
        t.setId(super.retrieveBigDecimal(resultSet, TNGEO_ADDR_ID));
        return t;
    }

    protected List<TgAddressPoint> retrieveAddressPoint(ResultSet resultSet) {
        // Points keep the order in which they are stored in the JSON array; unlike door ranges,
        // they are not sorted.
        return (List<TgAddressPoint>) JsonUtils.fromJson(super.retrieveString(resultSet, ADDRESS_POINT),
                new TypeToken<List<TgAddressPoint>>() {}.getType());
    }

    protected List<TgDoorRange> retrieveDoorRange(ResultSet resultSet) {
        List<TgDoorRange> doorRangeList = (List<TgDoorRange>) JsonUtils.fromJson(super.retrieveString(resultSet, DOOR_RANGE),
                new TypeToken<List<TgDoorRange>>() {}.getType());
        // A null or empty list is returned as it came. Otherwise ranges are put in
        // TgDoorRangeComparator order.
        if (CollectionUtils.isEmpty(doorRangeList)) {
            return doorRangeList;
        }
        Collections.sort(doorRangeList, new TgDoorRangeComparator());
        return doorRangeList;
    }


}
