// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoXStreetRecord;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAddressPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRange;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeSegment;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBDoorRangeUnit;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBPoint;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBSide;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads a row of a compact address table. Besides the shared columns, xstreet holds the
 * street_names hstores of the crossing streets joined by '^'; each becomes a cross-street record,
 * its names of type AN filed as alternative names. The house numbers and crossings are JSON text:
 * <ul>
 * <li>address_points: [{"door", "lang", "nav": [lat, lon], "display": [lat, lon], "side": L|R|B,
 * "trans": [{"name", "code"}]}];</li>
 * <li>door_ranges: [{"rt", "rst", "shape": [[lat, lon], ...], "units": [{"lang", "segments":
 * [{"start", "end", "format", "level": A|L|P, "parity": E|O|M|U, "side"}]}]}];</li>
 * <li>intersections: {"crossing street id": [[lat, lon], ...]}.</li>
 * </ul>
 */
public class TnGeoXStreetRetriever extends AbstractTnGeoRetriever {
    protected TnGeoCountry country;

    public TnGeoXStreetRetriever(TnGeoAddressTableMode tableMode) {
        super(tableMode);
    }

    public TnGeoXStreetRetriever(TnGeoAddressTableMode tableMode, TnGeoCountry country) {
        super(tableMode);
        this.country = country;
    }

    @Override
    public TnGeoAddressRecord retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException {
        TnGeoAddressRecord record = new TnGeoAddressRecord();
        fill(record, resultSet);
        record.setCountry(country);
        try {
            if (has(resultSet, "street_names") && record.getOfficialNames().isEmpty()) {
                record.setOfficialNames(toNames(new PGHStore(resultSet.getString("street_names")), TGDBNameType.ON));
            }
            if (has(resultSet, "xstreet")) {
                String xstreet = resultSet.getString("xstreet");
                if (xstreet != null && !xstreet.isEmpty()) {
                    for (String part : xstreet.split("\\^")) {
                        TnGeoXStreetRecord x = new TnGeoXStreetRecord();
                        for (TGDBAttributeName name : toNames(new PGHStore(part), TGDBNameType.ON)) {
                            (name.getType() == TGDBNameType.AN ? x.getAlternativeNames() : x.getOfficialNames()).add(name);
                        }
                        record.getxStreetRecords().add(x);
                    }
                }
            }
            if (has(resultSet, "address_points") && resultSet.getString("address_points") != null) {
                for (JsonElement e : new JsonParser().parse(resultSet.getString("address_points")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    TGDBAddressPoint point = new TGDBAddressPoint(
                            new TGDBAddressPoint.PointUnit(text(o, "door"), o.has("lang") ? ACLanguage.parse(text(o, "lang")) : null),
                            geoCode(o.get("nav")), geoCode(o.get("display")), TGDBSide.parse(text(o, "side")));
                    if (o.has("trans")) {
                        for (JsonElement t : o.getAsJsonArray("trans")) {
                            point.getTransNames().add(new TGDBTransName(text(t.getAsJsonObject(), "name"),
                                    TGDBTransLangCode.parse(text(t.getAsJsonObject(), "code"))));
                        }
                    }
                    record.getAddressPointList().add(point);
                }
            }
            if (has(resultSet, "door_ranges") && resultSet.getString("door_ranges") != null) {
                for (JsonElement e : new JsonParser().parse(resultSet.getString("door_ranges")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    TGDBDoorRange range = new TGDBDoorRange(text(o, "rt"), text(o, "rst"));
                    if (o.has("shape")) {
                        range.getShapePoints().addAll(points(record.getTngeoId(), o.getAsJsonArray("shape")));
                    }
                    if (o.has("units")) {
                        for (JsonElement u : o.getAsJsonArray("units")) {
                            JsonObject uo = u.getAsJsonObject();
                            TGDBDoorRangeUnit unit = new TGDBDoorRangeUnit(uo.has("lang") ? ACLanguage.parse(text(uo, "lang")) : null);
                            for (JsonElement g : uo.has("segments") ? uo.getAsJsonArray("segments") : new JsonArray()) {
                                JsonObject go = g.getAsJsonObject();
                                unit.add(new TGDBDoorRangeSegment(text(go, "start"), text(go, "end"), text(go, "format"),
                                        go.has("level") ? TGDBDoorRangeSegment.Level.valueOf(text(go, "level")) : TGDBDoorRangeSegment.Level.P,
                                        go.has("parity") ? TGDBDoorRangeSegment.Parity.valueOf(text(go, "parity")) : TGDBDoorRangeSegment.Parity.U,
                                        TGDBSide.parse(text(go, "side"))));
                            }
                            range.getDoorRangeUnits().add(unit);
                        }
                    }
                    record.getDoorRangeList().add(range);
                }
            }
            if (has(resultSet, "intersections") && resultSet.getString("intersections") != null) {
                for (Map.Entry<String, JsonElement> e : new JsonParser().parse(resultSet.getString("intersections")).getAsJsonObject().entrySet()) {
                    BigDecimal id = new BigDecimal(e.getKey());
                    record.getIntersectedPointsMap().put(id, new LinkedHashSet<>(points(id, e.getValue().getAsJsonArray())));
                }
            }
        } catch (SQLException | RuntimeException e) {
            throw new RecordParsingException("Can't read the street names: " + e.getMessage(), e);
        }
        return record;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static GeoCode geoCode(JsonElement latLon) {
        return latLon == null || latLon.isJsonNull() ? null
                : new GeoCode(latLon.getAsJsonArray().get(0).getAsDouble(), latLon.getAsJsonArray().get(1).getAsDouble());
    }

    /** [[lat, lon], ...] as points of the given id, numbered from 0. */
    private static List<TGDBPoint> points(BigDecimal id, JsonArray latLons) {
        List<TGDBPoint> points = new ArrayList<>();
        for (JsonElement p : latLons) {
            points.add(new TGDBPoint(id, points.size(), p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()));
        }
        return points;
    }
}
