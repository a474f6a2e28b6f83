/*
 * Supplies the SQL and the row mapping for the movie_theater table within the Querier template,
 * keyed by state_id and theater_id rather than by region. Both the check and the search queries
 * require the active flag, so validation drops inactive theaters and a search never adds them. The
 * zipcode lookup here only fills city, state and postal code and decides whether the row is kept.
 * The POI id's state slot holds the row's own state_id, and its region slot is 0.
 */
package com.fenvovel.onboard.commons.utils.sirius;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import javax.sql.DataSource;

public class MovieTheater extends Querier {
    public MovieTheater(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        return "select active from movie_theater where state_id = ? and theater_id = ? and active and (received is null or datetime(received) < datetime('2015-03-24'))";
    }

    @Override
    protected String getFetchQuery() {
        return "select state_id, theater_id, name, address, zip, lon, lat, phone from movie_theater where state_id = ? and theater_id = ?";
    }

    @Override
    protected String getSearchQuery() {
        return "select state_id, theater_id, name, address, zip, lat, lon, phone from movie_theater where (datetime(received) >= datetime('2015-03-24')) and active and (lat between ? and ?) and (lon between ? and ?)";
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, Id id) throws SQLException {
        // Binds the Id's state and id slots, which matches the Id built in buildPoi, where region
        // is always 0.
        statement.setInt(1, id.getState());
        statement.setInt(2, id.getId());
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, double lat, double lon, double radius) throws SQLException {
        statement.setDouble(1, lat - radius);
        statement.setDouble(2, lat + radius);

        // Widens the longitude range by 1/|cos(lat)| so the box covers about the same ground width
        // as height. At lat 60, a radius of 0.1 gives lon ± 0.2.
        radius = radius / Math.abs(Math.cos(Math.toRadians(lat)));

        statement.setDouble(3, lon - radius);
        statement.setDouble(4, lon + radius);
    }

    @Override
    protected POI buildPoi(ResultSet rs) throws SQLException {
        POI poi = new POI();

        SiriusSearcher.Sirius sirius = SiriusHelper.getSirius(SiriusHelper.SiriusCategory.Movie, ServiceFactory.getSiriusType());
        if (null == sirius) {
            sirius = SiriusSearcher.Sirius.SITB;
        }

        poi.setCategoryIds(new int[]{sirius.getCategory()});

        // Must run before the POI is returned, because it sets city, state and postal code on it.
        // Its result only decides whether the row is kept.
        int state = updateAdminByZipCode(poi, rs.getInt("zip"));

        // With state_id 6 and theater_id 1234, the Id string is 1234_6_0.
        Id id = new Id(0, rs.getInt("state_id"), rs.getInt("theater_id"));

        poi.setId(sirius.name() + '-' + id.toString());
        poi.setName(rs.getString("name"));
        poi.setNavStreet(rs.getString("address"));
        poi.setCountry("USA");
        poi.setIntLat((int) (rs.getDouble("lat") * 100000));
        poi.setIntLon((int) (rs.getDouble("lon") * 100000));
        poi.setPhone(new String[]{rs.getString("phone")});
        poi.setMatchType(MatchType.CATEGORY_BAND1);

        poi.setVendorId(new HashSet<>(Arrays.asList(poi.getId())));

        // Integer.MIN_VALUE means the zip had no row or had a null state_id, and Querier then
        // skips the row.
        return state == Integer.MIN_VALUE ? null : poi;
    }
}
