/*
 * Supplies the SQL and the row mapping for the charge_station table within the Querier template.
 * The check, fetch and search queries are filled in by the two setUpQuery overloads, and buildPoi
 * turns one result row into a POI. Rows are keyed by region_id and station_id. The state slot of
 * the POI id comes from Querier's zipcode lookup, and a row whose zip yields no state produces
 * null, which Querier drops.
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

public class ChargeStation extends Querier {
    public ChargeStation(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        // Matches only rows whose received time is missing or earlier than a fixed cutoff. The
        // search query takes rows at or after that same cutoff, so the two queries split the table
        // between kept stations and newly fetched ones.
        return "select region_id from charge_station where region_id = ? and station_id = ? and (received is null or datetime(received) < datetime('2015-03-19'))";
    }

    @Override
    protected String getFetchQuery() {
        return "select region_id, station_id, name, address, zip, phone, lat, lon from charge_station where region_id = ? and station_id = ?";
    }

    @Override
    protected String getSearchQuery() {
        return "select region_id, station_id, name, address, zip, phone, lat, lon from charge_station where (datetime(received) >= datetime('2015-03-19')) and (lat between ? and ?) and (lon between ? and ?)";
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, Id id) throws SQLException {
        statement.setInt(1, id.getRegion());
        statement.setInt(2, id.getId());
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, double lat, double lon, double radius) throws SQLException {
        statement.setDouble(1, lat - radius);
        statement.setDouble(2, lat + radius);

        // A degree of longitude shrinks with latitude, so the half-width is scaled by 1/|cos(lat)|
        // to cover about the same ground east-west as north-south. At lat 60, a radius of 0.1
        // becomes lon ± 0.2.
        radius = radius / Math.abs(Math.cos(Math.toRadians(lat)));

        statement.setDouble(3, lon - radius);
        statement.setDouble(4, lon + radius);
    }

    @Override
    protected POI buildPoi(ResultSet rs) throws SQLException {
        POI poi = new POI();

        SiriusSearcher.Sirius sirius = SiriusHelper.getSirius(SiriusHelper.SiriusCategory.Charge, ServiceFactory.getSiriusType());
        if (null == sirius) {
            // Used when the current type has no charge mapping, so charge POIs always carry a
            // category.
            sirius = SiriusSearcher.Sirius.SIEV;
        }

        poi.setCategoryIds(new int[]{sirius.getCategory()});

        // Arguments are region, state, id. updateAdminByZipCode also fills city, state and postal
        // code on the POI, and returns Integer.MIN_VALUE for an unknown zip.
        Id id = new Id(rs.getInt("region_id"), updateAdminByZipCode(poi, rs.getInt("zip")), rs.getInt("station_id"));

        poi.setId(sirius.name() + '-' + id.toString());
        poi.setName(rs.getString("name"));
        poi.setNavStreet(rs.getString("address"));
        poi.setCountry("USA");
        // Degrees are stored times 100000 and truncated toward zero, so 37.123456 becomes 3712345.
        poi.setIntLat((int) (rs.getDouble("lat") * 100000));
        poi.setIntLon((int) (rs.getDouble("lon") * 100000));
        poi.setPhone(new String[]{rs.getString("phone")});
        poi.setMatchType(MatchType.CATEGORY_BAND1);

        poi.setVendorId(new HashSet<>(Arrays.asList(poi.getId())));

        return id.getState() == Integer.MIN_VALUE ? null : poi;
    }
}
