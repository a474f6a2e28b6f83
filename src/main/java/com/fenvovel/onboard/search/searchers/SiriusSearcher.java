/*
 * Looks up points of interest in SQLite databases under a root directory, with one querier per
 * feed type. initialize() opens a shared BaseLib.db source and picks the high-band or low-band set
 * of feed types from ServiceFactory.getSiriusType(). For each type whose database file exists, it
 * builds a querier that holds the shared source plus that type's own source. Both search methods
 * look up the querier for the requested type and return an empty list or null when initialization
 * has not happened or the type has no querier. A failure during initialize, or a call to release,
 * clears the map and lowers the flag, so initialize can run again.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.entity.service.model.v4.SiriusType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.utils.sirius.ChargeStation;
import com.fenvovel.onboard.commons.utils.sirius.FuelStation;
import com.fenvovel.onboard.commons.utils.sirius.MovieTheater;
import com.fenvovel.onboard.commons.utils.sirius.Parking;
import com.fenvovel.onboard.commons.utils.sirius.Querier;

import java.io.File;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

public class SiriusSearcher implements Searcher {
    private File root;
    /**
     * Null before initialization and after reset. It holds only the types whose database file
     * existed when initialize ran.
     */
    private Map<Sirius, Querier> querierByType;
    /**
     * Volatile, so unsynchronized readers in getQuerier see the value written under the lock in
     * initialize.
     */
    private volatile boolean isInitialized = false;

    /**
     * Each constant pairs a database file name with a category number. Some constants share a
     * file: SHFB and SIFB both use the fuel prices database, and SHTB and SITB both use the movie
     * listings one.
     */
    public enum Sirius {
        SHFB {
            @Override
            public String getDBName() {
                return "p_FuelPrices.db";
            }

            @Override
            public int getCategory() {
                return 101;
            }
        },
        SHTB {
            @Override
            public String getDBName() {
                return "p_MovieListings.db";
            }

            @Override
            public int getCategory() {
                return 411;
            }
        },
        SIEV {
            @Override
            public String getDBName() {
                return "p_EVChargeStation.db";
            }

            @Override
            public int getCategory() {
                return 103;
            }
        },
        SIFB {
            @Override
            public String getDBName() {
                return "p_FuelPrices.db";
            }

            @Override
            public int getCategory() {
                return 101;
            }
        },
        SITB {
            @Override
            public String getDBName() {
                return "p_MovieListings.db";
            }

            @Override
            public int getCategory() {
                return 411;
            }
        },
        SIPK {
            @Override
            public String getDBName() {
                return "p_Parking.db";
            }

            @Override
            public int getCategory() {
                return 129;
            }
        };

        /**
         * Every constant overrides this method and getCategory, so the null and -1 defaults are
         * not reached by the current constants.
         */
        public String getDBName() {
            return null;
        }

        public int getCategory() {
            return -1;
        }
        /**
         * SIEV belongs to both bands and SIPK only to the high band. Fuel and movie listings come
         * as SH-prefixed types in the high band and SI-prefixed types in the low band.
         */
        static Set<Sirius> highBandSet = EnumSet.of(SHFB, SHTB, SIEV, SIPK);
        static Set<Sirius> lowBandSet = EnumSet.of(SIFB, SITB, SIEV);

        public static boolean isHighBand(Sirius sirius) {
            return highBandSet.contains(sirius);
        }

        public static boolean isLowBand(Sirius sirius) {
            return lowBandSet.contains(sirius);
        }

        /**
         * Returns the shared set itself, so a caller that changes it also changes isHighBand and
         * every later initialization.
         */
        public static Set<Sirius> getHighBandSet() {
            return highBandSet;
        }

        public static Set<Sirius> getLowBandSet() {
            return lowBandSet;
        }
    }

    public SiriusSearcher(File root) {
        this.root = root;
    }

    @Override
    public synchronized void initialize() {

        // When root is missing or not a directory, the method returns with the flag still false,
        // so searches keep returning empty results.
        if (isInitialized || root == null || !root.isDirectory()) {
            return;
        }
        try {
            // openSqliteDB opens a test connection, so an unusable base database throws here and
            // the catch block resets the searcher.
            DataSource sharedSource = openSqliteDB(root, "BaseLib.db");
            querierByType = new HashMap<>();
            final Set<SiriusSearcher.Sirius> siriusDBS;
            if(ServiceFactory.getSiriusType() == SiriusType.HIGH_BAND) {
                siriusDBS = Sirius.getHighBandSet();
            } else if (ServiceFactory.getSiriusType() == SiriusType.LOW_BAND) {
                siriusDBS = Sirius.getLowBandSet();
            } else {
                // Any other band value gives an empty set. Initialization then succeeds with no
                // queriers, and every search returns empty.
                siriusDBS = new HashSet<>();
            }
            
            // Example: in the high band with only p_FuelPrices.db and p_Parking.db present, the
            // map ends up holding SHFB and SIPK.
            for (Sirius type : siriusDBS) {
                switch (type) {
                    case SIFB:
                    case SHFB:
                        // A missing feed file is skipped. If the file exists but fails to open,
                        // the exception aborts the whole initialization.
                        if (existsSqliteDB(root, type.getDBName())) {
                            querierByType.put(type, new FuelStation(sharedSource,
                                    openSqliteDB(root, type.getDBName())));
                        }
                        break;
                    case SHTB:
                    case SITB:
                        if (existsSqliteDB(root, type.getDBName())) {
                            querierByType.put(type, new MovieTheater(sharedSource,
                                    openSqliteDB(root, type.getDBName())));
                        }
                        break;
                    case SIEV:
                        if (existsSqliteDB(root, type.getDBName())) {
                            querierByType.put(type, new ChargeStation(sharedSource,
                                    openSqliteDB(root, type.getDBName())));
                        }
                        break;
                    case SIPK:
                        if (existsSqliteDB(root, type.getDBName())) {
                            querierByType.put(type,
                                    new Parking(sharedSource, openSqliteDB(root, type.getDBName())));
                        }
                        break;
                    default:
                        break;
                }
            }
            // Set after all puts. A reader that sees true through the volatile flag also sees the
            // fully populated map.
            isInitialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            reset();
        }

    }

    /**
     * A null or empty cancelables set gives an empty list even when a querier exists. A non-empty
     * set is passed through to the querier.
     */
    public Collection<POI> search(double lat, double lon, double maxDist, Sirius type, Set<POI> cancelables) {
        if (CollectionUtils.isNotEmpty(cancelables)) {
            Querier querier = getQuerier(type);
            if (querier != null) {
                return querier.query(lat, lon, maxDist, cancelables);
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Returns null when the searcher is not initialized or when the type's database file was
     * absent at initialization.
     */
    public POI search(Sirius type, String id) {
        Querier querier = getQuerier(type);
        return querier != null ? querier.query(id) : null;
    }

    /**
     * Null until initialized. The map is read once, since reset() may clear it concurrently.
     */
    private Querier getQuerier(Sirius type) {
        if (!isInitialized) {
            return null;
        }
        Map<Sirius, Querier> queriers = querierByType;
        return queriers != null ? queriers.get(type) : null;
    }

    @Override
    public void release() throws Exception {
        reset();
    }

    @Override
    public String getVersion() {
        return null;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Builds a pooled DataSource that uses the SQLite JDBC driver on the absolute path of
     * root/name. With max idle set to 0, the pool keeps no idle connections.
     */
    public static DataSource openSqliteDB(File root, String name) throws ClassNotFoundException, SQLException {
        DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        cpds.setDriver("org.sqlite.JDBC");
        cpds.setUrl("jdbc:sqlite:" + new File(root, name).getAbsolutePath());
        SharedPoolDataSource ds = new SharedPoolDataSource();
        ds.setConnectionPoolDataSource(cpds);
        ds.setMaxIdle(0);
        // Opening and closing one connection right away makes driver or file errors surface here,
        // inside initialize's try block, rather than at the first query.
        ds.getConnection().close();
        return ds;
    }
    
    
    /**
     * Checks only that the path exists; it does not open the file.
     */
    private static boolean existsSqliteDB(File root, String name) throws ClassNotFoundException, SQLException {
        return new File(root, name).exists();
    }

    /**
     * Clearing the map before dropping the field also empties it for any reader in getQuerier that
     * already copied the reference. Such a reader then gets null.
     */
    private void reset() {
        if (querierByType != null) {
            querierByType.clear();
        }
        querierByType = null;
        isInitialized = false;
    }
}
