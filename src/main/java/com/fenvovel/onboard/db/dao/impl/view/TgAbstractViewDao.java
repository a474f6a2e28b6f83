/*
 * Serves as the base for readers that stream model objects out of a database view, one row per
 * call. The first next() takes a pooled connection for the context's env, product and region. It
 * joins the subclass's per-country queries with "union all" and appends the optional order-by and
 * limit. It then runs the query with a fetch size of 10000 and records the result's column names.
 * Each next() advances the cursor and passes the row to the subclass's retrieve. Typed helpers
 * read columns by name and turn SQL NULL or read errors into null, -1 or 0 after logging. close
 * releases the cursor, statement and connection.
 */
package com.fenvovel.onboard.db.dao.impl.view;

import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.db.dao.TgModelDao;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.UpdateStatus;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.onboard.index.utils.json.JsonUtils;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.search.commons.types.IndexModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class TgAbstractViewDao<T> implements TgModelDao<T> {

    private static final Logger logger = Logger.getLogger(TgAbstractViewDao.class);
    /**
     * initialize() sets conn, preparedStatement and resultSet, and close() releases them. They
     * stay null until the first next().
     */
    protected IndexingContext context;
    protected Connection conn;
    protected PreparedStatement preparedStatement;
    protected ResultSet resultSet;

    /**
     * Set after the first attempt whether or not the query succeeded, so a failed query is not run
     * again.
     */
    private boolean initialize;

    private static final String ID = "id";
    private static final String TNGEO_ADDR_ID = "tngeo_addr_id";
    private static final String LINK_ID = "linkid";
    private static final String NAV_LAT = "navlat";
    private static final String NAV_LNG = "navlon";
    private static final String DISPLAY_LAT = "displaylat";
    private static final String DISPLAY_LNG = "displaylon";
    private static final String STATUS = "status";
    private static final String TYPE = "type";
    protected static final String ACCOUNTRY = "accountry";

    /**
     * Column names of the current query, available to subclasses. The set is cleared and refilled
     * when the query runs.
     */
    protected Set<String> columnSet = new HashSet<>();

    public TgAbstractViewDao(IndexingContext context) {
        this.context = context;
    }

    /**
     * The limit is appended after the whole unioned text, including any order-by. For example, a
     * limit size of "500" ends the SQL with " limit 500".
     */
    private void initialize() {
        conn = DbConnectionPool.getConnection(context.getEnv(),
                IndexModule.ADDRESS, context.getProduct(), context.getRegion());
        String sql = generateAreaSql();
        if (StringUtils.isNotBlank(context.getLimitSize())) {
            sql += " limit " + context.getLimitSize();
        }
        logger.info("Execute sql : " + sql);
        try {
            long beginTime = System.currentTimeMillis();
            preparedStatement = conn.prepareStatement(sql);
            // Asks the driver to fetch rows in batches of 10000.
            preparedStatement.setFetchSize(10000);
            resultSet = preparedStatement.executeQuery();
            initializeColumnSet(resultSet);
            // The elapsed time is logged in seconds, for example 2350 ms logs as 2.35.
            logger.info("Cost " +(System.currentTimeMillis() - beginTime)/1000.0);
        } catch (Exception e) {
            logger.error("Could not execute sql, please check whether it is a problem", e);
            // A failed query ends the process, except for TgHierarchyCombinationViewDao. For that
            // class resultSet stays null, so every next() returns null, and the reader looks empty.
            if (! (this instanceof TgHierarchyCombinationViewDao)) {
                System.exit(-1);
            }
        }
    }

    private void initializeColumnSet(ResultSet resultSet) throws SQLException {
        columnSet.clear();
        ResultSetMetaData metaData = resultSet.getMetaData();
        // JDBC column indexes start at 1, so the loop runs to getColumnCount() inclusive.
        for (int i = 1; i <= metaData.getColumnCount(); i ++) {
            columnSet.add(metaData.getColumnName(i));
        }
    }

    @Override
    public T next() {
        // The query runs lazily on the first call, so constructing a reader opens nothing.
        if (!initialize) {
            initialize();
            initialize = true;
        }

        if (resultSet == null) {
            return null;
        }
        try {
            // null means end of rows; a read error is thrown to the caller.
            if (!resultSet.next()) {
                return null;
            }
            return retrieve(resultSet);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Read errors are wrapped in a RuntimeException so the TgModelDao signature stays
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * With countries A and B this gives " " + sqlA + " union all " + sqlB + generateOrderBy(). An
     * empty country list throws.
     */
    protected String generateAreaSql() {
        if (CollectionUtils.isEmpty(context.getArea().getIndexCountryList())) {
            throw new RuntimeException("No country under area : " + context.getArea());
        }
        String sql = " ";
        for (int i = 0; i < context.getArea().getIndexCountryList().size(); i ++) {
            sql += generateSqlForCountry(context.getArea().getIndexCountryList().get(i));
            if (i != context.getArea().getIndexCountryList().size() - 1) {
                sql += " union all ";
            }
        }
        return sql + generateOrderBy();
    }

    /**
     * Empty by default, so rows come in database order unless a subclass overrides this.
     */
    protected String generateOrderBy() {
        return "";
    }

    protected abstract String generateSqlForCountry(IndexCountry indexCountry);

    protected abstract String getTableSuffix();

    protected abstract T retrieve(ResultSet resultSet);

    protected String retrieveString(ResultSet resultSet, String columnName) {
        try {
            // The getObject check tells SQL NULL apart, so a NULL value returns null.
            if (resultSet.getObject(columnName) == null) {
                return null;
            }
            return resultSet.getString(columnName);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    protected int retrieveInt(ResultSet resultSet, String columnName) {
        try {
            // A SQL NULL or an error gives -1, so a stored -1 cannot be told apart from a missing
            // value.
            if (resultSet.getObject(columnName) == null) {
                return -1;
            }
            return resultSet.getInt(columnName);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return -1;
        }
    }

    /**
     * longValue() drops any fraction, so 12.9 gives 12. NULL or an error gives 0.
     */
    protected long retrieveBigDecimal(ResultSet resultSet, String columnName) {
        try {
            if (resultSet.getBigDecimal(columnName) == null) {
                return 0;
            }
            return resultSet.getBigDecimal(columnName).longValue();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 0;
        }
    }

    protected double retrieveDouble(ResultSet resultSet, String columnName) {
        try {
            // NULL or an error gives 0.0, the same as a stored zero.
            if (resultSet.getObject(columnName) == null) {
                return 0;
            }
            return resultSet.getDouble(columnName);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return 0;
        }
    }

    protected long retrieveId(ResultSet resultSet) {
        return retrieveBigDecimal(resultSet, ID);
    }

    protected long retrieveTnGeoAddrId(ResultSet resultSet) {
        return retrieveBigDecimal(resultSet, TNGEO_ADDR_ID);
    }

    protected long retrieveLinkId(ResultSet resultSet) {
        return retrieveBigDecimal(resultSet, LINK_ID);
    }

    protected GeoPoint retrieveNavPoint(ResultSet resultSet) {
        return retrievePoint(resultSet, NAV_LAT, NAV_LNG);
    }

    protected GeoPoint retrieveDisplayPoint(ResultSet resultSet) {
        return retrievePoint(resultSet, DISPLAY_LAT, DISPLAY_LNG);
    }

    protected GeoPoint retrievePoint(ResultSet resultSet, String lat, String lng) {
        try {
            // If either coordinate is NULL there is no point and the result is null, rather than a
            // point at 0.
            if (resultSet.getObject(lat) == null || resultSet.getObject(lng) == null) {
                return null;
            }
            double latitude = resultSet.getDouble(lat);
            double longitude = resultSet.getDouble(lng);
            return new GeoPoint(latitude, longitude);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The column holds a JSON array of name objects. The TypeToken keeps the List<TgName> element
     * type for the parse.
     */
    protected List<TgName> retrieveName(ResultSet resultSet, String columnName) {
        return (List<TgName>) JsonUtils.fromJson(retrieveString(resultSet, columnName),
                new TypeToken<List<TgName>>() {}.getType());
    }

    protected UpdateStatus retrieveUpdateStatus(ResultSet resultSet) {
        return UpdateStatus.parse(retrieveString(resultSet, STATUS));
    }

    protected TgAdminType retrieveType(ResultSet resultSet) {
        return TgAdminType.parse(retrieveString(resultSet, TYPE));
    }

    /**
     * Pipe-separated text such as "9q8y|9q8z" gives {"9q8y","9q8z"}. An empty or NULL column gives
     * null, not an empty set.
     */
    protected Set<String> retrieveGeohash(ResultSet resultSet, String columnName) {
        Set<String> geohash = new HashSet<>();
        String geostr = retrieveString(resultSet, columnName);
        if (StringUtils.isEmpty(geostr)) {
            return null;
        }
        CollectionUtils.addAll(geohash, geostr.split("\\|"));
        return geohash;
    }

    /**
     * Reads the accountry column that generateColumns adds to each per-country query.
     */
    protected ACCountry retrieveACCountry(ResultSet resultSet) {
        return ACCountry.parseBasicCountry(retrieveString(resultSet, ACCOUNTRY));
    }
}
