/*
 * Reads administrative areas from a per-country base admin view and maps each row to a TgAdmin
 * whose names are parsed from JSON and sorted. Country SQL selects every column. findById looks up
 * a single admin by wrapping the base class's area SQL in a filter on admin_id, running it on a
 * connection from DbConnectionPool for the context region. It closes the result set, statement and
 * connection afterwards.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgAdminDao;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.db.model.TgAdminLevel;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.db.utils.comparator.TgNameComparator;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Admin Dao.
 *
 */
public class TgAdminViewDao extends TgAbstractViewDao<TgAdmin> implements TgAdminDao {

	private static final Logger logger = Logger.getLogger(TgAdminViewDao.class);

    /**
     * Public so other view DAOs can name this view when they build their state-filter subqueries.
     */
    public static final String TABLE_SUFFIX = "_base_admin_view";

    private static final String ID = "admin_id";
    private static final String VENDOR_KEY = "vendorkey";
    private static final String TYPE = "tngeolevel";
    private static final String ADMIN_LEVEL = "tngeosublevel";
    private static final String BOUNDARY = "boundary";
    private static final String NAME = "name_gather";

    public TgAdminViewDao(IndexingContext context) {
        super(context);
    }

    @Override
    protected String generateSqlForCountry(IndexCountry indexCountry) {
        String dbSchema = context.getDbSchema();
        String fullTableName = dbSchema + "." + indexCountry.getCountry().getIso3Name().toLowerCase(Locale.ROOT) + getTableSuffix();
        return " select * from " + fullTableName;
    }

    @Override
    public String getTableSuffix() {
        return TABLE_SUFFIX;
    }

    /**
     * Returns the first matching row mapped through retrieve, or null when nothing matches or the
     * query fails.
     */
    @Override
    public TgAdmin findById(long id) {
        Connection connection = DbConnectionPool.getLongLiveConnection(context.getRegion());
        String querySql = generateSqlForId(id);
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement(querySql);
            resultSet = preparedStatement.executeQuery();
            // The return inside the loop means only the first row is ever mapped.
            while (resultSet.next()) {
                return retrieve(resultSet);
            }
        } catch (SQLException e) {
            // A failed query is logged and falls through to return null, indistinguishable from
            // "not found" for the caller.
            logger.error(e.getMessage(), e);
        } finally {
            // Runs on every path, including the early return from the loop, so resources are
            // released after the row has been mapped.
            close(connection, preparedStatement, resultSet);
        }
        return null;
    }

    protected String generateSqlForId(long id) {
        // The id is concatenated into the text, e.g. id 42 gives "select * from (<area sql>) a
        // where admin_id = 42".
        return "select * from (" + generateAreaSql() + ") a where " + ID + " = " + id;
    }

    /**
     * The type comes from the tngeolevel column and the admin level from tngeosublevel, each
     * parsed from its string value.
     */
    protected TgAdmin retrieve(ResultSet resultSet) {
    	TgAdmin admin = new TgAdmin();

    	admin.setId(super.retrieveBigDecimal(resultSet, ID));
    	admin.setVendorKey(super.retrieveString(resultSet, VENDOR_KEY));
    	admin.setType(TgAdminType.parse(super.retrieveString(resultSet, TYPE)));
    	admin.setAdminLevel(TgAdminLevel.parse(super.retrieveString(resultSet, ADMIN_LEVEL)));
    	admin.setNameList(retrieveName(resultSet));

        return admin;
    }

    /**
     * Names arrive as a JSON array in name_gather and are ordered with TgNameComparator before
     * being returned.
     */
    private List<TgName> retrieveName(ResultSet resultSet) {
        String value = super.retrieveString(resultSet, NAME);
        Type type = new TypeToken<List<TgName>>() {}.getType();
        List<TgName> tgNameList = JsonUtils.fromJson(value, type);
        Collections.sort(tgNameList, new TgNameComparator());
        return tgNameList;
    }

    /**
     * Closes in reverse order of opening and skips any null handle, e.g. when prepareStatement
     * failed before a result set existed.
     */
    private void close(Connection connection, PreparedStatement preparedStatement, ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
        	logger.error(e.getMessage(), e);
        }
    }
}
