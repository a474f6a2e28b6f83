// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;

import org.postgis.Geometry;
import org.postgis.MultiPolygon;
import org.postgis.PGgeometry;
import org.postgis.Polygon;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the columns shared by the compact tables. Columns a table lacks are passed over:
 * <ul>
 * <li>id (numeric), lat and lon (double), mask (int), population (int), postal_code (text),
 * status (text, incremental tables: A, D or U);</li>
 * <li>official_names and alternative_names: hstore of name =&gt; "LANG[;FORM[;TRANSLATIONS]]",
 * TRANSLATIONS being comma-separated CODE:text pairs (CODE a TGDBTransLangCode name or ordinal,
 * e.g. PYN:beijing);</li>
 * <li>l1 .. l7: hstore of admin name =&gt;
 * "LANG[;NAME_TYPE[;VENDOR_KEY[;SUB_LEVEL[;RELATION_ID[;PC_ADMIN_INDICES]]]]]", one column per
 * main admin level (a sub level such as L5_1 marks a name filed below it; the indices, comma
 * separated, are those of the postal-code admins the name belongs to);</li>
 * <li>rich_postal_codes and rich_postal_codes_lat: text[];</li>
 * <li>boundary: PostGIS POLYGON or MULTIPOLYGON (WKT or EWKB text); the first ring of each
 * polygon is an outer segment, the others inner segments.</li>
 * </ul>
 */
public abstract class AbstractTnGeoRetriever implements ITnGeoObjRetriever {
    protected TnGeoAddressTableMode tableMode;
    private Set<String> columns;

    protected AbstractTnGeoRetriever(TnGeoAddressTableMode tableMode) {
        this.tableMode = tableMode;
    }

    protected void fill(TnGeoObject object, ResultSet rs) throws RecordParsingException {
        try {
            if (has(rs, "id")) {
                BigDecimal id = rs.getBigDecimal("id");
                object.setTngeoId(id);
            }
            if (has(rs, "lat") && has(rs, "lon")) {
                object.setLocation(rs.getDouble("lat"), rs.getDouble("lon"));
            }
            if (has(rs, "mask")) {
                object.setMaskValue(rs.getInt("mask"));
            }
            if (has(rs, "population")) {
                object.setPopulation(rs.getInt("population"));
            }
            if (has(rs, "postal_code")) {
                object.setPostalCode(rs.getString("postal_code"));
            }
            if (has(rs, "status")) {
                object.setStatus(TnGeoUpdateStatus.parse(rs.getString("status")));
            }
            if (has(rs, "official_names")) {
                object.setOfficialNames(toNames(new PGHStore(rs.getString("official_names")), TGDBNameType.ON));
            }
            if (has(rs, "alternative_names")) {
                object.setAlternativeNames(toNames(new PGHStore(rs.getString("alternative_names")), TGDBNameType.AN));
            }
            for (TnGeoAdminLevel level : TnGeoAdminLevel.values()) {
                if (level.getSubLevel() > 0) {
                    continue;
                }
                String column = level.getDisplayLevel().toLowerCase(Locale.ROOT);
                if (has(rs, column)) {
                    object.setAdmin(level, TnGeoDBDataFormatUtils.toAdminRecords(level, new PGHStore(rs.getString(column))));
                }
            }
            if (has(rs, "rich_postal_codes")) {
                object.getRichPostalCodes().addAll(strings(rs.getArray("rich_postal_codes")));
            }
            if (has(rs, "rich_postal_codes_lat")) {
                object.getRichPostalCodesLat().addAll(strings(rs.getArray("rich_postal_codes_lat")));
            }
            if (has(rs, "boundary") && rs.getString("boundary") != null) {
                Geometry boundary = PGgeometry.geomFromString(rs.getString("boundary"));
                Polygon[] polygons = boundary instanceof MultiPolygon ? ((MultiPolygon) boundary).getPolygons()
                        : boundary instanceof Polygon ? new Polygon[] {(Polygon) boundary} : new Polygon[0];
                for (Polygon polygon : polygons) {
                    for (int i = 0; i < polygon.numRings(); i++) {
                        (i == 0 ? object.getOuterSegments() : object.getInnerSegments())
                                .add(new LinkedList<>(Arrays.asList(polygon.getRing(i).getPoints())));
                    }
                }
            }
        } catch (SQLException e) {
            throw new RecordParsingException("Can't read the row: " + e.getMessage(), e);
        }
    }

    /**
     * Names of an hstore whose values are "LANG[;FORM[;TRANSLATIONS[;NAME_TYPE]]]"; a name without
     * a NAME_TYPE takes the given type.
     */
    protected static List<TGDBAttributeName> toNames(PGHStore store, TGDBNameType type) {
        List<TGDBAttributeName> names = new ArrayList<>();
        for (Map.Entry<String, String> e : store.asMap().entrySet()) {
            String[] parts = e.getValue() == null ? new String[0] : e.getValue().split(";", -1);
            TGDBAttributeName name = new TGDBAttributeName(e.getKey(), parts.length > 0 ? parts[0] : null,
                    parts.length > 3 && !parts[3].trim().isEmpty() ? TGDBNameType.parse(parts[3]) : type);
            if (parts.length > 1) {
                name.setForm(TGDBAttributeName.Form.parse(parts[1]));
            }
            if (parts.length > 2) {
                name.setTransNames(TnGeoDBDataFormatUtils.toTransNames(parts[2]));
            }
            names.add(name);
        }
        return names;
    }

    protected static List<String> strings(Array array) throws SQLException {
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (Object o : (Object[]) array.getArray()) {
            if (o != null) {
                list.add(o.toString());
            }
        }
        return list;
    }

    protected boolean has(ResultSet rs, String column) throws SQLException {
        if (columns == null) {
            Set<String> set = new HashSet<>();
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                set.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            columns = set;
        }
        return columns.contains(column);
    }
}
