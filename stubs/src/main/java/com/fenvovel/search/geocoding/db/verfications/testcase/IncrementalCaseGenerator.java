// Stand-in for the geocoding DB verification library (com.fenvovel.search.geocoding.db.verfications),
// which no registry serves: test cases read from the incremental compact address tables in PostgreSQL.
package com.fenvovel.search.geocoding.db.verfications.testcase;

import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoUpdateStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws address test cases from the changed rows (status A, D or U) of every
 * {@code <iso3>_addr_compact_incremental} table of the current schema. The old value of a row is the
 * official_names of the same id in the previous schema's {@code <iso3>_addr_compact}; a deleted row
 * has no new value. The state is the first admin name of the row's l2 column.
 */
public class IncrementalCaseGenerator {
    private static final String TABLE_SUFFIX = "_addr_compact_incremental";
    private static final String FIELD = "official_names";

    private final String preSchema;
    private final String curSchema;
    private final Connection conn;
    private final int limit;

    public IncrementalCaseGenerator(String preSchema, String curSchema, Connection conn, int limit) {
        this.preSchema = preSchema;
        this.curSchema = curSchema;
        this.conn = conn;
        this.limit = limit;
    }

    /** At most limit cases in all, table by table in name order and by id within a table. */
    public List<IncrementalCase> getIncrementalCases() throws SQLException {
        List<IncrementalCase> cases = new ArrayList<IncrementalCase>();
        for (String table : tables(curSchema, "%" + TABLE_SUFFIX.replace("_", "\\_"))) {
            if (cases.size() >= limit) {
                break;
            }
            String iso3 = table.substring(0, table.length() - TABLE_SUFFIX.length());
            String preTable = iso3 + "_addr_compact";
            boolean hasPre = !tables(preSchema, preTable.replace("_", "\\_")).isEmpty();
            String sql = "select c.id, c.status, c.l2::text as l2, c." + FIELD + "::text as new_value, "
                    + (hasPre ? "p." + FIELD + "::text" : "null") + " as old_value from " + name(curSchema, table) + " c"
                    + (hasPre ? " left join " + name(preSchema, preTable) + " p on p.id = c.id" : "")
                    + " order by c.id limit ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ps.setInt(1, limit - cases.size());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    TnGeoUpdateStatus flag = TnGeoUpdateStatus.parse(rs.getString("status"));
                    if (flag == null) {
                        continue;
                    }
                    String l2 = rs.getString("l2");
                    String state = "";
                    if (l2 != null && !new PGHStore(l2).isEmpty()) {
                        state = new PGHStore(l2).asMap().keySet().iterator().next();
                    }
                    String newValue = TnGeoUpdateStatus.DELETED.equals(flag) ? null : rs.getString("new_value");
                    cases.add(new IncrementalCase(iso3.toUpperCase(Locale.ROOT), state, flag, FIELD, rs.getLong("id"),
                            rs.getString("old_value"), newValue));
                }
                rs.close();
            } finally {
                ps.close();
            }
        }
        return cases;
    }

    private List<String> tables(String schema, String pattern) throws SQLException {
        List<String> tables = new ArrayList<String>();
        PreparedStatement ps = conn.prepareStatement(
                "select table_name from information_schema.tables where table_schema = ? and table_name like ? order by table_name");
        try {
            ps.setString(1, schema);
            ps.setString(2, pattern);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            rs.close();
        } finally {
            ps.close();
        }
        return tables;
    }

    private static String name(String schema, String table) {
        return "\"" + schema.replace("\"", "\"\"") + "\".\"" + table.replace("\"", "\"\"") + "\"";
    }
}
