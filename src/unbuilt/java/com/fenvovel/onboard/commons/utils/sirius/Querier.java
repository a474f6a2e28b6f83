/*
 * Base for database-backed POI sources. Subclasses provide the SQL and the row mapping, while
 * Querier runs them against the source DataSource and resolves zip codes through the base
 * DataSource. query(lat, lon, diff, pois) first validates the caller's set, dropping POIs whose
 * rows no longer pass the check query, then adds rows found in the search box. query(id) fetches
 * one POI. A zip cache fills during a call and is cleared after each public query.
 */
package com.fenvovel.onboard.commons.utils.sirius;

import com.fenvovel.onboard.commons.datatypes.POI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public abstract class Querier {

    private DataSource base;
    private DataSource source;
    /**
     * Maps a zip code to its state id, abbreviation and city; entries live only until clearCache.
     */
    private Map<Integer, Item> cache = new HashMap<Integer, Item>();

    protected Querier(DataSource base, DataSource source) {
        super();
        this.base = base;
        this.source = source;
    }

    protected abstract String getCheckQuery();

    protected abstract String getFetchQuery();

    protected abstract String getSearchQuery();

    protected abstract void setUpQuery(PreparedStatement statement, Id id) throws SQLException;

    protected abstract void setUpQuery(PreparedStatement statement, double lat, double lon, double diff) throws SQLException;

    protected abstract POI buildPoi(ResultSet result) throws SQLException;

    protected void validate(Set<POI> pois) {
        List<POI> list = new ArrayList<POI>(pois);
        // The caller's set is emptied and refilled with the POIs that still match, so it is
        // modified in place.
        pois.clear();
        Connection conn = null;
        try {
            conn = source.getConnection();
            PreparedStatement statement = conn.prepareStatement(getCheckQuery());
            for (POI poi : list) {
                // POI ids start with a five-character prefix such as SIEV-, and the rest is the
                // id_state_region text from Id.toString.
                setUpQuery(statement, new Id(poi.getId().substring(5)));
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    pois.add(poi);
                }
                result.close();
            }
            statement.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            pois.clear();
            pois.addAll(list);
        } finally {
            release(conn);
        }
    }

    protected void update(double lat, double lon , double diff, Set<POI> pois) {
        Connection conn = null;
        try {
            conn = source.getConnection();
            PreparedStatement statement = conn.prepareStatement(getSearchQuery());
            setUpQuery(statement, lat, lon, diff);
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                pois.add(buildPoi(result));
            }
            result.close();
            statement.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            release(conn);
        }
    }

    public POI query(String id) {
        Connection conn = null;
        // Stays null when no row matches or an SQL error occurs, such as an unknown zip.
        POI poi = null;
        try {
            conn = source.getConnection();
            PreparedStatement statement = conn.prepareStatement(getFetchQuery());
            setUpQuery(statement, new Id(id.substring(5)));
            ResultSet result = statement.executeQuery();
            if (result.next()) {
                poi = buildPoi(result);
            }
            result.close();
            statement.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            release(conn);
            // The zip cache is cleared even on failure, so the next lookup run starts empty.
            clearCache();
        }
        return poi;
    }

    protected int updateAdminByZipCode(POI poi, int zip) throws SQLException {
        Item item = cache.get(zip);
        if (item == null) {
            Connection conn = null;
            try {
                conn = base.getConnection();
                PreparedStatement statement = conn.prepareStatement("select state_id, state_abbrev, city from zipcode where zipcode = ?");
                statement.setInt(1, zip);
                ResultSet result = statement.executeQuery();
                if (result.next()) {
                    item = new Item(result.getInt("state_id"), result.getString("state_abbrev"), result.getString("city"));
                    cache.put(zip, item);
                }
                result.close();
                statement.close();
            } catch (SQLException ex) {
                // Lookup errors propagate to buildPoi's caller, and the connection is still
                // released.
                throw ex;
            } finally {
                release(conn);
            }
        }
        // An unknown zip is not cached and is reported as a SQLException.
        if (item == null) {
            throw new SQLException("unknown zip code " + zip);
        }
        poi.setCity(item.city);
        poi.setState(item.state);
        return item.stateId;
    }

    public Collection<POI> query(double lat, double lon, double diff, Set<POI> pois) {
        // Validation runs before the search, so newly found POIs are not re-checked against the
        // check query.
        this.validate(pois);
        this.update(lat, lon, diff, pois);
        this.clearCache();
        return pois;
    }

    /**
     * Close errors are ignored so they cannot hide the outcome of the query.
     */
    protected static void release(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException ex) {}
    }

    protected void clearCache() {
        cache.clear();
    }

    private class Item {
        public final int stateId;
        public final String state;
        public final String city;

        public Item(int stateId, String state, String city) {
            this.stateId = stateId;
            this.state = state;
            this.city = city;
        }
    }

    /**
     * Id packs three ints. toString writes id_state_region and Id(String) parses the same order,
     * so "42_6_0" gives id 42, state 6, region 0.
     */
    protected class Id {

        private int id;
        private int state;
        private int region;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getRegion() {
            return this.region;
        }

        public void setRegion(int region) {
            this.region = region;
        }

        public Id(String id) {
            // With assertions off, a string with fewer than three parts fails with
            // ArrayIndexOutOfBoundsException. A non-integer part throws NumberFormatException.
            // Querier's SQLException handlers catch neither.
            String[] args = id.split("_");
            assert args.length == 3;
            this.id = Integer.parseInt(args[0]);
            this.state = Integer.parseInt(args[1]);
            this.region = Integer.parseInt(args[2]);
        }

        public Id(int region, int state, int id) {
            super();
            this.id = id;
            this.region = region;
            this.state = state;
        }

        @Override
        public String toString() {
            return id + "_" + state + "_" + region;
        }
    }
}
