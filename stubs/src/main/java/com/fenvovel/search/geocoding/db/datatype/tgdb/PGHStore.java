// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PostgreSQL hstore value as read from a result set column, for example
 * {@code "Main St"=>"ENG;ON", "Hauptstr"=>NULL}. Keys keep their order.
 */
public class PGHStore {
    private final Map<String, String> map = new LinkedHashMap<>();

    public PGHStore(String value) {
        if (value != null) {
            parse(value);
        }
    }

    public Map<String, String> asMap() {
        return map;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    private void parse(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            i = skipSpaceAndComma(s, i);
            if (i >= n) {
                break;
            }
            StringBuilder key = new StringBuilder();
            i = readToken(s, i, key);
            i = skipSpace(s, i);
            if (i + 1 < n && s.charAt(i) == '=' && s.charAt(i + 1) == '>') {
                i += 2;
            }
            i = skipSpace(s, i);
            StringBuilder value = new StringBuilder();
            boolean quoted = i < n && s.charAt(i) == '"';
            i = readToken(s, i, value);
            String v = value.toString();
            map.put(key.toString(), !quoted && "NULL".equalsIgnoreCase(v) ? null : v);
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int skipSpaceAndComma(String s, int i) {
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) {
            i++;
        }
        return i;
    }

    private static int readToken(String s, int i, StringBuilder out) {
        int n = s.length();
        if (i < n && s.charAt(i) == '"') {
            i++;
            while (i < n && s.charAt(i) != '"') {
                if (s.charAt(i) == '\\' && i + 1 < n) {
                    i++;
                }
                out.append(s.charAt(i));
                i++;
            }
            return i + 1;
        }
        while (i < n && s.charAt(i) != ',' && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i))) {
            out.append(s.charAt(i));
            i++;
        }
        return i;
    }
}
