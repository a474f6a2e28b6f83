/*
 * Exports POI rows from a PostgreSQL schema into a CSV file using the driver's COPY support.
 * exportDbToFile opens a connection from the current region's properties and sets the search path
 * to the schema. It then reads the first line of a region-specific SQL template from the
 * classpath, fills its placeholders and streams the COPY output into folder/filename. main builds
 * its settings through IndexBuilder.parse, takes the schema from product metadata when none is
 * given, and runs one full export per country into csvDir/<country>.
 */
package com.fenvovel.onboard.index.copy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.commons.utils.LocalConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Copy POI data from Db to a CSV file.
 * 
 *
 */
public class CopyPoiToFile {

    /**
     * Placeholders in the template line: ${schema} takes the schema name, COUNTRY_PLACEHOLDER the
     * country, ${country} a country filter, and STATE_PLACEHOLDER the quoted state in delta
     * exports.
     */
    public static final String DEFAULT_SCHEMA = "${schema}";

    public static final String COUNTRY_PLACEHOLDER = "COUNTRY_PLACEHOLDER";

    public static final String COUNTRY_SQL = "${country}";

    public static final String STATE_PLACEHOLDER = "STATE_PLACEHOLDER";

    /**
     * Classpath resources under search/<region>/ that hold the SQL for full onboard, full cloud
     * and delta exports.
     */
    public static final String ONBOARD_FULLINDEX_SQL = "postgresql_copy.sql";

    public static final String CLOUD_FULLINDEX_SQL = "postgresql_cloud_copy.sql";

    public static final String DELTAINDEX_SQL = "postgresql_delta_copy.sql";

    /**
     * Shortcut that exports with the onboard target.
     */
    public void exportDbToFile(String schema, String folder, String filename, String country, String state, boolean isDeltaExport)
            throws ClassNotFoundException, SQLException, IOException {

        exportDbToFile(IndexBuilder.TargetIndex.onboard, schema, folder, filename, country, state, isDeltaExport);

    }

    /**
     * Each call opens its own connection from search/<region>/index.db.properties and reads its
     * template from the same region folder, with <region> taken from Region.getCurrentRegion, so
     * the current region decides both.
     */
    public void exportDbToFile(IndexBuilder.TargetIndex target, String schema, String folder, String filename, String country, String state, boolean isDeltaExport)
            throws ClassNotFoundException, SQLException, IOException {

        Class.forName("org.postgresql.Driver");

        Connection connection = LocalConnection.getDBConnection("search/" + Region.getCurrentRegion() + "/" + "index.db.properties");

        Statement statement = connection.createStatement();

        try {

            // Single quotes in the schema name are doubled so it stays one SQL string literal: a'b
            // becomes 'a''b'.
            statement.execute("set search_path to '" + StringUtils.replace(schema, "'", "''") + "'");

        } finally {
            statement.close();
        }

        // CopyManager needs the PostgreSQL driver's BaseConnection, so the connection from
        // LocalConnection has to be a PostgreSQL one or the cast throws ClassCastException.
        CopyManager copyManager = new CopyManager((BaseConnection) connection);

        // The file is opened before the template is read, so it is created or emptied even if the
        // template step fails.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(folder + "/" + filename), "UTF-8"));
        try {

        String line = null;
        String sql = null;

        String templateSql = null;
        // Any target other than cloud uses the onboard template, and a delta export overrides both
        // choices.
        if (IndexBuilder.TargetIndex.onboard == target) {
            templateSql = ONBOARD_FULLINDEX_SQL;
        } else if (IndexBuilder.TargetIndex.cloud == target) {
            templateSql = CLOUD_FULLINDEX_SQL;
        } else {
            templateSql = ONBOARD_FULLINDEX_SQL;
        }

        if (isDeltaExport) {
            templateSql = DELTAINDEX_SQL;
        }

        LineIterator it = null;
        try {
            // A template resource that cannot be found gives a null stream, and building the
            // reader on it fails here.
            it = new LineIterator(
                    new InputStreamReader(CopyPoiToFile.class.getClassLoader().getResourceAsStream("search/" + Region.getCurrentRegion() + "/" + templateSql)));
            // Only the first line of the template is used, so the whole statement has to sit on
            // that line; an empty template leaves sql null.
            if (it.hasNext()) {

                line = it.nextLine();
                line = line.replace(DEFAULT_SCHEMA, schema);

                if (!isDeltaExport) {
                    // In a full export a null country removes COUNTRY_PLACEHOLDER but leaves
                    // ${country} as it is. Otherwise the raw code replaces COUNTRY_PLACEHOLDER,
                    // and ${country} becomes country='XX' with any quotes doubled.
                    if (country != null) {
                        sql = line.replace(COUNTRY_PLACEHOLDER, country);
                        sql = sql.replace(COUNTRY_SQL, " country='" + StringUtils.replace(country, "'", "''") + "' ");
                    } else {
                        sql = line.replace(COUNTRY_PLACEHOLDER, "");
                    }
                } else {
                    // Delta exports need a non-null country. A two-letter code is turned into its
                    // three-letter ISO form through Locale, so US becomes USA; codes of any other
                    // length are used as given.
                    if (country.length() == 2) {
                        Locale locale = new Locale("en", country);
                        country = locale.getISO3Country();
                    }
                    sql = line.replace(COUNTRY_PLACEHOLDER, "'" + StringUtils.replace(country, "'", "''") + "'");
                    sql = sql.replace(STATE_PLACEHOLDER, "'" + StringUtils.replace(state, "'", "''") + "'");
                } 

                System.out.println(sql);

            }
        } finally {
            LineIterator.closeQuietly(it);
        }

        // Streams the result of the COPY statement into the CSV file through the writer.
        copyManager.copyOut(sql, writer);

        } finally {
            writer.close();
        }

    }

    /**
     * Looks up the POI product metadata for the parsed product, region and quarter. A non-empty
     * --schema wins over the metadata's current schema, and with neither the run fails.
     */
    public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException, SearchFlowException {

        IndexBuilder builder = IndexBuilder.parse(args);

        final ProductMeta poiProduceMeta = IndexPublishHelper.getProductMeta(builder.getProduct(), builder.getRegion().toString(), "POI", builder.getQuarter());

        // Missing metadata is only an error when no schema was given on the command line.
        if (poiProduceMeta == null) {

            if (builder.getSchema() == null) {
                throw new SearchFlowException("Product meta is null...Index cannot be build!", "PRODUCT_INFO_ERROR");
            }

        }

        String schema = builder.getSchema();

        if (schema == null || StringUtils.isEmpty(schema)) {
            schema = poiProduceMeta.getCurSchema();
        }

        CopyPoiToFile copyPoiToFile = new CopyPoiToFile();

        for (int i = 0; i < builder.getCountries().length; i++) {
            String country = builder.getCountries()[i];
            String curCsvDir = builder.getCsvDir() + "/" + country;

            File dir = new File(curCsvDir);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Full export, not delta, with no state filter, writing csvDir/<country>/<filename>
            // for each country in the settings.
            copyPoiToFile.exportDbToFile(builder.getTarget(), schema, curCsvDir, builder.getFilename(), country, null, false);

        }

    }

}
