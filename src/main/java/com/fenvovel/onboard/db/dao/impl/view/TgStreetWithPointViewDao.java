/*
 * Reads street rows joined with their address-point and door-range data from per-country view
 * tables, and turns each row into a TgStreet that carries parsed point and range lists.
 * generateSqlForCountry joins the street view, named by the parent's getTableSuffix, with the
 * point view named by getPointTableSuffix, so a subclass can switch either table by overriding its
 * getter. findById wraps the parent's generateAreaSql in an outer select filtered on tngeo_addr_id
 * and maps the first row. retrieve lets the parent fill the base street fields, then decodes two
 * JSON columns into lists.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgStreetWithPointDao;
import com.fenvovel.onboard.db.model.TgAddressPoint;
import com.fenvovel.onboard.db.model.TgDoorRange;
import com.fenvovel.onboard.db.model.TgStreet;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.db.utils.comparator.TgDoorRangeComparator;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class TgStreetWithPointViewDao extends TgStreetViewDao implements TgStreetWithPointDao {

    private static final Logger logger = Logger.getLogger(TgAdminCenterViewDao.class);
    
    /**
     * Appended to "<schema>.<lower-case ISO3>"; for schema geo and country DEU this gives
     * geo.deu_final_address_point_range_view.
     */
    private static final String POINT_TABLE_SUFFIX = "_final_address_point_range_view";

    /**
     * Column holding the row's door ranges as a JSON array; retrieveDoorRange reads it.
     */
    private static final String DOOR_RANGE = "door_range_gather";

    /**
     * Column holding the row's address points as a JSON array; retrieveAddressPoint reads it.
     */
    private static final String ADDRESS_POINT = "point_gather";

    public TgStreetWithPointViewDao(IndexingContext context) {
        super(context);
    }

    /**
     * return the point table suffix
     */
    protected String getPointTableSuffix() {
        // generateSqlForCountry calls this getter instead of reading the constant, so an override
        // changes the joined point table.
        return POINT_TABLE_SUFFIX;
    }

    @Override
    protected String generateSqlForCountry(final IndexCountry country) {
        final String dbSchema = context.getDbSchema();
        // Locale.ROOT keeps the lower-cased ISO3 code independent of the JVM's default locale, so
        // the table name is the same on every host.
        final String tableNamePrefix = dbSchema + "." + country.getCountry().getIso3Name().toLowerCase(Locale.ROOT);
        // With no state list the whole country is read. Otherwise rows are limited to those whose
        // first state admin id is in the state subquery. USING leaves one tngeo_addr_id column, which
        // findById filters on.
        if (CollectionUtils.isEmpty(country.getIndexStateList())) {
            return new StringBuilder().append("SELECT ")
                    .append(generateColumns(country))
                    .append(" FROM ")
                    .append(tableNamePrefix)
                    .append(getTableSuffix())
                    .append(" s JOIN ")
                    .append(tableNamePrefix)
                    .append(getPointTableSuffix())
                    .append(" p USING (tngeo_addr_id)\n")
                    .append("WHERE s.tngeo_addr_id = p.tngeo_addr_id\n")
                    .append("  and is_name_empty = false")
                    .toString();
        } else {
            // add state judge
            final String tableName = tableNamePrefix + "_base_admin_view";
            // Both sets come from the same state list; generateStateSubQuery turns them into a
            // subquery over the country's _base_admin_view table.
            final Set<String> stateIds = super.generateStateIdSet(country.getIndexStateList());
            final Set<String> stateNames = super.generateStateNameSet(country.getIndexStateList());
            final String stateSubQuery = generateStateSubQuery(tableName, stateIds, stateNames);

            return new StringBuilder().append("SELECT ")
                    .append(generateColumns(country))
                    .append(" FROM ")
                    .append(tableNamePrefix)
                    .append(getTableSuffix())
                    .append(" s JOIN ")
                    .append(tableNamePrefix)
                    .append(getPointTableSuffix())
                    .append(" p USING (tngeo_addr_id)\n")
                    .append("WHERE s.tngeo_addr_id = p.tngeo_addr_id\n")
                    .append("  and is_name_empty = false and state_admin_ids[1] in ").append(stateSubQuery)
                    .toString();
        }
    }

    @Override
    protected String generateOrderBy() {
        // Replaces the parent's ordering clause with an empty string.
        return "";
    }

    @Override
    public TgStreet findById(final long id) {
        // All three are declared before the try so the finally block can close whichever of them
        // were opened.
        Connection conn = null;
        String sql = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        // The connection is taken for the context's region and is released by close() in the
        // finally block.
        conn = DbConnectionPool.getLongLiveConnection(context.getRegion());
        sql = generateSqlForId(id);

        try {
            pst = conn.prepareStatement(sql);
            rs = pst.executeQuery();
            // No matching row gives null.
            if (!rs.next()) {
                return null;
            }
            // Only the first row is mapped; any later rows with the same id are not read.
            return retrieve(rs);
        } catch (SQLException e) {
            // On an SQLException the error is logged and control falls through to the final
            // return, so the caller gets null, the same as for a missing id.
            logger.error(e.getMessage(), e);
        } finally {
            close(conn, pst, rs);
        }

        return null;
    }

    private String generateSqlForId(final long id) {
        // For id 42 this gives "select * from (<area sql>) a where tngeo_addr_id = 42"; id is a
        // long, so only digits and a minus sign can enter the SQL.
        return "select * from (" + generateAreaSql() + ") a where tngeo_addr_id = " + id;
    }

    @Override
    public TgStreet retrieve(final ResultSet rs) {
        // The door ranges are set after the point list. In a subclass that overrides
        // retrieveDoorRange, this call reaches the override through dynamic dispatch.
        final TgStreet street = super.retrieve(rs);
        street.setAddressPointList(retrieveAddressPoint(rs));
        street.setDoorRangeList(retrieveDoorRange(rs));
        return street;
    }

    protected List<TgAddressPoint> retrieveAddressPoint(final ResultSet rs) {
        // The TypeToken keeps the generic element type, so the JSON array becomes TgAddressPoint
        // objects and not untyped maps.
        return (List<TgAddressPoint>) JsonUtils.fromJson(super.retrieveString(rs, ADDRESS_POINT), new TypeToken<List<TgAddressPoint>>() {}.getType());
    }

    protected List<TgDoorRange> retrieveDoorRange(final ResultSet rs) {
        final List<TgDoorRange> doorRanges = (List<TgDoorRange>) JsonUtils.fromJson(super.retrieveString(rs, DOOR_RANGE), new TypeToken<List<TgDoorRange>>() {}.getType());
        // A null or empty result is returned as it is, with no sorting.
        if (CollectionUtils.isEmpty(doorRanges)) {
            return doorRanges;
        }

        // Sorts the parsed list in place into the order TgDoorRangeComparator defines.
        Collections.sort(doorRanges, new TgDoorRangeComparator());
        return doorRanges;
    }

    /**
     * Closes in reverse order of opening: the result set first, then the statement, then the
     * connection. Null arguments are skipped, and a close failure is logged instead of thrown.
     */
    private void close(final Connection conn, final PreparedStatement st, final ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
