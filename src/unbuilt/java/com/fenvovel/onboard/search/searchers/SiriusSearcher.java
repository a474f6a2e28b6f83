/*
 * Opens a pooled SQLite data source for the shared BaseLib.db and one for each Sirius type. It
 * builds one Querier per type, stored at the type's ordinal, and routes location and store-id
 * searches to them. Every pool opened is tracked, so reset can close all of them, both on release
 * and when initialize fails partway. isInitialized is volatile, and the search methods read it
 * without locking: before initialization they return an empty collection or null.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.utils.sirius.ChargeStation;
import com.fenvovel.onboard.commons.utils.sirius.FuelStation;
import com.fenvovel.onboard.commons.utils.sirius.MovieTheater;
import com.fenvovel.onboard.commons.utils.sirius.Querier;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

public class SiriusSearcher implements Searcher {
    private File root;
    private Querier[] queriers;
    private final List<DataSource> dataSources = new ArrayList<DataSource>();
    private volatile boolean isInitialized = false;

    public SiriusSearcher(File file) {
        root = file;
    }

    @Override
    public synchronized void initialize() {
        // Does nothing when already initialized or when root is not a directory. In the latter
        // case the searcher silently stays uninitialized.
        if (!isInitialized && root != null && root.isDirectory()) {
            try {
                DataSource baseDS = openTracked("BaseLib.db");
                // The array has one slot per enum constant, and each type's Querier sits at its
                // ordinal.
                queriers = new Querier[Sirius.values().length];
                for (Sirius sirius : Sirius.values()) {
                    switch (sirius) {
                        case SIEV:
                            queriers[sirius.ordinal()] = new ChargeStation(baseDS, openTracked(sirius.getDBName()));
                            break;
                        case SIFB:
                            queriers[sirius.ordinal()] = new FuelStation(baseDS, openTracked(sirius.getDBName()));
                            break;
                        case SITB:
                            queriers[sirius.ordinal()] = new MovieTheater(baseDS, openTracked(sirius.getDBName()));
                            break;
                    }
                }

                // The flag is set only after every Querier has been built, so searches never see a
                // partly filled array.
                isInitialized = true;
            } catch (Exception exception) {
                exception.printStackTrace();

                // On failure, reset closes the pools opened so far and clears state, so a later
                // initialize can retry from scratch.
                reset();
            }
        }
    }

    public Collection<POI> search(double latitude, double longitude, double rangeInKm, Sirius type, Set<POI> exclusives) {
        // Copied into a local so the null check and the call use the same array, even if reset
        // nulls the field concurrently.
        Querier[] current = isInitialized ? queriers : null;
        if (current != null) {
            // A null exclusion set is replaced with an empty one before querying.
            return current[type.ordinal()].query(latitude, longitude, rangeInKm, exclusives == null ? Collections.emptySet() : exclusives);
        }
        return Collections.emptyList();
    }

    public POI search(Sirius type, String storeId) {
        Querier[] current = isInitialized ? queriers : null;
        if (current != null) {
            return current[type.ordinal()].query(storeId);
        }
        return null;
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

    public static DataSource openSqliteDB(File root, String dbName) throws ClassNotFoundException, SQLException {
        DriverAdapterCPDS connectionPoolDataSource = new DriverAdapterCPDS();
        connectionPoolDataSource.setDriver("org.sqlite.JDBC");
        // The JDBC URL is built from the absolute path of dbName under root.
        connectionPoolDataSource.setUrl("jdbc:sqlite:" + new File(root, dbName).getAbsolutePath());

        SharedPoolDataSource dataSource = new SharedPoolDataSource();
        dataSource.setConnectionPoolDataSource(connectionPoolDataSource);
        dataSource.setMaxIdle(1);

        // Opening and closing one connection straight away makes driver or connection errors
        // surface here, during initialize.
        Connection connection = dataSource.getConnection();
        connection.close();

        return dataSource;
    }

    private DataSource openTracked(String dbName) throws ClassNotFoundException, SQLException {
        DataSource dataSource = openSqliteDB(root, dbName);
        // Every pool is recorded so reset can close it, including pools opened before a later
        // failure.
        dataSources.add(dataSource);
        return dataSource;
    }

    private synchronized void reset() {
        queriers = null;
        isInitialized = false;
        for (DataSource dataSource : dataSources) {
            // Only SharedPoolDataSource instances are closed. A failing close is printed and the
            // loop continues with the rest.
            if (dataSource instanceof SharedPoolDataSource) {
                try {
                    ((SharedPoolDataSource) dataSource).close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        dataSources.clear();
    }

    /**
     * Each constant supplies its own category number and database file name. The base methods
     * return -1 and null.
     */
    public enum Sirius {
        SIEV {
            @Override
            public int getCategory() {
                return 103;
            }

            @Override
            public String getDBName() {
                return "p_EVChargeStation.db";
            }
        },
        SIFB {
            @Override
            public int getCategory() {
                return 101;
            }

            @Override
            public String getDBName() {
                return "p_FuelPrices.db";
            }
        },
        SITB {
            @Override
            public int getCategory() {
                return 411;
            }

            @Override
            public String getDBName() {
                return "p_MovieListings.db";
            }
        };

        public int getCategory() {
            return -1;
        }

        public String getDBName() {
            return null;
        }
    }
}
