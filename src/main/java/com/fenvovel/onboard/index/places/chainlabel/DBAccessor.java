/*
 * Reads chain names and chain aliases from the product's POI database, returning for each chain ID
 * a list of ChainAlias entries in result order. Both queries take a pooled connection for the
 * current environment and region and close it in a finally block; any SQLException is printed and
 * rethrown. Region rules add extra aliases: CN derives SZM acronyms from pinyin, KR derives SZM
 * initial sounds, and other rows in getChains get diacritic-normalized copies. The AcronymHelper
 * is created once on first use and shared by both queries.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.query.knowledge.diacritic.DiacriticsHelper;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DBAccessor
{
    /* get records from place_brand_alias */
    private static String CHAIN_ALIAS_QUERY = "select * from %s.place_brand_alias";
    
    /**
     * chainId--chains
     */
    public static Map<String, List<ChainAlias>> getChains(String region, String indexFileSuffixName) throws ClassNotFoundException, SQLException
    {
        Map<String, List<ChainAlias>> results = new HashMap<String, List<ChainAlias>>();

        Connection dbConnection;
        ResultSet rs;

        // The query text comes from the current region, which is given the schema argument. The
        // region argument only selects the product for the connection.
        Region r = Region.getCurrentRegion();
        dbConnection = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI, Product.parse(region), r);
        try
        {
            PreparedStatement statement = dbConnection.prepareStatement(r.getChainQuery(indexFileSuffixName));
            rs = statement.executeQuery();
            while (rs.next())
            {
                String name = rs.getString("name");
                String chain_id = rs.getString("chain_id");
                // Language codes are upper-cased, and outside the special cases they are cut to
                // three characters. Every lang value must therefore be at least three characters
                // long; for example, "ENGX" becomes "ENG".
                String lang = rs.getString("lang").toUpperCase(Locale.ROOT);
                if (!results.containsKey(chain_id))
                {
                    results.put(chain_id, new ArrayList<ChainAlias>());
                }

                // A PYN row adds no name of its own. Its pinyin and the chain's first alias,
                // expected to be Chinese, form an SZM acronym, so a chain's CHI row must be read
                // before its PYN row.
                if (Region.is(Region.CN) && lang.equals("PYN"))
                {
                    assert results.get(chain_id).get(0).language.equals("CHI");
                    results.get(chain_id).add(new ChainAlias(getAcronymHelper().retrieveAcronym(results.get(
                            chain_id).get(0).term, name), "SZM", false));
                }
                else if (Region.is(Region.KR) && lang.equals("KOR"))
                {
                    // Korean names keep their full language code and also get an SZM alias made of
                    // their initial sounds.
                    results.get(chain_id).add(new ChainAlias(name, lang, true));
                    results.get(chain_id).add(
                            new ChainAlias(LanguageConverter.convertStringToKoreanInitalSound(name), "SZM",
                                    false));
                }
                else
                {
                    // Every other row adds the preferred name and a non-preferred,
                    // diacritic-normalized copy in the same language.
                    results.get(chain_id).add(new ChainAlias(name, lang.substring(0, 3), true));
                    results.get(chain_id).add(new ChainAlias(DiacriticsHelper.getInstance().normalizeName(name, lang.substring(0,3)), lang.substring(0, 3), false));
                }
            }
            System.out.println("Read from the chain DB =" + results.size());

        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            dbConnection.close();
        }
        
        return results;
    }
    
    /**
     * read  place_brand_alias
     */
    public static Map<String, List<ChainAlias>> getChainAlias(String region, String indexFileSuffixName, Set<String> allChainIds) throws ClassNotFoundException, SQLException
    {
        Map<String, List<ChainAlias>> results = new HashMap<String, List<ChainAlias>>();
        Connection dbConnection;
        ResultSet rs;
        Region r = Region.getCurrentRegion();
        dbConnection = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI, Product.parse(region), r);
        try
        {
            // If the schema has no place_brand_alias table, an empty map is returned; the finally
            // block still closes the connection.
            boolean isExist = isTableExist(dbConnection, indexFileSuffixName,"place_brand_alias");
            if(!isExist)
            {
                return results;
            }
            // The schema name is formatted into the query text as the qualifier of the table.
            PreparedStatement aliasStatement = dbConnection.prepareStatement(String.format(CHAIN_ALIAS_QUERY, indexFileSuffixName));
            rs = aliasStatement.executeQuery();
            while (rs.next())
            {
                String brand_name = rs.getString("chain_name");
                String brand_code = rs.getString("chain_id");
                // In CN and TW, aliases of chain IDs that getChains did not return are skipped.
                // Other regions can return aliases for chain IDs the chains query never produced.
                if(Region.is(Region.CN) || Region.is(Region.TW))
                {
                   if(!allChainIds.contains(brand_code))
                   {
                       continue;
                   }
                }
                
                String lang = rs.getString("lang").toUpperCase(Locale.ROOT);
                if (!results.containsKey(brand_code))
                {
                    results.put(brand_code, new ArrayList<ChainAlias>());
                }
                results.get(brand_code).add(new ChainAlias(brand_name, lang.substring(0, 3),true));
                if(Region.is(Region.CN))
                {
                    // Chinese aliases also get an SZM acronym built from the name and its
                    // trans_name, which is expected to be pinyin.
                    if(lang.equals("CHI"))
                    {
                        assert rs.getString("trans_lang").toUpperCase(Locale.ROOT).equals("PYN");
                        results.get(brand_code).add(new ChainAlias(getAcronymHelper().retrieveAcronym(brand_name, rs.getString("trans_name")), "SZM",false));
                    }
                }
            }
            System.out.println("Read from the chain DB =" + results.size());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            dbConnection.close();
        }
                
        return results;
    }
    
    /**
     * Asks the JDBC metadata for tables or views matching the schema and table name. The first
     * match is printed, and any match returns true.
     */
    public static boolean isTableExist(Connection connection,String schema, String tableName) throws SQLException
    {
        DatabaseMetaData meta = connection.getMetaData();
        ResultSet res = meta.getTables(null, schema, tableName, new String[] { "TABLE", "VIEW" });
        boolean isTableExists = false;
        if (res.next())
        {
            System.out.println("   " + res.getString("TABLE_CAT") + ", " + res.getString("TABLE_SCHEM") + ", "
                    + res.getString("TABLE_NAME") + ", " + res.getString("TABLE_TYPE") + ", " + res.getString("REMARKS"));
            isTableExists =  true;
        }
        res.close();
        return isTableExists;
    }

    private static AcronymHelper HELPER = null;

    /**
     * Created on first use; the null check is repeated under the class lock before the helper is
     * created.
     */
    private static AcronymHelper getAcronymHelper()
    {
        if (HELPER == null)
        {
            synchronized(DBAccessor.class)
            {
                if (HELPER == null)
                {
                    HELPER = new AcronymHelper();
                }
            }
        }
        return HELPER;
    }
}
