// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.utils;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

/** Turns the column values of the compact tables into records. */
public final class TnGeoDBDataFormatUtils {

    private TnGeoDBDataFormatUtils() {
    }

    /**
     * One admin record per hstore entry: key the name, value
     * "LANG[;NAME_TYPE[;VENDOR_KEY[;SUB_LEVEL[;RELATION_ID[;PC_ADMIN_INDICES[;TRANSLATIONS]]]]]]",
     * the indices separated by commas, the translations as toTransNames reads them. The name type defaults to ON, the level to the column's level.
     */
    public static List<TnGeoAdminRecord> toAdminRecords(TnGeoAdminLevel level, PGHStore store) {
        List<TnGeoAdminRecord> records = new ArrayList<>();
        if (store == null) {
            return records;
        }
        for (Map.Entry<String, String> e : store.asMap().entrySet()) {
            String[] parts = e.getValue() == null ? new String[0] : e.getValue().split(";", -1);
            String lang = parts.length > 0 ? parts[0] : null;
            TGDBNameType type = parts.length > 1 && !parts[1].isEmpty() ? TGDBNameType.parse(parts[1]) : TGDBNameType.ON;
            TnGeoAdminLevel recordLevel = parts.length > 3 && TnGeoAdminLevel.parse(parts[3]) != null
                    ? TnGeoAdminLevel.parse(parts[3]) : level;
            TnGeoAdminRecord record = new TnGeoAdminRecord(recordLevel, new TGDBAttributeName(e.getKey(), lang, type));
            if (parts.length > 2 && !parts[2].isEmpty()) {
                record.setVendorKey(parts[2]);
            }
            if (parts.length > 4 && !parts[4].trim().isEmpty()) {
                record.setRelationID(Long.valueOf(parts[4].trim()));
            }
            if (parts.length > 5 && !parts[5].trim().isEmpty()) {
                Set<Integer> indices = new LinkedHashSet<>();
                for (String index : parts[5].split(",")) {
                    if (!index.trim().isEmpty()) {
                        indices.add(Integer.valueOf(index.trim()));
                    }
                }
                record.setPcAdminIndices(indices);
            }
            if (parts.length > 6) {
                record.getName().setTransNames(toTransNames(parts[6]));
            }
            records.add(record);
        }
        return records;
    }

    /** Translations written as comma-separated CODE:text pairs, e.g. "PYN:beijing,LAT:peking". */
    public static List<TGDBTransName> toTransNames(String text) {
        List<TGDBTransName> transNames = new ArrayList<>();
        for (String item : text.split(",")) {
            int colon = item.indexOf(':');
            if (colon > 0 && colon < item.length() - 1) {
                transNames.add(new TGDBTransName(item.substring(colon + 1).trim(),
                        TGDBTransLangCode.parse(item.substring(0, colon))));
            }
        }
        return transNames;
    }
}
