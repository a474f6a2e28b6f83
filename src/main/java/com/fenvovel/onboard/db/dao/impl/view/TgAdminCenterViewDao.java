/*
 * Builds per-country SQL over an admin-center view and maps each result row to a TgAdminCenter,
 * filling the hooks of TgAbstractHierarchialViewDao that it overrides. The query always filters on
 * a type list built from the admin configuration of the context's product for that country. When
 * the IndexCountry carries states, it also keeps only rows whose first state admin id matches a
 * subquery on the country's base admin view, named through TgAdminViewDao.TABLE_SUFFIX. Rows are
 * ordered by locality, city, county and then state admin ids. Each row is read through base-class
 * helpers for ids, hierarchy, names, geohashes and numbers.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgAdminCenterDao;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgMaskValue;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * AdminCenter Dao.
 *
 */

public class TgAdminCenterViewDao extends TgAbstractHierarchialViewDao<TgAdminCenter> implements TgAdminCenterDao {

	private static final Logger logger = Logger.getLogger(TgAdminCenterViewDao.class);

    /**
     * Appended after the schema and the lowercased ISO3 code to name the per-country view.
     */
    private static final String TABLE_SUFFIX = "_final_admin_center_view";

    /**
     * Column names read in retrieve; LNG points at the "lon" column and POLULATION at
     * "population".
     */
    private static final String ID = "admin_center_id";
    private static final String LAT = "lat";
    private static final String LNG = "lon";
    private static final String TYPE = "type";
    private static final String POSTAL_CODE = "postalcode";
    private static final String POLULATION = "population";
    private static final String NAME = "name_gather";
    private static final String GEOHASH = "geohash5_sorted";
    private static final String MASK_VALUE = "maskvalue";

    public TgAdminCenterViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String generateSqlForCountry(IndexCountry indexCountry) {
        String dbSchema = context.getDbSchema();
        // Example: schema "geo" and ISO3 "FRA" give "geo.fra_final_admin_center_view"; Locale.ROOT
        // keeps the lowercasing independent of the JVM's default locale.
        String tableName = dbSchema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();
        // With no state list, the whole country is read, filtered only by type.
        if (CollectionUtils.isEmpty(indexCountry.getIndexStateList())) {
            return " select " + generateColumns(indexCountry) + " from " + tableName + " where " +
                   generateInTypeSubQuery(indexCountry) + " ";
        }

        // The state subquery runs against the same country's base admin view, so both tables must
        // exist for a state-restricted build.
        String stateBaseAdminViewName = dbSchema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + TgAdminViewDao.TABLE_SUFFIX;
        String statesInSubQuery = generateStateSubQuery(stateBaseAdminViewName,
                super.generateStateIdSet(indexCountry.getIndexStateList()),
                super.generateStateNameSet(indexCountry.getIndexStateList()));
        // Only the first element of state_admin_ids is compared, so a row is kept when its first
        // state id is among the subquery's results.
        return " SELECT " + generateColumns(indexCountry) + "\n" +
                " FROM " + tableName + "\n" +
                " WHERE state_admin_ids[1] in " + statesInSubQuery +
                " and " + generateInTypeSubQuery(indexCountry) + " ";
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
     * StringUtils.join uses each type's toString; for [LOCALITY, COUNTRY] the clause reads " type
     * IN ( '<locality>','<country>')", with each text taken from that type's toString.
     */
    protected String generateInTypeSubQuery(IndexCountry indexCountry) {
        List<TgAdminType> typeList = this.getTypeList(indexCountry.getCountry());
        return " type IN ( '" + StringUtils.join(typeList, "','") + "')";
    }

    /**
     * Each indexed field is checked against the configuration of the context's product for this
     * country. Locality and city also bring their salvage variants, state brings CAPITAL_AS_STATE,
     * and COUNTRY is appended unconditionally, so the list and the IN clause are never empty.
     */
    protected List<TgAdminType> getTypeList(ACCountry country) {
        List<TgAdminType> typeList = new ArrayList<>();
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
            typeList.add(TgAdminType.LOCALITY);
            typeList.add(TgAdminType.SALVAGE_LOCALITY);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            typeList.add(TgAdminType.COUNTY);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_CITY.getField())) {
            typeList.add(TgAdminType.CITY);
            typeList.add(TgAdminType.SALVAGE_CITY);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_STATE.getField())) {
            typeList.add(TgAdminType.STATE);
            typeList.add(TgAdminType.CAPITAL_AS_STATE);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
            typeList.add(TgAdminType.POSTAL_CODE);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_RICH_POSTALCODE.getField())) {
            typeList.add(TgAdminType.FULL_POSTAL_CODE);
        }
        if (AdminConfigurationHelper.getInstance(context.getProduct()).isEnable(
                country, AddressSchema.STR_INDEXED_RICH_POSTALCODE_LAT.getField())) {
            typeList.add(TgAdminType.FULL_POSTAL_CODE_LAT);
        }
        typeList.add(TgAdminType.COUNTRY);
        return typeList;
    }

    @Override
    protected TgAdminCenter retrieve(ResultSet resultSet) {
        TgAdminCenter center = new TgAdminCenter();

        center.setId(super.retrieveBigDecimal(resultSet, ID));
        center.setPoint(retrievePoint(resultSet));
        super.reteieveHierarchy(center, resultSet);
        center.setType(TgAdminType.parse(super.retrieveString(resultSet, TYPE)));
        center.setPopulation(super.retrieveBigDecimal(resultSet, POLULATION));
        center.setNameList(super.retrieveName(resultSet, NAME));
        center.setGeohashSet(super.retrieveGeohash(resultSet, GEOHASH));
        center.setMaskValue(retrieveMaskValue(resultSet));
        center.setPostalCode(super.retrieveString(resultSet, POSTAL_CODE));
        return center;
    }

    private GeoPoint retrievePoint(ResultSet resultSet) {
        // Latitude comes from "lat" and longitude from the "lon" column; a null in either gives no point.
        return super.retrievePoint(resultSet, LAT, LNG);
    }

    /**
     * Reads the maskvalue column as an int through the base helper and converts it with
     * TgMaskValue.parse.
     */
    protected TgMaskValue retrieveMaskValue(ResultSet resultSet) {
        return TgMaskValue.parse(super.retrieveInt(resultSet, MASK_VALUE));
    }

}
