/*
 * Counts how often entity terms occur per coarse geohash cell by streaming the rows of one query.
 * addLocationStatistics reads each row's coordinates and key field and asks the subclass's
 * getKeyTerms for the terms. It then bumps three maps: cell to term counts, term to cell counts,
 * and term totals. The maps are never cleared, so repeated calls accumulate, and the getters hand
 * out the live maps.
 */
package com.fenvovel.onboard.index.knowledge.statistics;

import com.spatial4j.core.io.GeohashUtils;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class EntityLocationStat {
    /**
     * the key is the geohash code. the value is the entity id map, with frequency.
     */
    private Map<String, Map<String, Integer>> geohashEntityDist = new HashMap<>();

    /**
     * the key is the entity id. the value is the geohash code map, with frequency.
     */
    private Map<String, Map<String, Integer>> entityGeohashDist = new HashMap<>();

    /**
     * Number of rows, over all cells, whose terms included each entity id.
     */
    private Map<String, Integer> entityTotalDist = new HashMap<>();

    private String keyField;

    public EntityLocationStat(String keyField) {
        this.keyField = keyField;
    }

    public Map<String, Map<String, Integer>> getGeohashEntityDist() {
        return geohashEntityDist;
    }

    public Map<String, Map<String, Integer>> getEntityGeohashDist() {
        return entityGeohashDist;
    }

    public Map<String, Integer> getEntityTotalDist() {
        return entityTotalDist;
    }

    /**
     * The query must select nav_lat, nav_lon and the column named by keyField.
     */
    void addLocationStatistics(String query, GlobalNaming.ProductKey product, Region region) throws ClassNotFoundException, SQLException {
        String productStr = product.name();
        // Only the part of the enum name before the first underscore is parsed as the product; for
        // example, A_B becomes A.
        int separator = productStr.indexOf('_');
        if(separator >= 0) {
            productStr = productStr.substring(0, separator);
        }
        Connection con = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI, Product.parse(productStr), region);
        con.setAutoCommit(false);
        con.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
        con.setReadOnly(true);
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                double lat = rs.getDouble("nav_lat");
                double lon = rs.getDouble("nav_lon");
                String srcKeyFilds = rs.getString(keyField);
                if(StringUtils.isBlank(srcKeyFilds)) {
                    continue;
                }
                // Cutting the hash to four characters puts all rows in the same coarse cell under
                // one key.
                String geohash = GeohashUtils.encodeLatLon(lat, lon).substring(0, 4);
                //add into geohashEntityDist and entityGeohashDist
                String[] keyTerms = getKeyTerms(srcKeyFilds);
                // For example, a row in cell bcde with terms {12, 34} sets geohashEntityDist[bcde]
                // to {12:1, 34:1}, entityGeohashDist[12] to {bcde:1} and entityTotalDist[12] to 1.
                // A later row with 12 in the same cell raises each of these to 2.
                for(String term : keyTerms) {
                    updateFreqMap(geohash, term, geohashEntityDist);
                    updateFreqMap(term, geohash, entityGeohashDist);
                    updateFreqMap(term, entityTotalDist);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // The exception is rethrown after printing, and the finally block still closes the
            // connection.
            throw e;
        } finally {
            con.close();
        }
    }

    public abstract String[] getKeyTerms(String srcKeyFilds);

    /**
     * Creates the inner map on first use of a key, then starts the sub-key at 1 or adds 1 to it.
     */
    protected void updateFreqMap(String key, String subKey, Map<String, Map<String, Integer>> outMap) {
        Map<String, Integer> inMap = outMap.get(key);
        if(inMap == null) {
            inMap = new HashMap<>();
            outMap.put(key, inMap);
        }
        //update the frequency
        if (inMap.containsKey(subKey)) {
            inMap.put(subKey, inMap.get(subKey) + 1);
        } else {
            inMap.put(subKey, 1);
        }
    }
    protected void updateFreqMap(String key, Map<String, Integer> map) {
        if (map.containsKey(key)) {
            map.put(key, map.get(key) + 1);
        } else {
            map.put(key, 1);
        }
    }
}
