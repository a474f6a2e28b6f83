/*
 * Charge-station source for Querier over the charge_station table. It supplies three SQL strings,
 * binds region and station ids or a lat/lon box into them, and turns a result row into a POI. The
 * check query matches rows whose received time is missing or before a fixed cutoff. The search
 * query returns only rows at or after that cutoff.
 */
package com.fenvovel.onboard.commons.utils.sirius;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ChargeStation extends Querier {

    public ChargeStation(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        return "select region_id from charge_station where region_id = ? and " +
               "station_id = ? and (received is null or datetime(received) < datetime('2015-03-19'))";
    }

    @Override
    protected String getFetchQuery() {
        return "select region_id, station_id, name, address, zip, phone, lat, lon from charge_station " +
               "where region_id = ? and station_id = ?";
    }

    @Override
    protected String getSearchQuery() {
        return "select region_id, station_id, name, address, zip, phone, lat, lon from charge_station " +
               "where (datetime(received) >= datetime('2015-03-19')) and (lat between ? and ?) and (lon between ? and ?)";
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, Id id) throws SQLException {
        statement.setInt(1, id.getRegion());
        statement.setInt(2, id.getId());
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, double lat, double lon, double diff) throws SQLException {
        statement.setDouble(1, lat - diff);
        statement.setDouble(2, lat + diff);
        // The longitude half-width is widened by 1/cos(lat) so that the box spans about the same
        // ground distance east-west as north-south. At lat 60, diff 0.1 gives 0.2.
        double lonDiff = diff / Math.abs(Math.cos(Math.toRadians(lat)));
        statement.setDouble(3, lon - lonDiff);
        statement.setDouble(4, lon + lonDiff);
    }

    @Override
    protected POI buildPoi(ResultSet result) throws SQLException {
        POI poi = new POI();
        poi.setCategoryIds(new int[] { SiriusSearcher.Sirius.SIEV.getCategory() });
        // updateAdminByZipCode fills city and state and returns the state id that goes into the
        // Id. An unknown zip throws, and no POI is built.
        Id id = new Id(result.getInt("region_id"), updateAdminByZipCode(poi, result.getInt("zip")), result.getInt("station_id"));
        poi.setId(SiriusSearcher.Sirius.SIEV.name() + '-' + id.toString());
        poi.setName(result.getString("name"));
        poi.setNavStreet(result.getString("address"));
        poi.setCountry("USA");
        // Degrees are stored as integers in 1e-5 units, truncated toward zero, so 37.123456
        // becomes 3712345.
        poi.setIntLat((int) (result.getDouble("lat") * 1e5d));
        poi.setIntLon((int) (result.getDouble("lon") * 1e5d));
        poi.setPhone(new String[] { result.getString("phone") });
        poi.setMatchType(MatchType.CATEGORY_BAND1);
        return poi;
    }
}
