// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.api.v2.reader;

import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Streams the rows of one country's compact table: prepareReader runs statement() on the
 * connection, next() turns row after row into records with getRetriever(), and returns null at
 * the end. A row that can't be parsed is logged and passed over. The connection stays open on
 * close; its owner closes it.
 */
public abstract class TnGeoObjectReader {
    private static final Logger logger = Logger.getLogger(TnGeoObjectReader.class);

    protected String schema;
    protected TnGeoCountry country;
    protected Connection conn;
    protected TnGeoAddressTableMode tableMode;
    protected TnGeoProduct product;

    private int fetchSize = 1000;
    private PreparedStatement statement;
    private ResultSet resultSet;
    private ITnGeoObjRetriever retriever;
    private TnGeoObject pending;
    private boolean done;

    protected TnGeoObjectReader(String schema, TnGeoCountry country, Connection conn, TnGeoAddressTableMode tableMode,
            TnGeoProduct product) {
        this.schema = schema;
        this.country = country;
        this.conn = conn;
        this.tableMode = tableMode == null ? TnGeoAddressTableMode.COMPACT : tableMode;
        this.product = product;
    }

    /** The query whose rows are read. */
    protected abstract String statement();

    /** The values bound, in order, to the ? of statement(). */
    protected List<Object> parameters() {
        return Collections.emptyList();
    }

    protected abstract ITnGeoObjRetriever getRetriever();

    /** schema.iso3_suffix, for example s.usa_addr_compact. */
    protected String tableName(String suffix) {
        return schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + suffix;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /** Runs the query; false (and a logged error) when it fails. */
    public boolean prepareReader() {
        try {
            // PostgreSQL streams rows with a fetch size only outside auto-commit.
            if (conn.getAutoCommit()) {
                conn.setAutoCommit(false);
            }
            String sql = statement();
            statement = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(fetchSize);
            List<Object> parameters = parameters();
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            logger.info("Reading: " + sql + " " + parameters);
            resultSet = statement.executeQuery();
            retriever = getRetriever();
            done = false;
            return true;
        } catch (SQLException e) {
            logger.error("Can't prepare the reader: " + e.getMessage(), e);
            close();
            return false;
        }
    }

    public boolean hasNext() {
        if (pending == null && !done) {
            pending = read();
        }
        return pending != null;
    }

    /** The next record, or null when every row has been read. */
    public TnGeoObject next() {
        if (!hasNext()) {
            return null;
        }
        TnGeoObject next = pending;
        pending = null;
        return next;
    }

    private TnGeoObject read() {
        if (resultSet == null) {
            done = true;
            return null;
        }
        try {
            while (resultSet.next()) {
                try {
                    return retriever.retrieve(resultSet);
                } catch (RecordParsingException e) {
                    logger.warn("Row passed over: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            logger.error("Reading stopped: " + e.getMessage(), e);
        } catch (StumblingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        done = true;
        return null;
    }

    public void close() {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
        }
        resultSet = null;
        statement = null;
        pending = null;
        done = true;
    }
}
