/*
 * Reads street rows from the per-country delta full-address view and adds each row's update status
 * to the street the parent builds. The query keeps rows that have a name or are deleted, and drops
 * rows with reason 3. When the country has a state list, it also limits rows by the first state
 * admin id.
 */
package com.fenvovel.onboard.db.dao.impl.view.delta;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgStreetDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminCenterViewDao;
import com.fenvovel.onboard.db.dao.impl.view.TgStreetViewDao;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.Set;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TgStreetDeltaViewDao extends TgStreetViewDao implements TgStreetDao {

    private static final Logger logger = Logger.getLogger(TgAdminCenterViewDao.class);

    private static final String TABLE_SUFFIX = "_delta_final_address_full_view";

    public TgStreetDeltaViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String generateSqlForCountry(IndexCountry country) {
        // The query starts empty, and exactly one branch appends its SQL to it.
        String query = "";
        final String dbSchema = context.getDbSchema();
        final String tableName = dbSchema + "." + country.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();
        if (CollectionUtils.isEmpty(country.getIndexStateList())) {
            // The OR keeps a deleted street even when its name is empty. The parentheses make
            // reason != 3 apply to both cases.
            query += " select " + generateColumns(country) + " from " + tableName + " where (is_name_empty = false or status = 'deleted') and reason != 3 ";
        } else {
            // add state judge
            final String tableNameForAdmin = dbSchema + "." + country.getCountry().getIso3Name().
                    toLowerCase(Locale.ROOT) + "_base_admin_view";
            final Set<String> stateIds = super.generateStateIdSet(country.getIndexStateList());
            final Set<String> stateNames = super.generateStateNameSet(country.getIndexStateList());
            // The state subquery runs over the country's _base_admin_view table and is compared
            // with state_admin_ids[1], the first element of the array.
            final String stateClause = generateStateSubQuery(tableNameForAdmin, stateIds, stateNames);
            query += " SELECT " + generateColumns(country) + "\n" +
                     " FROM " + tableName + "\n" +
                     " WHERE state_admin_ids[1] in " + stateClause + " and (is_name_empty = false or status = 'deleted') and reason != 3 ";
        }
        return query;
    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    public TgStreet retrieve(ResultSet rs) {
        TgStreet street = super.retrieve(rs);
        // The parent maps the base street fields; the status is read separately because only the
        // delta view carries it.
        street.setStatus(super.retrieveUpdateStatus(rs));
        return street;
    }
}
