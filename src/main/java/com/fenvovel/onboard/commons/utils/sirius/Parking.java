/*
 * Supplies the SQL and the row mapping for the p_parking table, aliasing its upper-case columns to
 * the names buildPoi reads. Keys are bound as strings, and the check query has no received cutoff,
 * so the POI of any parking row that still exists is kept. Unlike the other readers, buildPoi has
 * no fallback enum. When SiriusHelper gives none for the current type, every row yields null and
 * no parking POI is produced.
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

public class Parking extends Querier {
    public Parking(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        // Tests only that the row exists; no date or active filter applies.
        return "select PREGION from p_parking where PREGION = ? and PUID = ?";
    }

    @Override
    protected String getFetchQuery() {
        return "select PREGION as region_id, PUID as station_id, NAME as name, ADDRESS1 as address, ZIP as zip, PHONE as phone, LAT1 as lat, LON1 as lon from p_parking where PREGION = ? and PUID = ?";
    }

    @Override
    protected String getSearchQuery() {
        // Latitude and longitude are cast to REAL before the range test so the comparison is
        // numeric.
        return "select PREGION as region_id, PUID as station_id, NAME as name, ADDRESS1 as address, ZIP as zip, PHONE as phone, LAT1 as lat, LON1 as lon from p_parking where (CAST(lat AS REAL) between ? and ?) and (CAST(lon AS REAL) between ? and ?)";
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, Id id) throws SQLException {
        // Region and id are bound as decimal strings, so 12 becomes "12".
        statement.setString(1, String.valueOf(id.getRegion()));
        statement.setString(2, String.valueOf(id.getId()));
    }

    @Override
    protected void setUpQuery(PreparedStatement statement, double lat, double lon, double radius) throws SQLException {
        statement.setDouble(1, lat - radius);
        statement.setDouble(2, lat + radius);

        // The longitude half-width grows by 1/|cos(lat)|. At lat 45, a radius of 0.1 becomes about
        // 0.141.
        radius = radius / Math.abs(Math.cos(Math.toRadians(lat)));

        statement.setDouble(3, lon - radius);
        statement.setDouble(4, lon + radius);
    }

    @Override
    protected POI buildPoi(ResultSet rs) throws SQLException {
        POI poi = new POI();

        SiriusSearcher.Sirius sirius = SiriusHelper.getSirius(SiriusHelper.SiriusCategory.Parking, ServiceFactory.getSiriusType());
        if (null == sirius) {
            // SiriusHelper maps parking only for HIGH_BAND, so under any other type this returns
            // null for every row.
            return null;
        }

        poi.setCategoryIds(new int[]{sirius.getCategory()});

        Id id = new Id(rs.getInt("region_id"), updateAdminByZipCode(poi, rs.getInt("zip")), rs.getInt("station_id"));
        poi.setId(sirius.name() + '-' + id.toString());

        poi.setName(rs.getString("name"));
        poi.setNavStreet(rs.getString("address"));
        poi.setCountry("USA");
        // Degrees are stored times 100000 and truncated toward zero.
        poi.setIntLat((int) (rs.getDouble("lat") * 100000));
        poi.setIntLon((int) (rs.getDouble("lon") * 100000));
        poi.setPhone(new String[]{rs.getString("phone")});
        poi.setMatchType(MatchType.CATEGORY_BAND1);

        poi.setVendorId(new HashSet<>(Arrays.asList(poi.getId())));

        return id.getState() == Integer.MIN_VALUE ? null : poi;
    }
}
