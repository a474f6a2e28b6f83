/*
 * Movie-theater source for Querier over the movie_theater table, keyed by state and theater id
 * rather than by region. Both the check and the search require the active flag, so a theater that
 * turns inactive drops out of a validated set. The check keeps rows received before a fixed cutoff
 * or never; the search finds rows at or after it.
 */
package com.fenvovel.onboard.commons.utils.sirius;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class MovieTheater extends Querier {

    public MovieTheater(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        return "select active from movie_theater where state_id = ? and " +
               "theater_id = ? and active and (received is null or datetime(received) < datetime('2015-03-24'))";
    }

    @Override
    protected String getFetchQuery() {
        return "select state_id, theater_id, name, address, zip, lon, lat, phone from movie_theater " +
               "where state_id = ? and theater_id = ?";
    }

    @Override
    protected String getSearchQuery() {
        return "select state_id, theater_id, name, address, zip, lat, lon, phone from movie_theater " +
               "where (datetime(received) >= datetime('2015-03-24')) and active and (lat between ? and ?) and (lon between ? and ?)";
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, Id id) throws SQLException {
        // Id(String) reads theater_state_region, so the state parsed from a POI id is what locates
        // the row.
        statement.setInt(1, id.getState());
        statement.setInt(2, id.getId());
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, double lat, double lon, double diff) throws SQLException {
        statement.setDouble(1, lat - diff);
        statement.setDouble(2, lat + diff);
        double lonDiff = diff / Math.abs(Math.cos(Math.toRadians(lat)));
        statement.setDouble(3, lon - lonDiff);
        statement.setDouble(4, lon + lonDiff);
    }

    @Override
    protected POI buildPoi(ResultSet result) throws SQLException {
        POI poi = new POI();
        poi.setCategoryIds(new int[] { SiriusSearcher.Sirius.SITB.getCategory() });
        // This call is made only for its effect of setting city and state. The returned state id
        // is discarded in favour of the row's own state_id, and an unknown zip still throws.
        updateAdminByZipCode(poi, result.getInt("zip"));
        // Region is fixed at 0, so ids read, for example, SITB-42_6_0 for theater 42 in state 6.
        Id id = new Id(0, result.getInt("state_id"), result.getInt("theater_id"));
        poi.setId(SiriusSearcher.Sirius.SITB.name() + '-' +  id.toString());
        poi.setName(result.getString("name"));
        poi.setNavStreet(result.getString("address"));
        poi.setCountry("USA");
        poi.setIntLat((int) (result.getDouble("lat") * 1e5d));
        poi.setIntLon((int) (result.getDouble("lon") * 1e5d));
        poi.setPhone(new String[] { result.getString("phone") });
        poi.setMatchType(MatchType.CATEGORY_BAND1);
        return poi;
    }
}
