/*
 * Turns rows of a per-country admin hierarchy set into TgAdminCenter records that stand for
 * distinct administrative combinations rather than real centers. The SQL keeps rows flagged
 * address = 'Y' and admin_center = 'N' and picks one id per distinct country-to-sub-locality
 * combination. The level-reading methods that it overrides point hierarchy retrieval at this
 * table's plain level columns. After the hierarchy is read, retrieve gives each record a type from
 * its deepest filled level and a name list merged from the admins at that level.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgAdminCenterDao;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Hierarchy combination dao.
 *
 */
public class TgHierarchyCombinationViewDao extends TgAbstractHierarchialViewDao<TgAdminCenter> implements TgAdminCenterDao {

	private static final Logger logger = Logger.getLogger(TgHierarchyCombinationViewDao.class);

    private static final String TABLE_SUFFIX = "_admin_hierarchy_set";

    private static final String ID = "id";
    private static final String LAT = "lat";
    private static final String LNG = "lon";
    /**
     * Level columns read by the retrieve overrides at the bottom; country and state give one
     * admin, the others give lists.
     */
    private static final String COUNTRY_ADMIN_ID = "country";
    private static final String STATE_ADMIN_ID = "state";
    private static final String COUNTY_ADMIN_ID = "county";
    private static final String CITY_ADMIN_ID = "city";
    private static final String LOCALITY_ADMIN_ID = "locality";
    private static final String SUB_LOCALITY_ADMIN_ID = "sub_locality";
    private static final String NEIGHBOURHOOD_ADMIN_ID = "neighbourhood";

    public TgHierarchyCombinationViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    protected String generateSqlForCountry(IndexCountry indexCountry) {
        String dbSchema = context.getDbSchema();
        String tableName = dbSchema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();
        // DISTINCT ON keeps one id per (country, state, county, city, locality, sub_locality)
        // tuple, the first in the subquery's ordering. Neighbourhood is not part of the key, so
        // two rows differing only in neighbourhood collapse to one id.
        return " select " + generateColumns(indexCountry) + " from " + tableName + " " +
                " where address = 'Y' and admin_center = 'N' and id IN (" +
                "select DISTINCT ON (country, state, county, city, locality, sub_locality) id from " +
                tableName + " " +
                " where address = 'Y' and admin_center = 'N' order by country, state, county, city, locality, sub_locality) ";
    }

    @Override
    protected String generateOrderBy() {
        // Country is left out because each query covers a single country's table.
        return " order by state, county, city, locality, sub_locality, neighbourhood ";
    }

    @Override
    protected TgAdminCenter retrieve(ResultSet resultSet) {
    	TgAdminCenter center = new TgAdminCenter();

    	center.setId(super.retrieveBigDecimal(resultSet, ID));
        center.setPoint(retrievePoint(resultSet, LAT, LNG));
        super.reteieveHierarchy(center, resultSet);
        center.setType(retrieveType(center));
        center.setNameList(this.retrieveNames(center));

        return center;
    }

    /**
     * The deepest non-empty level wins: a row with a city and a locality becomes
     * HIERARCHY_LOCALITY. A row with only a country yields null.
     */
    private TgAdminType retrieveType(TgAdminCenter center) {
        if (CollectionUtils.isNotEmpty(center.getNeighbourhoodList())) {
            return TgAdminType.HIERARCHY_NEIGHBOURHOOD;
        }
        if (CollectionUtils.isNotEmpty(center.getSubLocalityList())) {
            return TgAdminType.HIERARCHY_SUB_LOCALITY;
        }
        if (CollectionUtils.isNotEmpty(center.getLocalityList())) {
            return TgAdminType.HIERARCHY_LOCALITY;
        }
        if (CollectionUtils.isNotEmpty(center.getCityList())) {
            return TgAdminType.HIERARCHY_CITY;
        }
        if (CollectionUtils.isNotEmpty(center.getCountyList())) {
            return TgAdminType.HIERARCHY_COUNTY;
        }
        if (center.getState() != null) {
            return TgAdminType.HIERARCHY_STATE;
        }
        return null;
    }

    private List<TgName> retrieveNames(TgAdminCenter center) {
        // A null type, such as a country-only row, produces an empty name list rather than a
        // switch on null.
        if (center.getType() == null) {
            return new ArrayList<>();
        }
        switch (center.getType()) {
            case HIERARCHY_NEIGHBOURHOOD:
                return generateNames(center.getNeighbourhoodList());
            case HIERARCHY_SUB_LOCALITY:
                return generateNames(center.getSubLocalityList());
            case HIERARCHY_LOCALITY:
                return generateNames(center.getLocalityList());
            case HIERARCHY_CITY:
                return generateNames(center.getCityList());
            case HIERARCHY_COUNTY:
                return generateNames(center.getCountyList());
            case HIERARCHY_STATE:
                return generateNames(Arrays.asList(center.getState()));
        }
        return new ArrayList<>();
    }

    /**
     * The HashSet merges names equal under TgName's equals and hashCode, so a name shared by two
     * admins at the same level appears once; the result carries no order.
     */
    private List<TgName> generateNames(List<TgAdmin> adminList) {
        if (CollectionUtils.isEmpty(adminList)) {
            return new ArrayList<>();
        }

        Set<TgName> names = new HashSet<>();
        for (TgAdmin admin : adminList) {
            names.addAll(admin.getNameList());
        }
        return new ArrayList<>(names);
    }


    /**
     * Country and state are read as the first admin of their column, unlike the lower levels,
     * which keep every admin.
     */
    @Override
    protected TgAdmin retrieveCountry(ResultSet resultSet) {
        return retrieveFirstAdmin(resultSet, COUNTRY_ADMIN_ID);
    }

    @Override
    protected TgAdmin retrieveState(ResultSet resultSet) {
        return retrieveFirstAdmin(resultSet, STATE_ADMIN_ID);
    }

    /**
     * Each lower level keeps the full admin list of its column, which is why several admins can
     * feed one merged name list.
     */
    @Override
    protected List<TgAdmin> retrieveCounty(ResultSet resultSet) {
        return retrieveAdminList(resultSet, COUNTY_ADMIN_ID);
    }

    @Override
    protected List<TgAdmin> retrieveCity(ResultSet resultSet) {
        return retrieveAdminList(resultSet, CITY_ADMIN_ID);
    }

    @Override
    protected List<TgAdmin> retrieveLocality(ResultSet resultSet) {
        return retrieveAdminList(resultSet, LOCALITY_ADMIN_ID);
    }

    @Override
    protected List<TgAdmin> retrieveSubLocality(ResultSet resultSet) {
        return retrieveAdminList(resultSet, SUB_LOCALITY_ADMIN_ID);
    }

    @Override
    protected List<TgAdmin> retrieveNeighbourhood(ResultSet resultSet) {
        return retrieveAdminList(resultSet, NEIGHBOURHOOD_ADMIN_ID);
    }

}
