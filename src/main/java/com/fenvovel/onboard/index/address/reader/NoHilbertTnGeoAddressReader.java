/*
 * Builds the same cross-street address query as the Hilbert address reader, with the same optional
 * level-2 state-name filter, but adds no ORDER BY. Rows therefore come in whatever order the
 * database returns. The sorted cross-street retriever is used for every product. The reader also
 * keeps its own reference to the connection from the full constructor and closes it after the
 * superclass closes.
 */
package com.fenvovel.onboard.index.address.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.retriever.SortedTnGeoXStreetRetriever;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoXStreetReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class NoHilbertTnGeoAddressReader extends TnGeoXStreetReader
{
    private static Logger logger = Logger.getLogger(NoHilbertTnGeoAddressReader.class);
    private List<String> stateAllName;
    /**
     * Set only by the constructor that takes a state list; with the short constructor it stays
     * null and close() leaves the connection open.
     */
    private Connection dbConnection;

    public NoHilbertTnGeoAddressReader(String schema, ACCountry country, Connection conn, List<String> stateAllName,
            TnGeoAddressTableMode tableMode, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, null, tableMode, product);
        this.dbConnection = conn;
        this.stateAllName = stateAllName;
    }

    public NoHilbertTnGeoAddressReader(String schema, ACCountry country, Connection conn, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, product);
    }

    @Override
    protected String statement()
    {
        // As in the Hilbert reader, only the table that rows come from switches to the incremental
        // table; street names are always read from the full addr_compact table.
        String tableSuffix = "addr_compact";
        String suffix = "addr_compact";
        if (TnGeoAddressTableMode.INCREMENTAL.equals(tableMode))
        {
            tableSuffix = "addr_compact_incremental";
        }
        String indexTableName = schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + tableSuffix;
        String masterTableName = schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + suffix;
        String sql;
        if (CollectionUtils.isNotEmpty(stateAllName))
        {
            String adminLevel = TnGeoAdminLevel.L2.getDisplayLevel();
            String adminName = "(";
            for (int i = 0; i < stateAllName.size(); i++)
            {
                // Single quotes are doubled so a name such as O'Neil stays one SQL literal.
                String addVariant = stateAllName.get(i).replaceAll("'", "''");
                adminName += " exist (main." + adminLevel + "," + " '" + addVariant + "') ";
                if (i != stateAllName.size() - 1)
                {
                    // " or " goes only between terms, so one name gives a single exist(...) inside
                    // the parentheses.
                    adminName += " or ";
                }
            }
            adminName += ")";
            sql = "select " + " main.*, array_to_string(array(select inter.street_names from " + masterTableName
                    + " inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet from "
                    + indexTableName + " main" + " where " + adminName + " ";

        }
        else
        {
            // Without a state list, every row of the index table is read.
            sql = "select main.*, array_to_string(array(select inter.street_names from " + masterTableName
                    + " inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet from "
                    + indexTableName + " main ";
        }

        logger.info("Statement before query is :" + sql);
        return sql;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        // Unlike the Hilbert address reader, the product is not checked here, so FACTUAL also gets
        // the sorted cross-street retriever.
        return new SortedTnGeoXStreetRetriever(tableMode, country);
    }

    @Override
    public void close()
    {
        // The superclass is closed first, so its own resources are released before the connection
        // they use.
        super.close();

        if (this.dbConnection != null)
            try
            {
                this.dbConnection.close();
            }
            catch (SQLException e)
            {
                // A failed connection close is logged and not rethrown, so close() always returns
                // normally.
                logger.error(e.getMessage(), e);
            }

    }
}
