/*
 * Adds helpers to the view reader for rows that carry an admin hierarchy. It builds SQL fragments
 * that limit a query to states, either by a list of numeric admin ids or by names matched inside
 * the JSON name_gather column of an admin view. It also builds a select-list prefix that tags
 * every row with the country's ISO3 name. Its readers turn array columns of admin ids into TgAdmin
 * objects through GlobalCache. reteieveHierarchy fills a model's country, state, county, city,
 * locality and sub-locality from one row.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgHierarchialModel;
import com.fenvovel.onboard.db.utils.GlobalCache;
import com.fenvovel.onboard.db.utils.comparator.TgAdminComparator;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class TgAbstractHierarchialViewDao<T extends TgHierarchialModel> extends TgAbstractViewDao<T> {
    private static final Logger logger = Logger.getLogger(TgAbstractViewDao.class);
    private static final String COUNTRY_ADMIN_ID = "country_admin_ids";
    private static final String STATE_ADMIN_ID = "state_admin_ids";
    private static final String COUNTY_ADMIN_ID = "county_admin_ids";
    private static final String CITY_ADMIN_ID = "city_admin_ids";
    private static final String LOCALITY_ADMIN_ID = "locality_admin_ids";
    private static final String SUB_LOCALITY_ADMIN_ID = "sub_locality_admin_ids";
    private static final String NEIGHBOURHOOD_ADMIN_ID = "neighbourhood_admin_ids";

    protected TgAbstractHierarchialViewDao(IndexingContext context) {
        super(context);
    }

    protected Set<String> generateStateIdSet(List<IndexState> indexStates) {
        Set<String> result = new HashSet<>();
        if (CollectionUtils.isEmpty(indexStates)) {
            return result;
        }
        for (IndexState state : indexStates) {
            result.addAll(state.getAdminIdList());
        }
        return result;
    }

    protected Set<String> generateStateNameSet(List<IndexState> indexStates) {
        Set<String> result = new HashSet<>();
        if (CollectionUtils.isEmpty(indexStates)) {
            return result;
        }
        for (IndexState state : indexStates) {
            result.addAll(state.getNameList());
        }
        return result;
    }

    /**
     * When adminIdSet is non-empty, the result is a literal list: {"12","x","40"} gives "(12,40)"
     * in set order, and a set with no numeric ids gives "(NULL)". Otherwise the result is a
     * subquery of state admin_ids whose name_gather holds any of the names. In that branch
     * adminNameSet must hold at least one name, or get(0) throws.
     */
    protected String generateStateSubQuery(String baseAdminView, Set<String> adminIdSet, Set<String> adminNameSet) {
        if (CollectionUtils.isNotEmpty(adminIdSet)) {
            StringBuilder builder = new StringBuilder().append("(");
            for (String id : adminIdSet) {
                if (StringUtils.isNumeric(id)) {
                    builder.append(id).append(",");
                }
            }
            // A length above 1 means at least one id followed the "(". The substring cuts the
            // trailing comma.
            String ids = builder.length() > 1 ? builder.substring(0, builder.length() - 1) : "(NULL";
            return ids + ")";
        }else {
            List<String> adminNameList = new ArrayList<>(adminNameSet);
            // Doubling single quotes keeps each name a single SQL string literal, so O'Hare
            // becomes 'O''Hare'.
            String sql = "(\n" +
                    "    SELECT v.admin_id\n" +
                    "    FROM " + baseAdminView + " v\n" +
                    "    WHERE tngeolevel = 'state'\n" +
                    "          AND ('" + adminNameList.get(0).replace("'", "''") + "' IN (\n" +
                    "      SELECT json_array_elements(name_gather) ->> 'name'\n" +
                    "      FROM " + baseAdminView + " i\n" +
                    "      WHERE i.admin_id = v.admin_id)\n";
            // Each name after the first adds an OR test against the same name_gather elements.
            if (adminNameList.size() > 1) {
                for (int i = 1; i < adminNameList.size(); i ++) {
                    sql += "               OR '" + adminNameList.get(i).replace("'", "''") + "' IN (\n" +
                            "      SELECT json_array_elements(name_gather) ->> 'name'\n" +
                            "      FROM " + baseAdminView + " i\n" +
                            "      WHERE i.admin_id = v.admin_id)";
                }
            }
            sql += "          )\n";
            sql += ")\n";
            return sql;
        }
    }

    /**
     * For a country whose ISO3 name is "USA" this gives " 'USA'  as accountry ,* ".
     * retrieveACCountry later reads that column back.
     */
    protected String generateColumns(IndexCountry country) {
        return new StringBuilder().append(" '").append(country.getCountry().getIso3Name()).append("'  as ")
                .append(ACCOUNTRY).append(" ,* ").toString();
    }

    /**
     * Neighbourhood is not filled here, although retrieveNeighbourhood exists. Each level is read
     * from its own array column.
     */
    protected void reteieveHierarchy(T t, ResultSet resultSet) {
        t.setAcCountry(retrieveACCountry(resultSet));
        t.setCountry(retrieveCountry(resultSet));
        t.setState(retrieveState(resultSet));
        t.setCountyList(retrieveCounty(resultSet));
        t.setCityList(retrieveCity(resultSet));
        t.setLocalityList(retrieveLocality(resultSet));
        t.setSubLocalityList(retrieveSubLocality(resultSet));
    }

    protected TgAdmin retrieveCountry(ResultSet resultSet) {
        return retrieveFirstAdmin(resultSet, COUNTRY_ADMIN_ID);
    }

    protected TgAdmin retrieveState(ResultSet resultSet) {
        return retrieveFirstAdmin(resultSet, STATE_ADMIN_ID);
    }

    protected List<TgAdmin> retrieveCounty(ResultSet resultSet) {
        return retrieveAdminList(resultSet, COUNTY_ADMIN_ID);
    }

    protected List<TgAdmin> retrieveCity(ResultSet resultSet) {
        return retrieveAdminList(resultSet, CITY_ADMIN_ID);
    }

    protected List<TgAdmin> retrieveLocality(ResultSet resultSet) {
        return retrieveAdminList(resultSet, LOCALITY_ADMIN_ID);
    }

    protected List<TgAdmin> retrieveSubLocality(ResultSet resultSet) {
        return retrieveAdminList(resultSet, SUB_LOCALITY_ADMIN_ID);
    }

    protected List<TgAdmin> retrieveNeighbourhood(ResultSet resultSet) {
        return retrieveAdminList(resultSet, NEIGHBOURHOOD_ADMIN_ID);
    }

    /**
     * Ids of 0 are skipped, so a null or unreadable column, which yields {0}, gives an empty list.
     * A cache miss still adds an empty TgAdmin placeholder. The list is then sorted with
     * TgAdminComparator.
     */
    protected List<TgAdmin> retrieveAdminList(ResultSet resultSet, String columnName) {
        List<TgAdmin> result = new ArrayList<>();
        for (long adminId : retrieveLongArray(resultSet, columnName)){
            if (adminId != 0){
                TgAdmin admin = retrieveTgAdmin(adminId);
                if (admin != null) {
                    result.add(admin);
                }
            }
        }
        Collections.sort(result, new TgAdminComparator());
        return result;
    }

    /**
     * Only the first id in the array is used; an empty array counts as 0. Id 0 gives null.
     */
    protected TgAdmin retrieveFirstAdmin(ResultSet resultSet, String columnName) {
        // A null or unreadable column also yields null, because retrieveLongArray returns {0} in
        // that case.
        long[] ids = retrieveLongArray(resultSet, columnName);
        long id = ids.length == 0 ? 0 : ids[0];
        return id == 0 ? null : retrieveTgAdmin(id);
    }

    /**
     * A cache miss returns a new empty TgAdmin rather than null, so callers get a placeholder.
     */
    protected TgAdmin retrieveTgAdmin(long id) {
        TgAdmin admin = GlobalCache.getAdmin(id, context);
        if (admin == null){
            return new TgAdmin();
        }
        return admin;
    }

    /**
     * The SQL array is cast to Long[]. A different element type or a null element throws and is
     * caught here. A null column or any failure gives {0}, which the callers treat as "no admin".
     */
    protected long[] retrieveLongArray(ResultSet resultSet, String columnName) {
        try {
            if (resultSet.getArray(columnName) != null) {
                Long[] ids = (Long[]) resultSet.getArray(columnName).getArray();
                long[] result = new long[ids.length];
                for (int i = 0; i < ids.length; i ++) {
                    result[i] = ids[i];
                }
                return result;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return new long[]{0L};
    }
}
