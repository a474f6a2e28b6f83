/*
 * Builds the SQL for one country's admin-center rows, such as localities, cities, states and
 * postal codes. With no state list and no explicit type list, the superclass's statement is kept.
 * Otherwise the query is rebuilt to filter by state name and by a set of concrete admin types.
 * Group types such as ALL_CITY are expanded into concrete types, and types from unlicensed sources
 * are removed. Whichever query is used, the same ORDER BY is appended, which groups rows by kind
 * and then sorts them by hilbert_key.
 */
package com.fenvovel.onboard.index.address.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.retriever.SortedTnGeoAdminCenterRetriever;
import com.fenvovel.search.geocoding.db.api.TnGeoProduct;
import com.fenvovel.search.geocoding.db.api.v2.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.search.geocoding.db.retrieve.ITnGeoObjRetriever;
import com.fenvovel.search.policy.datatypes.AddressDataSource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HilbertTnGeoAdminCenterReader extends TnGeoAdminCenterReader
{
    private static Logger logger = Logger.getLogger(HilbertTnGeoAdminCenterReader.class);
    private TnGeoAdminType adminType = null;
    /**
     * Set only by the constructor that takes a state list; when it is null or empty, no state
     * filter is written.
     */
    private List<String> stateNameList;
    /**
     * Set only by the constructor that takes a type list; when it is non-empty, it overrides the
     * types derived from adminType.
     */
    private List<TnGeoAdminType> tnGeoAdminTypeList;

    public HilbertTnGeoAdminCenterReader(String schema, ACCountry country, Connection conn, TnGeoAdminType adminType, TnGeoAddressTableMode tableMode, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, adminType, tableMode, product);
        this.adminType = adminType;
    }

    public HilbertTnGeoAdminCenterReader(String schema, ACCountry country, Connection conn, TnGeoAdminType adminType, TnGeoAddressTableMode tableMode, TnGeoProduct product, List<TnGeoAdminType> tnGeoAdminTypeList)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, adminType, tableMode, product);
        this.adminType = adminType;
        this.tnGeoAdminTypeList = tnGeoAdminTypeList;
    }

    public HilbertTnGeoAdminCenterReader(String schema, ACCountry country, List<String> stateNameList, Connection conn, TnGeoAdminType adminType, TnGeoAddressTableMode tableMode, TnGeoProduct product)
    {
        super(schema, TnGeoCountry.parse(country.getIso3Name()), conn, adminType, tableMode, product);
        this.adminType = adminType;
        this.stateNameList = stateNameList;
    }


    @Override
    protected String statement()
    {
        String sql;
        String tableSuffix = "admin_center_compact";
        if(TnGeoAddressTableMode.INCREMENTAL.equals(tableMode)){
            tableSuffix = "admin_center_compact_incremental";
        }
        String tableName = schema + "." + country.getIso3Name().toLowerCase(Locale.ROOT) + "_" + tableSuffix;

        // The superclass statement is the default; it is replaced only when one of the branches
        // below applies, but the ORDER BY is appended in every case.
        sql = super.statement();


        if(CollectionUtils.isNotEmpty(stateNameList)){
            String adminLevel = TnGeoAdminLevel.L2.getDisplayLevel();
            String adminName = "(";
            for (int i = 0; i < stateNameList.size(); i++) {
                String addVariant = stateNameList.get(i).replaceAll("'", "''");
                // No "main." prefix is used here, unlike the address readers, because this query
                // selects from the table without an alias.
                adminName += " exist (" + adminLevel + "," + " '" + addVariant + "') ";
                if (i != stateNameList.size() - 1) {
                    adminName += " or ";
                }
            }
            adminName += ")";
            // Defaults to the types derived from the single adminType, then switches to the
            // expansion of the explicit type list when one was given.
            List<TnGeoAdminType> tnGeoAdminTypeList = generateTnGeoAdminTypes();
            if(CollectionUtils.isNotEmpty(this.tnGeoAdminTypeList)){
                tnGeoAdminTypeList = generateTnGeoAdminTypes(this.tnGeoAdminTypeList);
            }
            // StringUtils.join uses each type's string form, so ALL_CITY with no unlicensed
            // sources gives "type IN ( 'CITY','SALVAGE_CITY') ". If every type is removed, the
            // join is empty and the clause becomes IN ('').
            sql = "select * from " + tableName + " where " + adminName + " and type IN ( '" + StringUtils.join(tnGeoAdminTypeList, "','") + "') ";
        }else if(CollectionUtils.isNotEmpty(this.tnGeoAdminTypeList)){
            List<TnGeoAdminType> tnGeoAdminTypeList = generateTnGeoAdminTypes(this.tnGeoAdminTypeList);
            sql = "select * from " + tableName + " where type IN ( '" + StringUtils.join(tnGeoAdminTypeList, "','") + "') ";
        }
        // Each CASE is its own sort key and yields a value only for its group, otherwise NULL.
        // With PostgreSQL's ascending order placing NULLs last, localities come first, then
        // counties, cities, states, postal codes, neighbourhoods and countries, with hilbert_key
        // as the final tiebreak. Types outside every group sort after all of these.
        sql += " order by case when type in ('LOCALITY', 'SUB_LOCALITY', 'SALVAGE_LOCALITY') then '1' end, " +
                "case when type in ('COUNTY') then '2' end, \n" +
                "case when type in ('CITY', 'SALVAGE_CITY') then '3' end, " +
                "case when type in ('STATE', 'CAPITAL_AS_STATE') then '4' end, " +
                "case when type in ('POSTAL_CODE', 'FULL_POSTAL_CODE', 'FULL_POSTAL_CODE_LAT') then '5' end, " +
                "case when type in ('NEIGHBOURHOOD') then '6' end, " +
                "case when type in ('COUNTRY') then '7' end, " +
                "hilbert_key";

        logger.info("Statement before query is :" + sql);
        return sql;
    }

    /**
     * The output order is fixed by these checks, not by the input order. Only ALL_LOCALITY,
     * ALL_CITY and ALL_STATE are expanded here; the postal-code, county, country and neighbourhood
     * types are copied only if they are listed themselves. For example, [NEIGHBOURHOOD, ALL_CITY]
     * gives [CITY, SALVAGE_CITY, NEIGHBOURHOOD].
     */
    private List<TnGeoAdminType> generateTnGeoAdminTypes(List<TnGeoAdminType> tnGeoAdminTypeList){
        List<TnGeoAdminType> tnGeoAdminTypeList1 = new LinkedList<>();
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.POSTAL_CODE))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.POSTAL_CODE);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.FULL_POSTAL_CODE))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.FULL_POSTAL_CODE);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.FULL_POSTAL_CODE_LAT))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.ALL_LOCALITY))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.LOCALITY);
            tnGeoAdminTypeList1.add(TnGeoAdminType.SALVAGE_LOCALITY);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.ALL_CITY))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.CITY);
            tnGeoAdminTypeList1.add(TnGeoAdminType.SALVAGE_CITY);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.COUNTY))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.COUNTY);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.ALL_STATE))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.STATE);
            tnGeoAdminTypeList1.add(TnGeoAdminType.CAPITAL_AS_STATE);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.COUNTRY))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.COUNTRY);
        }
        if(tnGeoAdminTypeList.contains(TnGeoAdminType.NEIGHBOURHOOD))
        {
            tnGeoAdminTypeList1.add(TnGeoAdminType.NEIGHBOURHOOD);
        }

        // Unlicensed sources are removed after expansion, so a licence gap wins over an explicit
        // request. With HERE_NEIGHBORHOOD unlicensed, the example above shrinks to [CITY,
        // SALVAGE_CITY].
        if (unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE))
        {
            tnGeoAdminTypeList1.remove(TnGeoAdminType.FULL_POSTAL_CODE);
        }
        if (unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
        {
            tnGeoAdminTypeList1.remove(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }
        if (unLicensedSource.contains(AddressDataSource.HERE_NEIGHBORHOOD))
        {
            tnGeoAdminTypeList1.remove(TnGeoAdminType.NEIGHBOURHOOD);
        }
        return tnGeoAdminTypeList1;
    }


    /**
     * Maps the reader's single adminType to the concrete types to query, then applies the same
     * licence removals as the list version.
     */
    private List<TnGeoAdminType> generateTnGeoAdminTypes()
    {
        List<TnGeoAdminType> tnGeoAdminTypeList = new ArrayList<>();
        // With no adminType, every enum constant except UNKNOWN is used, which also includes the
        // ALL_* group constants as literal type strings.
        if (adminType == null)
        {
            tnGeoAdminTypeList = new ArrayList<>(Arrays.asList(TnGeoAdminType.values()));
            tnGeoAdminTypeList.remove(TnGeoAdminType.UNKNOWN);
        }
        else if (TnGeoAdminType.ALL_POSTAL_CODE.equals(adminType))
        {
            tnGeoAdminTypeList.add(TnGeoAdminType.POSTAL_CODE);
            tnGeoAdminTypeList.add(TnGeoAdminType.FULL_POSTAL_CODE);
            tnGeoAdminTypeList.add(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }
        else if (TnGeoAdminType.ALL_LOCALITY.equals(adminType))
        {
            tnGeoAdminTypeList.add(TnGeoAdminType.LOCALITY);
            tnGeoAdminTypeList.add(TnGeoAdminType.SALVAGE_LOCALITY);
        }
        else if (TnGeoAdminType.ALL_CITY.equals(adminType))
        {
            tnGeoAdminTypeList.add(TnGeoAdminType.CITY);
            tnGeoAdminTypeList.add(TnGeoAdminType.SALVAGE_CITY);
        }
        else if (TnGeoAdminType.ALL_STATE.equals(adminType))
        {
            tnGeoAdminTypeList.add(TnGeoAdminType.STATE);
            tnGeoAdminTypeList.add(TnGeoAdminType.CAPITAL_AS_STATE);
        }
        else
        {
            // Any type that is not a group, such as COUNTY, is queried as itself.
            tnGeoAdminTypeList.add(adminType);
        }

        if (unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE))
        {
            tnGeoAdminTypeList.remove(TnGeoAdminType.FULL_POSTAL_CODE);
        }
        if (unLicensedSource.contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
        {
            tnGeoAdminTypeList.remove(TnGeoAdminType.FULL_POSTAL_CODE_LAT);
        }
        if (unLicensedSource.contains(AddressDataSource.HERE_NEIGHBORHOOD))
        {
            tnGeoAdminTypeList.remove(TnGeoAdminType.NEIGHBOURHOOD);
        }
        return tnGeoAdminTypeList;
    }

    @Override
    protected ITnGeoObjRetriever getRetriever()
    {
        return new SortedTnGeoAdminCenterRetriever(tableMode, country);
    }
}
