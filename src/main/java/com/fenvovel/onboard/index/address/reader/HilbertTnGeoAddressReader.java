/*
 * Builds the SQL that reads one country's compact address rows and adds, for each row, a
 * '^'-joined string of the street names of its intersected ways. Rows come back in hilbert_key
 * order. An optional list of state names limits rows to those whose level-2 admin value matches
 * any of the names. The superclass runs the query from statement() and passes the rows to the
 * retriever returned by getRetriever().
 */
package com.fenvovel.onboard.index.address.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.retriever.SortedTnGeoXStreetRetriever;
import com.fenvovel.onboard.index.address.retriever.TnGeoLanguageEnhancementAddressRetriever;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoXStreetReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

public class HilbertTnGeoAddressReader extends TnGeoXStreetReader {
    private static Logger logger = Logger.getLogger(HilbertTnGeoAddressReader.class);
    /**
     * Stays null when the short constructor is used, which turns the state filter off.
     */
    private List<String> stateAllName;

    public HilbertTnGeoAddressReader(String schema, ACCountry country, Connection conn, List<String> stateAllName, TnGeoAddressTableMode tableMode, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, null, tableMode, product);
        this.stateAllName = stateAllName;
    }

    public HilbertTnGeoAddressReader(String schema, ACCountry country, Connection conn, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, product);
    }

    @Override
    protected String statement() {
        // Only the table that rows come from switches to the incremental table; street names are
        // always looked up in the full table. For example, schema "geo", ISO3 name "USA" and
        // INCREMENTAL read rows from geo.usa_addr_compact_incremental and names from
        // geo.usa_addr_compact.
        String tableSuffix = "addr_compact";
        String suffix = "addr_compact";
        if(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode)){
            tableSuffix = "addr_compact_incremental";
        }
        String indexTableName = schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + tableSuffix;
        String masterTableName = schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + suffix;
        String sql;
        if (CollectionUtils.isNotEmpty(stateAllName)) {
            String adminLevel = TnGeoAdminLevel.L2.getDisplayLevel();
            String adminName = "(";
            for (int i = 0; i < stateAllName.size(); i++) {
                // Single quotes are doubled so a name such as O'Neil stays one SQL literal,
                // 'O''Neil'.
                String addVariant = stateAllName.get(i).replaceAll("'", "''");
                adminName += " exist (main." + adminLevel + "," + " '" + addVariant + "') ";
                // " or " goes only between terms, so two names give "( exist (...)  or  exist
                // (...) )" and one name gives no "or".
                if (i != stateAllName.size() - 1) {
                    adminName += " or ";
                }
            }
            adminName += ")";
            sql = "select " + " main.*, array_to_string(array(select inter.street_names from " + masterTableName + " inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet from " + indexTableName + " main" + " where " + adminName + " " + "order by main.hilbert_key";

        }
        else {
            sql = "select main.*, array_to_string(array(select inter.street_names from " + masterTableName + " inter where inter.id = ANY (tools_toAddressId(main.intersected_way_ids))), '^') as xstreet from " + indexTableName + " main" + " order by main.hilbert_key";
        }

        logger.info("Statement before query is :" + sql);
        return sql;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        // Only the FACTUAL product gets the language-enhancement retriever; every other product,
        // and a null product, gets the sorted cross-street retriever.
        if (TnGeoProduct.FACTUAL.equals(product))
            return new TnGeoLanguageEnhancementAddressRetriever(tableMode, country);
        else
            return new SortedTnGeoXStreetRetriever(tableMode, country);
    }
}
