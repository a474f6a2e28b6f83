/*
 * Reads the delta of the admin hierarchy set. The outer select applies generateColumns to an inner
 * UNION ALL. The first branch joins delta ids to full rows of the base hierarchy table. It keeps
 * address-only entries and admin-center-only entries marked Modified, and reports the latter as
 * Deleted. The second branch adds every Deleted delta row as its id plus nulls. retrieve maps
 * deleted rows to entities that carry only an id and the status, and lets the parent map the rest.
 */
package com.fenvovel.onboard.db.dao.impl.view.delta;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgAdminCenterDao;
import com.fenvovel.onboard.db.dao.impl.view.TgHierarchyCombinationViewDao;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.Set;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TgHierarchyCombinationDeltaViewDao extends TgHierarchyCombinationViewDao implements TgAdminCenterDao {

    private static final Logger logger = Logger.getLogger(TgHierarchyCombinationDeltaViewDao.class);

    /**
     * Delta table holding ids and statuses. generateSql joins it to the base table named by
     * BASE_TABLE_SUFFIX.
     */
    private static final String TABLE_SUFFIX = "_admin_hierarchy_set_delta";

    private static final String BASE_TABLE_SUFFIX = "_admin_hierarchy_set";

    private static final String ADMIN_BASE_TABLE_SUFFIX = "_base_admin_view";

    /**
     * Id column read for deleted rows.
     */
    private static final String ID = "id";

    public TgHierarchyCombinationDeltaViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    protected String generateSqlForCountry(final IndexCountry country) {
        String query;
        final String dbSchema = context.getDbSchema();
        final String tableNamePrefix = dbSchema + "." + country.getCountry().getIso3Name().toLowerCase(Locale.ROOT);

        // An empty string means no state filter; generateSql checks for this before adding one.
        String stateSubQuery = "";
        if (CollectionUtils.isNotEmpty(country.getIndexStateList())) {
            // Add state filter.
            final Set<String> stateIds = super.generateStateIdSet(country.getIndexStateList());
            final Set<String> stateNames = super.generateStateNameSet(country.getIndexStateList());
            stateSubQuery = generateStateSubQuery(tableNamePrefix + ADMIN_BASE_TABLE_SUFFIX, stateIds, stateNames);
        }

        // The union is wrapped as a derived table named delta, so generateColumns selects from one
        // combined row set.
        query = "select " + generateColumns(country) + " from ( " + generateSql(tableNamePrefix, stateSubQuery) + " ) delta";
        return query;
    }

    private String generateSql(String tableNamePrefix, String stateSubQuery) {
        final String deltaTableName = tableNamePrefix + getTableSuffix();
        final String baseTableName = tableNamePrefix + BASE_TABLE_SUFFIX;
        String filter = "";
        // state[1] is the first element of the base row's state array, compared with the state
        // subquery's result.
        if (StringUtils.isNotEmpty(stateSubQuery)) {
            filter = " and " + "state[1] in " + stateSubQuery;
        }
        // A row with address N, admin_center Y and status Modified passes the filter, and the CASE
        // reports it as Deleted. UNION ALL needs both branches to have the same column count and
        // order. The second branch is id, twelve nulls and status, so base.* must be fourteen
        // columns minus status, with id first; a change to the base table's columns requires
        // changing the nulls.
        return " select base.*," +
               "  case when address='N' and admin_center='Y' and status='Modified' then 'Deleted' else status " +
               " End as status " +
               " from " + deltaTableName + " delta, " + baseTableName + " base where base.id = delta.id " + filter +
               " and ((address = 'Y' and admin_center = 'N') " +
               " or (address = 'N' and admin_center = 'Y' and status = 'Modified')) " +
               " UNION ALL " +
               " select id,null,null,null,null,null,null,null,null,null,null,null,null,status " +
               " from " + deltaTableName + " where status = 'Deleted' ";

    }

    @Override
    protected TgAdminCenter retrieve(final ResultSet rs) {
        UpdateStatus status = super.retrieveUpdateStatus(rs);
        TgAdminCenter entity = new TgAdminCenter();
        // Deleted rows from the second union branch have nulls except id and status, so only the
        // id is read.
        if (UpdateStatus.deleted.equals(status)) {
            entity.setId(super.retrieveBigDecimal(rs, ID));
        } else {
            entity = super.retrieve(rs);
        }
        entity.setStatus(status);
        return entity;
    }
}
