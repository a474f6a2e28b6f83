/*
 * Loads frequent POI name rows for the current region's countries and one schema from a database,
 * turning each row into a FrequentPOIName with its per-geohash counts. getFrequentPOINames builds
 * a quoted ISO3 country list from Region.getCurrentRegion(), opens a connection through
 * getConnection, and runs a join that keeps only rows from active executions. It then parses each
 * row's geohash column into a map. LocalConnection.closeConnection runs in the finally block on
 * every path. main sets the region first, since both the country list and the config path read the
 * current region.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.datatypes.Constants;
import com.fenvovel.onboard.commons.utils.LocalConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FrequentPOINameDBAccess {
    public static List<FrequentPOIName> getFrequentPOINames(GlobalNaming.ProductKey product,
                                                            String schema) {
        List<FrequentPOIName> result = new LinkedList<>();
        try {
            // Builds a list such as 'USA','CAN', for the SQL IN clause; the trailing comma is
            // deleted after the loop.
            StringBuilder countryStr = new StringBuilder();
            for (ACCountry country : Region.getCurrentRegion().getCountryList()) {
                countryStr.append("'" + country.getIso3Name() + "',");
            }
            countryStr.deleteCharAt(countryStr.length()-1);
            Connection conn = getConnection(product.name());
            // A missing connection yields an empty list rather than an exception.
            if (conn == null) {
                return result;
            }
            // Country codes are placed into the SQL text, while the schema is bound as the only
            // parameter.
            String sql = "select e.country, t.lang, e.schema, t.poi_name, t.geohash, t.total_count from knowledge_mining.t1_places_geohash t, knowledge_mining.t1_exec_details_new e  where e.country in (" + countryStr.toString() + ") and e.schema=? and e.exec_id = t.exec_id and e.is_active='YES'";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, schema);
            statement.executeQuery();
            ResultSet rs = statement.executeQuery();
            int count = 0;
            while (rs.next()) {
                FrequentPOIName poiName = new FrequentPOIName();
                poiName.setCountry(rs.getString(1));
                poiName.setLanguage(rs.getString(2));
                poiName.setLabel(rs.getString(4));
                poiName.setCount(rs.getInt(6));
                String geohash = rs.getString(5);
                // The column holds comma-separated key=>value pairs with double quotes stripped,
                // so "9q8y"=>3, "9q9p"=>1 becomes {9q8y=3, 9q9p=1}. A pair without => or with a
                // non-integer count throws a runtime exception, which the SQLException handler
                // does not catch.
                String[] tokens = geohash.split(",");
                Map<String, Integer> geoHashFreqMap = new HashMap<>();
                for (int i=0; i<tokens.length; i++) {
                    String[] items = tokens[i].trim().replaceAll("\"", "").split("=>");
                    geoHashFreqMap.put(items[0].trim(), Integer.parseInt(items[1].trim()));
                }
                poiName.setGeoHashFreqMap(geoHashFreqMap);
                result.add(poiName);
                count++;
            }
            System.out.println(count + " POI names reterived");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            LocalConnection.closeConnection();
        }

        return result;
    }

    /**
     * Returns null when LocalConnection gives no connection or throws; the config path depends on
     * the current region and the product name.
     */
    private static Connection getConnection(String product) {
        Connection conn = null;
        try {
            conn = LocalConnection.getDBConnection(Constants.getDBConfigPath(Region.getCurrentRegion(), product));
            if (conn != null) {
                return conn;
            } else {
                System.out.println("Connection failed !!");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return conn;
    }

    public static void main(String[] args) {
        Region.updateRegion("NA");
        System.out.println(getFrequentPOINames(GlobalNaming.ProductKey.DENALI, "denali_search_na_16q1_20160421_epl"));
    }
}
