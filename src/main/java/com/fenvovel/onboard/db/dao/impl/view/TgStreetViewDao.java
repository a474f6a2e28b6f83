/*
 * Builds per-country SQL over the full address view and maps each row to a TgStreet with its
 * hierarchy, names, cross streets, geohashes, postal codes, door points and door ranges. Rows with
 * an empty name are excluded. When states are listed, rows are also restricted by first state
 * admin id through a subquery on the base admin view. Most list fields are decoded from
 * JSON-gathered columns. One gathered rich postal code column is parsed twice and split by its
 * type tag into plain and latitude-bearing lists. The door range gather column is read only when
 * the base class's columnSet reports it, and it is sorted when non-empty.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgStreetDao;
import com.fenvovel.onboard.db.model.TgCrossStreet;
import com.fenvovel.onboard.db.model.TgDoor;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgRange;
import com.fenvovel.onboard.db.model.TgRichPostalCode;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.db.utils.comparator.TgDoorRangeComparator;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Address Dao
 *
 */
public class TgStreetViewDao extends TgAbstractHierarchialViewDao<TgStreet> implements TgStreetDao {

	private static final Logger logger = Logger.getLogger(TgAdminCenterViewDao.class);

    /**
     * Per-country view suffix, appended after the schema and the lowercased ISO3 code.
     */
    public static final String TABLE_SUFFIX = "_final_address_full_view";

    private static final String ROAD_TYPE = "roadtype";
    private static final String ROAD_SUB_TYPE = "subroadtype";
    private static final String POSTAL_CODE = "postalcode";
    private static final String RICH_POSTAL_CODE = "rich_postal_code_gather";
    /**
     * Type tags used to split rich_postal_code_gather entries; matching ignores case.
     */
    private static final String TYPE_RICH_POSTAL_CODE = "rich";
    private static final String TYPE_RICH_POSTAL_CODE_LAT = "rich_lat";
    private static final String NAME = "name_gather";
    private static final String CROSS_STREET = "cross_address_gather";
    /**
     * The geohash column for streets, read through the base helper into a set.
     */
    private static final String GEOHASH = "geohash7_sorted";
    private static final String ADDRESS_POINT = "door_gather";
    private static final String DOOR_RANGE = "start_end_gather";
    private static final String DOOR_RANGE_GATHER = "door_range_gather";

    public TgStreetViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String generateSqlForCountry(IndexCountry indexCountry) {
        String dbSchema = context.getDbSchema();
        String tableName = dbSchema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();
        // With no state list, every row with a non-empty name in the country is read.
        if (CollectionUtils.isEmpty(indexCountry.getIndexStateList())) {
            return " select " + generateColumns(indexCountry) + " from " + tableName + " " +
                    " where is_name_empty = false ";
        }

        String stateBaseAdminViewName = dbSchema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + TgAdminViewDao.TABLE_SUFFIX;
        String statesInSubQuery = generateStateSubQuery(stateBaseAdminViewName,
                super.generateStateIdSet(indexCountry.getIndexStateList()),
                super.generateStateNameSet(indexCountry.getIndexStateList()));
        // Keeps rows whose first state_admin_ids element is returned by the state subquery on the
        // same country's base admin view.
        return " SELECT " + generateColumns(indexCountry) + "\n" +
                " FROM " + tableName + "\n" +
                " WHERE state_admin_ids[1] in " + statesInSubQuery + " and is_name_empty = false ";
    }

    @Override
    protected String generateOrderBy() {
        return " order by locality_admin_ids, city_admin_ids, county_admin_ids, state_admin_ids";
    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    /**
     * The id comes from the base class's address-id helper rather than a named column. Each
     * JSON-backed list below is parsed independently from its own column.
     */
    public TgStreet retrieve(ResultSet resultSet) {
    	TgStreet streetIntersection = new TgStreet();

        streetIntersection.setId(super.retrieveTnGeoAddrId(resultSet));
        super.reteieveHierarchy(streetIntersection, resultSet);
        streetIntersection.setNameList(super.retrieveName(resultSet, NAME));
        streetIntersection.setCrossStreetList(this.retrieveCrossStreet(resultSet));
        streetIntersection.setGeohashSet(this.retrieveGeohash(resultSet, GEOHASH));
        streetIntersection.setPostalCode(super.retrieveString(resultSet, POSTAL_CODE));
        streetIntersection.setRichPostalCodeList(retrieveRichPostalCode(resultSet));
        streetIntersection.setRichPostalCodeLatList(retrieveRichPostalCodeLat(resultSet));
        streetIntersection.setRangeSegmentList(retrieveDoorRange(resultSet));
        streetIntersection.setDoorList(retrieveDoor(resultSet));
        streetIntersection.setDoorRangeList(retrieveDoorRangeGather(resultSet));

        return streetIntersection;
    }

    /**
     * Decodes cross_address_gather as a JSON array of TgCrossStreet, returned as parsed.
     */
    protected List<TgCrossStreet> retrieveCrossStreet(ResultSet resultSet) {
        String value = super.retrieveString(resultSet, CROSS_STREET);
        Type type = new TypeToken<List<TgCrossStreet>>() {}.getType();
        return JsonUtils.fromJson(value, type);
    }

    private List<TgRichPostalCode> retrieveRichPostalCode(ResultSet resultSet) {
        return retrieveRichPostalCodeList(resultSet, TYPE_RICH_POSTAL_CODE);
    }

    private List<TgRichPostalCode> retrieveRichPostalCodeLat(ResultSet resultSet) {
        return retrieveRichPostalCodeList(resultSet, TYPE_RICH_POSTAL_CODE_LAT);
    }

    /**
     * Both rich postal code lists come from the same column, so it is parsed once per call. A null
     * or empty parse gives an empty list.
     */
    private List<TgRichPostalCode> retrieveRichPostalCodeList(ResultSet resultSet, String type) {
        String value = super.retrieveString(resultSet, RICH_POSTAL_CODE);
        Type token = new TypeToken<List<TgRichPostalCode>>() {}.getType();
        List<TgRichPostalCode> richPostalCodeGather = JsonUtils.fromJson(value, token);

        List<TgRichPostalCode> richPostalCodeList = new ArrayList<>();
        if (CollectionUtils.isEmpty(richPostalCodeGather)) {
            return richPostalCodeList;
        }

        for (TgRichPostalCode richPostalCode : richPostalCodeGather) {
            // Exact match apart from case, so "RICH" is kept for "rich" while a "rich_lat" entry
            // is not, and the reverse holds for the lat list.
            if (richPostalCode.getType().equalsIgnoreCase(type)) {
                richPostalCodeList.add(richPostalCode);
            }
        }
        return richPostalCodeList;
    }

    private List<TgDoor> retrieveDoor(ResultSet resultSet) {
        String value = super.retrieveString(resultSet, ADDRESS_POINT);
        Type type = new TypeToken<List<TgDoor>>() {}.getType();
        return JsonUtils.fromJson(value, type);
    }

    /**
     * Decodes start_end_gather into door range segments without further filtering.
     */
    private List<TgRange.Segment> retrieveDoorRange(ResultSet resultSet) {
        String value = super.retrieveString(resultSet, DOOR_RANGE);
        Type token = new TypeToken<List<TgRange.Segment>>() {}.getType();
        return JsonUtils.fromJson(value, token);
    }

    private List<TgDoorRange> retrieveDoorRangeGather(ResultSet resultSet) {
        // The column is optional per view, so when columnSet lacks it an empty list is returned
        // instead of reading a missing column.
        if (!columnSet.contains(DOOR_RANGE_GATHER)) {
            return new ArrayList<>();
        }
        String value = super.retrieveString(resultSet, DOOR_RANGE_GATHER);
        Type token = new TypeToken<List<TgDoorRange>>() {}.getType();
        List<TgDoorRange> doorRangeList = JsonUtils.fromJson(value, token);

        // An empty parse is returned as it came, skipping the sort.
        if (CollectionUtils.isEmpty(doorRangeList)) {
            return doorRangeList;
        }

        // Orders the door ranges with TgDoorRangeComparator before they are stored on the street.
        Collections.sort(doorRangeList, new TgDoorRangeComparator());
        return doorRangeList;
    }

}
