/*
 * Runs location lookups for one kind of POI against a source database; each subclass supplies the
 * SQL, the parameter binding and the row-to-POI mapping. A search first passes the caller's set
 * through validate, which keeps only POIs whose rows still match the check query. Then update adds
 * every row the search query finds inside a lat/lon box. updateAdminByZipCode reads city and state
 * from a separate base database and caches them by zipcode until each public query method clears
 * the cache.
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
    /**
     * base serves the zipcode lookups; source holds the tables that the subclass queries read.
     */
    private DataSource base;
    private DataSource source;

    /**
     * Maps zipcode to Item. updateAdminByZipCode fills it and each public query empties it at the
     * end, so entries last for a single query call.
     */
    private Map<Integer, Item> cache = new HashMap<>();

    protected Querier(DataSource base, DataSource source) {
        this.base = base;
        this.source = source;
    }

    protected abstract String getCheckQuery();

    protected abstract String getFetchQuery();

    protected abstract String getSearchQuery();

    protected abstract void setUpQuery(PreparedStatement statement, Id id) throws SQLException;

    protected abstract void setUpQuery(PreparedStatement statement, double lat, double lon, double radius) throws SQLException;

    protected abstract POI buildPoi(ResultSet rs) throws SQLException;

    protected void validate(Set<POI> pois) {
        // The set is copied and emptied so it can be refilled with only the POIs whose check query
        // returns a row.
        List<POI> list = new ArrayList<>(pois);
        pois.clear();

        Connection conn = null;
        try {
            conn = source.getConnection();

            PreparedStatement stmt = conn.prepareStatement(getCheckQuery());

            for (POI poi : list) {
                // Drops the first five characters, the four-letter enum name and dash that
                // buildPoi prepends, leaving id_state_region.
                Id id = new Id(poi.getId().substring(5));
                setUpQuery(stmt, id);

                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    pois.add(poi);
                }
                rs.close();
            }

            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
            pois.clear();
            pois.addAll(list);
        } finally {
            release(conn);
        }
    }

    protected void update(double lat, double lon, double radius, Set<POI> pois) {
        Connection conn = null;
        try {
            conn = source.getConnection();

            PreparedStatement stmt = conn.prepareStatement(getSearchQuery());

            setUpQuery(stmt, lat, lon, radius);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                POI poi = buildPoi(rs);
                if (null != poi) {
                    pois.add(poi);
                }
            }
            rs.close();

            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release(conn);
        }
    }

    public POI query(String id) {
        Connection conn = null;
        POI poi = null;

        try {
            conn = source.getConnection();

            PreparedStatement stmt = conn.prepareStatement(getFetchQuery());

            // The id must have the form buildPoi produces, such as SIEV-5_6_7; otherwise parsing
            // throws an unchecked exception.
            Id siriusId = new Id(id.substring(5));
            setUpQuery(stmt, siriusId);

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                poi = buildPoi(rs);
            }
            rs.close();

            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release(conn);
            // Clearing in finally gives the next call fresh zipcode lookups even after an error.
            clearCache();
        }

        return poi;
    }

    public Collection<POI> query(double lat, double lon, double radius, Set<POI> pois) {
        // validate runs first, so only the POIs passed in are rechecked, and rows found by the
        // search are added unchecked. The caller's own set is modified and returned.
        validate(pois);
        update(lat, lon, radius, pois);
        clearCache();

        return pois;
    }

    protected int updateAdminByZipCode(POI poi, final int zipcode) throws SQLException {
        // Only zipcodes that are found get cached. An unknown zip, or one with a null state_id, is
        // looked up again on every call.
        Item item = cache.get(zipcode);
        if (null == item) {
            Connection conn = null;
            try {
                conn = base.getConnection();

                PreparedStatement stmt = conn.prepareStatement("select state_id, state_abbrev, city from zipcode where zipcode = ?");
                stmt.setInt(1, zipcode);

                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    if (rs.getString("state_id") == null) {
                        // A zip row with a null state_id returns this marker without touching the
                        // POI.
                        return Integer.MIN_VALUE;
                    }
                    item = new Item(rs.getInt("state_id"), rs.getString("state_abbrev"), rs.getString("city"));
                    cache.put(zipcode, item);
                }
                rs.close();

                stmt.close();
            } catch (SQLException e) {
                throw e;
            } finally {
                release(conn);
            }
        }

        // A found zip sets the POI's city, state abbreviation and postal code, the last as the
        // zip's decimal string, and returns the numeric state id.
        if (null != item) {
            poi.setCity(item.city);
            poi.setState(item.state);
            poi.setPostalcode(String.valueOf(zipcode));

            return item.stateId;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Close errors are ignored, so a cleanup failure never replaces the query's own result or
     * exception.
     */
    protected static void release(Connection conn) {
        try {
            if (null != conn) {
                conn.close();
            }
        } catch (SQLException e) {
        }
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
     * A three-part key written as id_state_region. Id(String) reads the parts in that same order,
     * so toString and Id(String) round-trip. The int constructor takes region, state, id in a
     * different order.
     */
    public static class Id {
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
            return region;
        }

        public void setRegion(int region) {
            this.region = region;
        }

        public Id(String str) {
            String[] tokens = str.split("_");
            // With assertions disabled, a string with extra parts is parsed from its first three,
            // and fewer than three parts throw ArrayIndexOutOfBoundsException.
            assert tokens.length == 3;

            this.id = Integer.parseInt(tokens[0]);
            this.state = Integer.parseInt(tokens[1]);
            this.region = Integer.parseInt(tokens[2]);
        }

        public Id(int region, int state, int id) {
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
