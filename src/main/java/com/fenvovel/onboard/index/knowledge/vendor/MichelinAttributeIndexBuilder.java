/*
 * Exports two '|'-delimited text files from the vendor tables of the current schema, only for
 * products that pass the product, region and quarter check. buildIndex opens one connection and
 * one Statement, writes the attribute file and then the description file, and closes both. Each
 * JSON description column is flattened into value:locale pairs on a single line, so every record
 * stays on one line of its file.
 */
package com.fenvovel.onboard.index.knowledge.vendor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * exports the michelin attributes and descriptions into '|' delimited text files
 *
 */
public class MichelinAttributeIndexBuilder {

    private static final String ATTRIBUTE_FILE = "knowledge/vendor/michelin/attribute.txt";
    private static final String BMPDESC_FILE = "knowledge/vendor/michelin/bmpDesc.txt";
    private static final String NULL_JSON = "{}";

    public static void buildIndex(ProductMeta productMeta, String indexOutputDir) throws ClassNotFoundException, SQLException, IOException {
        System.out.println("start build michelin attribute index.....");

        // Products that fail the check return before any connection is opened, so no files are
        // written.
        if (!validateQuarter(productMeta)) {
            System.out.println("skip to build michelin attribute index, since only support gen3 eu 17q1 and afterwards.");
            return;
        }

        Connection con = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI, Product
                .parse(productMeta.getProduct().name()), Region.getCurrentRegion());
        try {
            Statement st = con.createStatement();
            // Both exports share one Statement, and running a new query on it closes the previous
            // ResultSet. They must therefore run one after the other, each reading its rows to the
            // end first.
            try {
                generateAttribute(st, productMeta.getCurSchema(), indexOutputDir);
                generateBmpDesc(st, productMeta.getCurSchema(), indexOutputDir);
            } finally {
                st.close();
            }
        } finally {
            con.close();
        }
        System.out.println("start build michelin attribute index end!");
    }

    private static boolean validateQuarter(ProductMeta productMeta) {
        // All three conditions must hold: the product key, the EU space key and a quarter from 17
        // on.
        if (productMeta.getProduct() == GlobalNaming.ProductKey.FORD_GEN3 && productMeta
                .getRegion() == GlobalNaming.SpaceKey.EU && isValidQuarter(productMeta.getCurQuarter())) {
            return true;
        }
        return false;
    }

    /**
     * a example of the valid quarter is 17q1, 17q2, 17q3 ...
     *
     * @param quarter
     * @return
     */
    private static boolean isValidQuarter(String quarter) {
        if (StringUtils.isEmpty(quarter)) {
            return false;
        }
        // Worked cases: "17q1" splits to [17, 1] and passes; "16Q4" lowercases to [16, 4] and
        // fails the 17 check. "17q" splits to just [17] because trailing empty strings are
        // dropped, so it fails the length check.
        String[] part = quarter.toLowerCase().split("q");
        return part.length == 2 && StringUtils.isNumeric(part[0]) && NumberUtils.toInt(part[0]) >= 17;
    }

    private static void generateBmpDesc(Statement st, String schema, String indexOutputDir) throws ClassNotFoundException, SQLException,
            IOException {
        File file = new File(indexOutputDir, BMPDESC_FILE);
        // mkdirs creates any missing parent folders, so the PrintWriter can create the file.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        PrintWriter writer = new PrintWriter(file);
        try {
            // The header line starts with '#' and names the columns in output order.
            IOUtils.write("#BMP_ID|BMP_NAME|DESCRIPTION\n", writer);
            String query = "SELECT * FROM " + schema + ".michelin_bmpdesc";
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                // Columns are read by position from SELECT *, so the output follows the table's
                // column order.
                String bmpId = rs.getString(1);
                String bmpName = rs.getString(2);
                String description = rs.getString(3);
                StringBuffer sb = new StringBuffer();
                sb.append(StringUtils.trimToEmpty(bmpId)).append("|");
                sb.append(StringUtils.trimToEmpty(bmpName)).append("|");
                sb.append(StringUtils.trimToEmpty(parseMichelinDBDescription(description)));
                IOUtils.write(sb.toString() + "\n", writer);
            }
            // PrintWriter swallows write errors. checkError flushes and reports them, so a failed
            // write surfaces as an IOException instead of a silently short file.
            if (writer.checkError()) {
                throw new IOException("failed to write " + file);
            }
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    private static void generateAttribute(Statement st, String schema, String indexOutputDir) throws ClassNotFoundException, SQLException,
            IOException {
        File file = new File(indexOutputDir, ATTRIBUTE_FILE);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        PrintWriter writer = new PrintWriter(file);
        try {
            IOUtils.write("#PARENT_TYPE|TYPE|SUB_TYPE|DESCRIPTION|BMP_ID\n", writer);
            String query = "SELECT * FROM " + schema + ".michelin_attribute";
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {
                // Column 1 is not exported; columns 2 to 6 are read by position, so they rely on
                // the table's column order.
                String parentType = rs.getString(2);
                String type = rs.getString(3);
                String subType = rs.getString(4);
                String description = rs.getString(5);
                String bmpId = rs.getString(6);

                StringBuffer sb = new StringBuffer();
                sb.append(StringUtils.trimToEmpty(parentType)).append("|");
                sb.append(StringUtils.trimToEmpty(type)).append("|");
                sb.append(StringUtils.trimToEmpty(subType)).append("|");
                // trimToEmpty turns a null result from the description parser into an empty field,
                // which keeps five fields on every line.
                sb.append(StringUtils.trimToEmpty(parseMichelinDBDescription(description))).append("|");
                sb.append(StringUtils.trimToEmpty(bmpId));
                IOUtils.write(sb.toString() + "\n", writer);
            }
            if (writer.checkError()) {
                throw new IOException("failed to write " + file);
            }
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * parse the description from the db. parse the json into "value:key" pairs, delimited by ';'.
     * <p>
     * For example:
     * '{"en|en-GB|en-US": "Rooms", "cs": "Pokoje", "da": "Rum", "de": "Zimmer", "el": "Δωμάτια",
     * <p>
     * return null, if the json is null, empty string or "{}".
     *
     * @param desc, a json string
     * @return
     */
    private static String parseMichelinDBDescription(String desc) {
        // Empty input and "{}" in any case skip parsing. A JSON text with no members, such as "{
        // }", is parsed and ends in the empty-string return below.
        if (!StringUtils.isEmpty(desc) && !NULL_JSON.equalsIgnoreCase(desc)) {
            StringBuffer sb = new StringBuffer();

            // there is "\n" in db, escape it in each value
            JsonParser parser = new JsonParser();
            // Input that is not a JSON object makes the parse or getAsJsonObject throw, which ends
            // the export.
            JsonObject msg = parser.parse(desc).getAsJsonObject();
            Iterator<Map.Entry<String, JsonElement>> it = msg.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, JsonElement> entry = it.next();
                String key = entry.getKey();
                String val = entry.getValue().getAsString();
                val = normalizeValue(val);
                // A key naming several locales joined by '|' gives one pair per locale, since '|'
                // delimits the fields of the output line.
                for (String locale : key.split("\\|")) {
                    // For example, {"a|b": "X", "c": "Z"} builds "X:a;X:b;Z:c;" here, and the
                    // trailing ';' is removed before returning.
                    sb.append(val + ":" + locale).append(";");
                }
            }
            if (sb.length() == 0) {
                return "";
            }
            return sb.deleteCharAt(sb.length() - 1).toString();
        } else {
            return null;
        }
    }

    /**
     * normalize the value into oneline
     *
     * @param src
     * @return
     */
    private static String normalizeValue(String src) {
        if (StringUtils.isEmpty(src)) {
            return "";
        } else {
            // The regex replacement turns each newline character into the two characters backslash
            // and n, so a multi-line value stays on one output line.
            return src.replaceAll("\n", "\\\\n");
        }
    }
}
