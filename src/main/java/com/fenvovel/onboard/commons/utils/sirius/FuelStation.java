/*
 * Supplies the SQL and the row mapping for the fuel_station table within the Querier template.
 * Region_id and station_id, or a lat/lon box, are bound into the queries, and each row becomes a
 * POI whose id is the Sirius enum name, a dash and the Id string. The search query left-joins
 * fuel_brand so that buildPoi can prefer a brand name over the station's own name. A row whose zip
 * gives no state yields null, which Querier skips.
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
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

public class FuelStation extends Querier {
    /**
     * Names are compared after upper-casing with Locale.ROOT, so any letter case of these brand
     * names counts as having no brand.
     */
    private static final List<String> INVALID_BRAND_NAME_LIST = Arrays.asList("UNBRANDED", "UNKNOWN");

    public FuelStation(DataSource base, DataSource source) {
        super(base, source);
    }

    @Override
    protected String getCheckQuery() {
        return "select region_id from fuel_station where region_id = ? and station_id = ? and (received is null or datetime(received) < datetime('2015-03-24'))";
    }

    @Override
    protected String getFetchQuery() {
        return "select region_id, station_id, name, address, zip, lat, lon from fuel_station where region_id = ? and station_id = ?";
    }

    @Override
    protected String getSearchQuery() {
        // The left join keeps stations that have no brand; for those, brand_id and brand_name come
        // back null.
        return "select fuel_station.region_id, fuel_station.station_id, fuel_station.name, fuel_station.address, fuel_station.zip, fuel_station.lat, fuel_station.lon, fuel_brand.brand_id, fuel_brand.name as brand_name from fuel_station " +
                "left join fuel_brand on fuel_station.brand_id = fuel_brand.brand_id " +
                "where (datetime(fuel_station.received) >= datetime('2015-03-24')) and (fuel_station.lat between ? and ?) and (fuel_station.lon between ? and ?)";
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

        // The longitude half-width grows by 1/|cos(lat)| because longitude degrees narrow away
        // from the equator. At lat 60, a radius of 0.1 gives lon ± 0.2.
        radius = radius / Math.abs(Math.cos(Math.toRadians(lat)));

        statement.setDouble(3, lon - radius);
        statement.setDouble(4, lon + radius);
    }

    @Override
    protected POI buildPoi(ResultSet rs) throws SQLException {
        POI poi = new POI();

        SiriusSearcher.Sirius sirius = SiriusHelper.getSirius(SiriusHelper.SiriusCategory.Fuel, ServiceFactory.getSiriusType());
        if (null == sirius) {
            // This default applies when the current type maps to no fuel enum.
            sirius = SiriusSearcher.Sirius.SIFB;
        }

        poi.setCategoryIds(new int[]{sirius.getCategory()});

        Id id = new Id(rs.getInt("region_id"), updateAdminByZipCode(poi, rs.getInt("zip")), rs.getInt("station_id"));
        // Ids read as SIFB-<station>_<state>_<region>. Querier strips the first five characters to
        // parse them back into an Id.
        poi.setId(sirius.name() + '-' + id.toString());

        String name = rs.getString("brand_name");
        // For example, brand_name "Unknown" upper-cases to UNKNOWN, which is in the list, so the
        // station's own name is used. A null or whitespace-only brand takes the same branch.
        if (StringUtils.isBlank(name) || INVALID_BRAND_NAME_LIST.contains(StringUtils.upperCase(name, Locale.ROOT))) {
            poi.setName(rs.getString("name"));
        } else {
            poi.setName(name);
        }

        poi.setNavStreet(rs.getString("address"));
        poi.setCountry("USA");
        // Coordinates are stored as fixed-point degrees times 100000, truncated toward zero.
        poi.setIntLat((int) (rs.getDouble("lat") * 100000));
        poi.setIntLon((int) (rs.getDouble("lon") * 100000));
        poi.setMatchType(MatchType.CATEGORY_BAND1);

        poi.setVendorId(new HashSet<>(Arrays.asList(poi.getId())));

        return id.getState() == Integer.MIN_VALUE ? null : poi;
    }
}
