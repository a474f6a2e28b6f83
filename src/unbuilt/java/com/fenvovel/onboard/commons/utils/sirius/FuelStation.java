/*
 * Fuel-station source for Querier over the fuel_station table. It binds ids or a lat/lon box into
 * its three queries and maps each row to a POI with the SIFB category and no phone number.
 * Existing POIs pass the check only while their row's received time is missing or before a fixed
 * cutoff. The search finds only rows at or after that cutoff.
 */
package com.fenvovel.onboard.commons.utils.sirius;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.searchers.SiriusSearcher;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class FuelStation extends Querier {

    public FuelStation(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        return "select region_id from fuel_station where region_id = ? and " +
               "station_id = ? and (received is null or datetime(received) < datetime('2015-03-24'))";
    }

    @Override
    protected String getFetchQuery() {
        return "select region_id, station_id, name, address, zip, lat, lon from fuel_station " +
               "where region_id = ? and station_id = ?";
    }

    @Override
    protected String getSearchQuery() {
        return "select region_id, station_id, name, address, zip, lat, lon from fuel_station " +
               "where (datetime(received) >= datetime('2015-03-24')) and (lat between ? and ?) and (lon between ? and ?)";
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, Id id) throws SQLException {
        // Only region and station id are bound. The Id's state part, which comes from the zip
        // lookup when the POI is built, is not used to find the row.
        statement.setInt(1, id.getRegion());
        statement.setInt(2, id.getId());
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, double lat, double lon, double diff) throws SQLException {
        statement.setDouble(1, lat - diff);
        statement.setDouble(2, lat + diff);
        // Near the poles cos(lat) tends to zero, so the longitude range grows very wide.
        double lonDiff = diff / Math.abs(Math.cos(Math.toRadians(lat)));
        statement.setDouble(3, lon - lonDiff);
        statement.setDouble(4, lon + lonDiff);
    }

    @Override
    protected POI buildPoi(ResultSet result) throws SQLException {
        POI poi = new POI();
        poi.setCategoryIds(new int[] { SiriusSearcher.Sirius.SIFB.getCategory() });
        Id id = new Id(result.getInt("region_id"), updateAdminByZipCode(poi, result.getInt("zip")), result.getInt("station_id"));
        // The id reads SIFB-station_state_region, and Querier strips the five-character prefix
        // before parsing it back.
        poi.setId(SiriusSearcher.Sirius.SIFB.name() + '-' + id.toString());
        poi.setName(result.getString("name"));
        poi.setNavStreet(result.getString("address"));
        poi.setCountry("USA");
        poi.setIntLat((int) (result.getDouble("lat") * 1e5d));
        poi.setIntLon((int) (result.getDouble("lon") * 1e5d));
        poi.setMatchType(MatchType.CATEGORY_BAND1);
        return poi;
    }
}
