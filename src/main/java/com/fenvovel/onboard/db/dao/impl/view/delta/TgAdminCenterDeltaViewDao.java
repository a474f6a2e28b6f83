/*
 * Reads delta admin-center rows and maps each one to a TgAdminCenter with an update status. The
 * query keeps three kinds of rows: those whose type is in the country's type list (through the
 * parent's generateInTypeSubQuery), modified rows of other types, and all deleted rows. It can
 * also be limited to chosen states. retrieve turns deleted rows, and modified rows whose type is
 * outside the type list, into entities that carry only an id and the deleted status. The parent
 * maps every other row fully.
 */
package com.fenvovel.onboard.db.dao.impl.view.delta;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgAdminCenterDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminCenterViewDao;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.ResultSet;
import java.util.Set;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TgAdminCenterDeltaViewDao extends TgAdminCenterViewDao implements TgAdminCenterDao {

    private static final Logger logger = Logger.getLogger(TgAdminCenterDeltaViewDao.class);

    private static final String TABLE_SUFFIX = "_delta_final_admin_center_view";

    /**
     * Column read for the id when a row is turned into an id-only entity.
     */
    private static final String ID = "admin_center_id";

    public TgAdminCenterDeltaViewDao(IndexingContext context) {
        super(context);

    }

    @Override
    protected String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    @Override
    protected String generateSqlForCountry(final IndexCountry country) {
        final String dbSchema = context.getDbSchema();
        final String tableName = dbSchema + "." + country.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();
        // No state list means the whole country. The three conditions are joined with OR at the
        // top level: in-type, or (not-in-type and modified), or deleted.
        if (CollectionUtils.isEmpty(country.getIndexStateList())) {
            return new StringBuilder().append(" select ")
                    .append(generateColumns(country))
                    .append(" from ")
                    .append(tableName)
                    .append(" where ")
                    .append(generateInTypeSubQuery(country))
                    .append("  or ( ")
                    .append(generateNotInTypeSubQuery(country))
                    .append(" and status = 'modified')  or status = 'deleted' ")
                    .toString();
        } else {
            final String tableNameForAdmin = dbSchema + "." + country.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + "_base_admin_view";
            final Set<String> stateIds = super.generateStateIdSet(country.getIndexStateList());
            final Set<String> stateNames = super.generateStateNameSet(country.getIndexStateList());
            final String stateSubQuery = generateStateSubQuery(tableNameForAdmin, stateIds, stateNames);
            // Here the three OR conditions are wrapped in one pair of parentheses, so the state
            // filter applies to each of them, including deleted rows.
            return new StringBuilder().append(" SELECT ").append(generateColumns(country)).append("\n")
                    .append(" FROM ").append(tableName).append("\n")
                    .append(" WHERE state_admin_ids[1] in ").append(stateSubQuery).append(" and ( ")
                    .append(generateInTypeSubQuery(country)).append("  or ( ")
                    .append(generateNotInTypeSubQuery(country)).append(" and status = 'modified')")
                    .append("  or status = 'deleted' ) ")
                    .toString();
        }
    }

    protected String generateNotInTypeSubQuery(IndexCountry country) {
        final List<?> types = getTypeList(country.getCountry());
        // Types [A, B] give " type NOT IN ( 'A','B')". The join puts "','" between items, and the
        // outer quotes close the first and last item.
        return new StringBuilder().append(" type NOT IN ( ").append("'").append(StringUtils.join(types, "','"))
                .append("')")
                .toString();
    }

    @Override
    protected TgAdminCenter retrieve(final ResultSet rs) {
        UpdateStatus status = super.retrieveUpdateStatus(rs);
        TgAdminType type = super.retrieveType(rs);
        ACCountry country = super.retrieveACCountry(rs);
        TgAdminCenter entity = new TgAdminCenter();
        // The type list is taken from the row's own country and not from the indexing request.
        List<?> typeList = getTypeList(country);
        // A deleted row needs only its id.
        if (status.equals(UpdateStatus.deleted)) {
            entity.setId(super.retrieveBigDecimal(rs, ID));
        } else if (status.equals(UpdateStatus.modified) && (!typeList.contains(type))) {
            entity.setId(super.retrieveBigDecimal(rs, ID));
            status = UpdateStatus.deleted;
        } else {
            // Rows that are neither deleted nor dropped by type are mapped fully by the parent.
            // They keep the status read from the row.
            entity = super.retrieve(rs);
        }
        entity.setStatus(status);
        return entity;
    }
}
