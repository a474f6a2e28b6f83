/*
 * Builds incremental-update test cases and writes them as JSON lines to truedelta_testcase.json in
 * the working directory. main fills the instance fields from the arguments, picks a production
 * data source name by region, empties the output file, and then runs the POI, knowledge and
 * address generators in that order, depending on the layer. The POI and knowledge runs load an SQL
 * template from the class path, fill its placeholders through convert, and pass it to
 * generateTestCase, which runs it on ds and maps named result columns to JSON. The address run
 * opens its own small connection pool from a properties file and builds its cases through
 * IncrementalCaseGenerator. Every generate call depends on main having set the schema and limit
 * fields first.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import com.byledge.util.database.DBAccess;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.content.flow.JobParams;
import com.fenvovel.search.geocoding.db.verfications.testcase.IncrementalCase;
import com.fenvovel.search.geocoding.db.verfications.testcase.IncrementalCaseGenerator;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbcp.BasicDataSource;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * The test case generator. generate JSON file just like the follow:
 * <pre>
 * {"test_case": [
 * {"space_id":"...","flag":"...","field":"...","id":"...","old_value":"...","new_value":"..."},
 * ...
 * ]}
 * </pre>
 */
public class CaseGenerator {
	private String region = "NA"; // the region name
	private String language = "ENG"; // the case language, the default value is: ENG
	private String poiPreSchema = null; // the previous schema
	private String poiCurSchema = null; // the current schema
	private String addressPreSchema = null; // the previous schema
	private String addressCurSchema = null; // the current schema
    /**
     * Kept as the raw argument text: convert pastes it into the SQL unchanged, and generateAddress
     * parses it with Integer.parseInt.
     */
    private String limit = null; // the total return count.
    /**
     * Set by main from the region's JobParams and used only by generateTestCase; the address run
     * does not use it.
     */
    private String ds = null; // the datasource name.
    // class path resources used to read sql.
    private static final String POI_TEST_CASE_SQL = "sql/generate_poi_truedelta_cases.sql";
    private static final String KNOWLEDGE_TEST_CASE_SQL = "sql/generate_knowledge_truedelta_cases.sql";
    private static final String ADDRESS_TEST_CASE_SQL = "sql/generate_address_truedelta_cases.sql";
    private static final String ADMIN_TEST_CASE_SQL = "sql/generate_admin_truedelta_cases.sql";
    private static final String[] TEST_CASE_SQL = {
        POI_TEST_CASE_SQL,
        KNOWLEDGE_TEST_CASE_SQL,
    };
    /**
     * A relative name, so it resolves against the process's working directory.
     */
    private static final String TEST_CASE_FILE = "truedelta_testcase.json"; // the test case file.
    /**
     * Class path resource that must provide the keys driver, user, password and url.
     */
    private static final String ADDRESS_DB_CONFIG = "address_db.properties"; // the address db config file.
    // the json file output fields
    private static final String JSON_FIELD_TEST_CASE = "test_case";
    private static final String JSON_FIELD_SPACE_ID = "space_id";
    private static final String JSON_FIELD_FLAG = "flag";
    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_FIELD = "field";
    private static final String JSON_FIELD_OLD_VALUE = "old_value";
    private static final String JSON_FIELD_NEW_VALUE = "new_value";

    /**
     * generate poi test case.
     */
    public void generatePoi(){
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    CaseGenerator.class.getClassLoader().getResourceAsStream(POI_TEST_CASE_SQL), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            while(reader.ready()){
                // Each line is wrapped in spaces and ended with CRLF so that tokens on
                // neighbouring lines stay apart once joined; for example, "SELECT a" and "FROM t"
                // become " SELECT a \r\n FROM t \r\n".
                sb.append(" " + reader.readLine() + " \r\n");
            }

            // An empty template prints a warning and adds no line to the output file.
            if(sb.length() != 0){
                generateTestCase(convert(sb.toString()));
            }else{
                System.err.println("WARN, no sql in this file [" + POI_TEST_CASE_SQL + "]");
            }

            reader.close();
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * generate knowledge test case.
     */
    public void generateKnowledge(){
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    CaseGenerator.class.getClassLoader().getResourceAsStream(KNOWLEDGE_TEST_CASE_SQL), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            while(reader.ready()){
                sb.append(" " + reader.readLine() + " \r\n");
            }

            if(sb.length() != 0){
                // convert fills the same placeholders as for POI, so the knowledge template
                // receives the POI schema names.
                generateTestCase(convert(sb.toString()));
            }else{
                System.err.println("WARN, no sql in this file [" + KNOWLEDGE_TEST_CASE_SQL + "]");
            }

            reader.close();
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * generate address test case.
     */
    public void generateAddress(){
        FileWriter writer = null;
        BasicDataSource dataSource = null;
        try{
            // The cases are appended to the output file as one line, after those of the other
            // layers.
            writer = new FileWriter(TEST_CASE_FILE, true);
            dataSource = new BasicDataSource();
            PropertiesConfiguration conf = new PropertiesConfiguration();
            try{
                conf.load(CaseGenerator.class.getClassLoader().getResource(ADDRESS_DB_CONFIG));
                dataSource.setDriverClassName(conf.getString("driver"));
                dataSource.setUsername(conf.getString("user"));
                dataSource.setPassword(conf.getString("password"));
                dataSource.setUrl(conf.getString("url"));
                // The pool is capped at two active connections, and this method takes one.
                dataSource.setInitialSize(1);
                dataSource.setMinIdle(0);
                dataSource.setMaxIdle(2);
                dataSource.setMaxActive(2);
                // If the driver key is missing, getDriverClassName returns null, and the contains
                // call throws a NullPointerException. The outer catch rethrows it as an
                // IllegalStateException.
                if(dataSource.getDriverClassName().contains("postgresql")){
                    dataSource.setDefaultAutoCommit(false);
                    // For PostgreSQL drivers, connections start read-only, without auto-commit and
                    // at read-committed isolation.
                    dataSource.setDefaultReadOnly(true);
                    dataSource.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
            }
            catch(ConfigurationException ce){
                // This is caught by the generic catch below and rethrown, so no JSON is
                // written.
                throw new IllegalStateException(ce);
            }

            // A non-numeric limit throws NumberFormatException here, which is also rethrown.
            // The address cases use the connection built from the properties file, not the ds
            // name.
            IncrementalCaseGenerator generator = new IncrementalCaseGenerator(addressPreSchema, addressCurSchema, dataSource.getConnection(), Integer.parseInt(limit));
            List<IncrementalCase> list = generator.getIncrementalCases();
            JSONArray cases = new JSONArray();
            for(IncrementalCase _case : list){
                Map<String, String> testCase = new HashMap<String, String>();
                // The space id is built from two values instead of read from a column; for
                // example, country "US" and state "CA" give "US_CA".
                testCase.put(JSON_FIELD_SPACE_ID, _case.getCountry() + "_" + _case.getState());
                testCase.put(JSON_FIELD_FLAG, _case.getFlag().getValue());
                testCase.put(JSON_FIELD_FIELD, _case.getField());
                testCase.put(JSON_FIELD_ID, String.valueOf(_case.getId()));
                testCase.put(JSON_FIELD_OLD_VALUE, _case.getOldValue());
                testCase.put(JSON_FIELD_NEW_VALUE, _case.getNewValue());
                cases.add(testCase);
            }
            // The wrapper map holds only the test_case key. The per-case maps are HashMaps, so the
            // key order inside each case is not fixed.
            Map<String, Object> obj = new LinkedHashMap<String, Object>();
            obj.put(JSON_FIELD_TEST_CASE, cases);
            writer.write(JSONValue.toJSONString(obj));
            writer.write("\r\n");
            writer.flush();
        }
        catch(IOException ioe){
            // I/O errors are only printed, and the method returns normally, so main carries on.
            ioe.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        finally{
            // The writer and the pool are closed on every path, and failures while closing are
            // ignored.
            if(writer != null){
                try{
                    writer.close();
                }
                catch(IOException e){
                    // do nothing
                }
            }
            if(dataSource != null){
                try{
                    dataSource.close();
                }
                catch(SQLException ignore){
                    // do nothing
                }
            }
        }
    }

    /**
     * run the sql and write the returned cases to the test case file.
     */
    protected void generateTestCase(String sql){
        // Prints the filled-in SQL to stderr before it runs.
        System.err.println(sql);
        FileWriter writer = null;
        try{
            // Each generate call appends its cases as one line of the shared output file, which
            // main empties first; with layer ALL, the address run writes last.
            writer = new FileWriter(TEST_CASE_FILE, true);
            // The query's result columns must be named exactly as the JSON keys, since each value
            // is read by column label below.
            CachedRowSet ret = DBAccess.select(sql, ds);
            JSONArray cases = new JSONArray();
            // A query that returns no rows still writes the line {"test_case":[]}.
            while(ret.next()){
                Map<String, String> testCase = new HashMap<String, String>();
                testCase.put(JSON_FIELD_SPACE_ID, ret.getString(JSON_FIELD_SPACE_ID));
                testCase.put(JSON_FIELD_FLAG, ret.getString(JSON_FIELD_FLAG));
                testCase.put(JSON_FIELD_FIELD, ret.getString(JSON_FIELD_FIELD));
                testCase.put(JSON_FIELD_ID, ret.getString(JSON_FIELD_ID));
                testCase.put(JSON_FIELD_OLD_VALUE, ret.getString(JSON_FIELD_OLD_VALUE));
                testCase.put(JSON_FIELD_NEW_VALUE, ret.getString(JSON_FIELD_NEW_VALUE));
                cases.add(testCase);
            }
            Map<String, Object> obj = new LinkedHashMap<String, Object>();
            obj.put(JSON_FIELD_TEST_CASE, cases);
            writer.write(JSONValue.toJSONString(obj));
            writer.write("\r\n");
            writer.flush();
        }
        catch(IOException ioe){
            // I/O errors are only printed, while SQL errors are rethrown and stop main before any
            // later layer runs.
            ioe.printStackTrace();
        }
        catch(SQLException sqle){
            sqle.printStackTrace();
            throw new IllegalStateException(sqle);
        }
        finally{
            if(writer != null){
                try{
                    writer.close();
                }
                catch(IOException e){
                    // do nothing
                }
            }
        }
    }

    /**
     * Replace the ${...} placeholders in the sql.
     */
    private String convert(String sql){
        // Each value is used as a regex replacement string, so a "$" or "\" inside it has special
        // meaning, and a null field makes replaceAll throw. For example, region "EU" turns
        // "${region}" into "EU".
        sql = sql.replaceAll("\\$\\{region\\}", region);
        sql = sql.replaceAll("\\$\\{cur_schema\\}", poiCurSchema);
        sql = sql.replaceAll("\\$\\{pre_schema\\}", poiPreSchema);
        sql = sql.replaceAll("\\$\\{limit\\}", limit);
        sql = sql.replaceAll("\\$\\{language\\}", language);
        return sql;
    }

    public static void main(String[] args) throws Exception{
        // With fewer than seven arguments, main prints the usage and returns without touching the
        // output file.
        if(args.length < 7){
            System.err.println("Usage: java com.fenvovel.onboard.search.incrementalupdate.v2.util.CaseGenerator [REGION] [POI_PRE_SCHEMA] [POI_CUR_SCHEMA] [ADDRESS_PRE_SCHEMA] [ADDRESS_CUR_SCHEMA] [CASE_COUNT] [LAYER] [CASE_LANGUAGE]");
            System.err.println("    [REGION]: the region name, the optional list is: NA/EU/CN.");
            System.err.println("    [POI_PRE_SCHEMA]: the previous poi db schema name.");
            System.err.println("    [POI_CUR_SCHEMA]: the current poi db schema name.");
            System.err.println("    [ADDRESS_PRE_SCHEMA]: the previous address db schema name.");
            System.err.println("    [ADDRESS_CUR_SCHEMA]: the current address db schema name.");
            System.err.println("    [CASE_COUNT]: the total return case count.");
            System.err.println("    [LAYER]: the layer info, like POI|ADDRESS|ENTITY_INSIGHTS or ALL.");
            System.err.println("    [CASE_LANGUAGE]: the language you want to use to get the test case. the default is 'ENG'");
            return;
        }

        CaseGenerator generator = new CaseGenerator();
        // The region is upper-cased, so "na" matches "NA" below. The schema names and the limit
        // are lower-cased.
        generator.region = args[0].toUpperCase();
        generator.poiPreSchema = args[1].toLowerCase();
        generator.poiCurSchema = args[2].toLowerCase();
        generator.addressPreSchema = args[3].toLowerCase();
        generator.addressCurSchema = args[4].toLowerCase();
        generator.limit = args[5].toLowerCase();
        String layer = args[6].toUpperCase();
        // The language is taken only when there are exactly eight arguments; with nine or more, it
        // keeps the default "ENG". A given language is lower-cased, while the default stays
        // upper-case.
        if(args.length == 8){
        	generator.language = args[7].toLowerCase();
        }

        // init the datasource.
        JobParams params = null;
        // All three regions use the same product and POI layer keys and differ only in space key.
        // Any other region throws before the output file is emptied.
        if("NA".equals(generator.region)){
            params = new JobParams(GlobalNaming.ProductKey.DENALI, GlobalNaming.LayerKey.POI, GlobalNaming.SpaceKey.NA);
        }
        else if("EU".equals(generator.region)){
            params = new JobParams(GlobalNaming.ProductKey.DENALI, GlobalNaming.LayerKey.POI, GlobalNaming.SpaceKey.EU);
        }
        else if("CN".equals(generator.region)){
            params = new JobParams(GlobalNaming.ProductKey.DENALI, GlobalNaming.LayerKey.POI, GlobalNaming.SpaceKey.CN);
        }
        else{
            throw new Exception("Error, the region [" + generator.region + "] is not supported.");
        }
        generator.ds = params.getProdDataSourceName();
        // Opening without append creates or truncates the file, so the appending generate calls
        // start from an empty file on each run.
        new FileWriter(TEST_CASE_FILE).close();

        // generate poi case, the layer info should be ALL or POI
        if("ALL".equals(layer) || "POI".equals(layer)){
            // Each generate call appends one line, so with ALL the file holds the POI, knowledge
            // and address lines in that order. A layer outside the four listed values runs nothing
            // and leaves the file empty.
            generator.generatePoi();
        }        // generate knowledge case, the layer info should be ALL or ENTITY_INSIGHTS
        if("ALL".equals(layer) || "ENTITY_INSIGHTS".equals(layer)){
            generator.generateKnowledge();
        }
        // generate address case, the layer info should be ALL or ADDRESS
        if("ALL".equals(layer) || "ADDRESS".equals(layer)){
            generator.generateAddress();
        }
    }
}
