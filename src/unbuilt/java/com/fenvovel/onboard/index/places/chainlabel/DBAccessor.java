/*
 * Reads chain names for the current region using the region's chain query, over a connection
 * configured by region-specific properties. Rows are grouped into lists by chain_id in result
 * order. In the CN region, each row with lang PYN is stored as an acronym built from the chain's
 * first stored name and that row's name. A single AcronymHelper is created lazily and then reused.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.LocalConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBAccessor {
    /**
     * Created by getAcronymHelper on first use and reused afterwards.
     */
    private static AcronymHelper HELPER;

    /**
     * Groups name rows by chain_id in result order. SQL or driver-loading errors are rethrown as
     * RuntimeException, so no partial map is returned.
     */
    public static Map<Integer, List<String>> getChains(String keyString) {
        Map<Integer, List<String>> chainIdsFromDB = new HashMap<>();
        Region region = Region.getCurrentRegion();
        // The connection is LocalConnection's shared one and stays open.
        try (PreparedStatement pstmt = LocalConnection.getDBConnection(
                "search/" + region.name() + "/index.db.properties").prepareStatement(region.getChainQuery(keyString));
             ResultSet resultSet = pstmt.executeQuery()) {
            String name;
            int chainId;
            while (resultSet.next()) {
                name = resultSet.getString("name");
                chainId = resultSet.getInt("chain_id");
                // The list is created on a chain's first row, so each chain that appears in the
                // result has at least one entry.
                if (!chainIdsFromDB.containsKey(chainId)) {
                    chainIdsFromDB.put(chainId, new ArrayList<String>());
                }
                // names.get(0) is the first name stored for the chain, so the query's row order
                // decides what the acronym is built on; a PYN row arriving first meets an empty
                // list, and get(0) throws.
                if (Region.is(Region.CN)
                    && resultSet.getString("lang").equalsIgnoreCase("PYN")) {

                    List<String> names = chainIdsFromDB.get(chainId);
                    names.add(getAcronymHelper().retrieveAcronym(names.get(0), name));
                } else {
                    chainIdsFromDB.get(chainId).add(name);
                }
            }
            System.out.println("Read from the chain DB =" + chainIdsFromDB.size());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        return chainIdsFromDB;
    }

    /**
     * Double-checked creation: the null test inside the class lock lets only one caller construct
     * the helper, while later calls skip the lock.
     */
    private static AcronymHelper getAcronymHelper() {
        if (HELPER == null) {
            synchronized (DBAccessor.class) {
                if (HELPER == null) {
                    HELPER = new AcronymHelper();
                }
            }
        }

        return HELPER;
    }


}
