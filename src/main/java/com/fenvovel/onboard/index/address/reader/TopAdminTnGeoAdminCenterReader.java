/*
 * Builds the SQL that reads one country's admin-center rows limited to county, city and locality
 * types, including their salvage variants. There is no state filter, no licence check and no ORDER
 * BY. The superclass runs the query and passes the rows to the sorted admin-center retriever.
 */
package com.fenvovel.onboard.index.address.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.retriever.SortedTnGeoAdminCenterRetriever;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TopAdminTnGeoAdminCenterReader extends TnGeoAdminCenterReader
{
    private static Logger logger = Logger.getLogger(TopAdminTnGeoAdminCenterReader.class);
    private TnGeoAdminType adminType = null;
    private List<String> stateNameList;

    public TopAdminTnGeoAdminCenterReader(String schema, ACCountry country, Connection conn, TnGeoAdminType adminType, TnGeoAddressTableMode tableMode, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, adminType, tableMode, product);
        this.adminType = adminType;
    }

    @Override
    protected String statement()
    {
        String sql;
        String tableSuffix = "admin_center_compact";
        if(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode)){
            tableSuffix = "admin_center_compact_incremental";
        }
        // Only the table switches in INCREMENTAL mode; for example, schema "geo" and ISO3 name
        // "USA" read geo.usa_admin_center_compact_incremental.
        String tableName = schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + tableSuffix;

        List<TnGeoAdminType> tnGeoAdminTypeList = generateTnGeoAdminTypes();

        // The fixed list gives "type IN (
        // 'COUNTY','CITY','SALVAGE_CITY','LOCALITY','SALVAGE_LOCALITY') ", relying on each type's
        // string form matching the stored type value.
        sql = "select * from " + tableName + " where type IN ( '" + StringUtils.join(tnGeoAdminTypeList, "','") + "') ";

        logger.info("Statement before query is :" + sql);
        return sql;
    }

    /**
     * This type set does not depend on adminType or on unlicensed sources, so every instance
     * queries the same five types.
     */
    private List<TnGeoAdminType> generateTnGeoAdminTypes()
    {
        List<TnGeoAdminType> tnGeoAdminTypeList = new ArrayList<>();
        tnGeoAdminTypeList.add(TnGeoAdminType.COUNTY);
        tnGeoAdminTypeList.add(TnGeoAdminType.CITY);
        tnGeoAdminTypeList.add(TnGeoAdminType.SALVAGE_CITY);
        tnGeoAdminTypeList.add(TnGeoAdminType.LOCALITY);
        tnGeoAdminTypeList.add(TnGeoAdminType.SALVAGE_LOCALITY);
        return tnGeoAdminTypeList;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        // The retriever stamps the reader's country on each record, as in the Hilbert admin-center reader.
        return new SortedTnGeoAdminCenterRetriever(tableMode, country);
    }
}
