/*
 * Reorders POI CSV rows by a Hilbert key computed from each row's latitude and longitude, so rows
 * close on the map end up close in the file. Both buildFullIndex overloads read every data line
 * into one TreeMap keyed by that key. They then write a header with a leading hilbert column,
 * followed by each row prefixed with its quoted key, in ascending key order. insertMap does the
 * per-line parsing and grouping, and main runs the single-file sort once per static index area.
 */
package com.fenvovel.onboard.index.copy;

import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.FakeIndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtils;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.HilbertUtil;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.types.Program;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class SortPoiFile {

    /**
     * Merges several exports into one sorted file. The first line of each input is taken as its
     * header, and only the last one read is written out. All rows stay in memory until writing
     * starts, and the output file is created and emptied before any input is read; with no input
     * files it holds only the line hilbert,null.
     */
    public void buildFullIndex(File[] csvFiles, File fileHilbert) throws IOException {

        PrintWriter printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileHilbert), "UTF-8")));

        Map<Long, List<String>> hilbertMap = new TreeMap<Long, List<String>>();

        try {

            BufferedReader reader = null;

            String header = null;

            for (int index = 0; index < csvFiles.length; index++) {

                reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFiles[index]), "UTF-8"));

                try {

                    header = reader.readLine();

                    String line = null;

                    int count = 0;

                    while ((line = reader.readLine()) != null) {

                        // Rows with equal keys keep input order, file by file and then line by
                        // line, because each key's list is only appended to.
                        insertMap(line, hilbertMap);
                        count++;

                        // A progress line is printed every 100,000 data rows, counted per file.
                        if (count % 100000 == 0) {

                            System.out.println(count + ", " + new Date() + "," + csvFiles[index].getAbsolutePath() + " to " + fileHilbert.getAbsolutePath());

                        }

                    }

                } finally {

                    reader.close();
                    reader = null;

                }

            }

            printWriter.println("hilbert," + header);

            for (Map.Entry<Long, List<String>> entry : hilbertMap.entrySet()) {
                Long key = entry.getKey();
                List<String> value = entry.getValue();

                for (String data : value) {
                    // Each row gets its key as a quoted first field: key 12345 and row a,b give
                    // "12345",a,b, with the row text written exactly as read.
                    printWriter.println("\"" + key + "\"," + data);
                }
            }

        } finally {
            printWriter.close();
        }

    }

    /**
     * Single-file form of the sort. The reader is opened first, so if the output cannot be created
     * the reader is closed before the exception is passed on.
     */
    public void buildFullIndex(File csvFile, File fileHilbert) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), "UTF-8"));

        PrintWriter printWriter;
        try {
            printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileHilbert), "UTF-8")));
        } catch (IOException e) {
            reader.close();
            throw e;
        }

        Map<Long, List<String>> hilbertMap = new TreeMap<Long, List<String>>();

        try {

            String header = reader.readLine();

            String line = null;

            int count = 0;

            while ((line = reader.readLine()) != null) {

                insertMap(line, hilbertMap);
                count++;

                if (count % 100000 == 0) {

                    System.out.println(count + ", " + new Date() + "," + csvFile.getAbsolutePath() + " to " + fileHilbert.getAbsolutePath());

                }

            }

            printWriter.println("hilbert," + header);

            for (Map.Entry<Long, List<String>> entry : hilbertMap.entrySet()) {
                Long key = entry.getKey();
                List<String> value = entry.getValue();

                for (String data : value) {
                    printWriter.println("\"" + key + "\"," + data);
                }
            }

        } finally {

            reader.close();

            printWriter.close();

        }

    }

    /**
     * Adds one data line to the map under its Hilbert key. Fields are read by position: 2 is the
     * record type, 3 the latitude and 4 the longitude.
     */
    private void insertMap(final String raw, Map<Long, List<String>> hilbertMap) throws IOException {

        StringReader reader = new StringReader(raw);

        CSVFormat csvFileFormat = CSVFormat.DEFAULT;

        CSVParser csvFileParser = csvFileFormat.parse(reader);

        // Get the CSV file records
        List<CSVRecord> csvRecords = csvFileParser.getRecords();

        // A blank line parses to no records and is skipped.
        if (csvRecords.isEmpty()) {
            return;
        }

        // Only the first record is used; a row with fewer than five fields makes row.get throw.
        final CSVRecord row = csvRecords.get(0);

        // skip records of type DOEF
        if (row.get(2) != null && row.get(2).equalsIgnoreCase("DOEF")) {
            return;
        }

        String poiLatitude = null;
        String poiLongitude = null;

        // An empty latitude or longitude becomes 0, so such rows sort as if placed at 0,0. A value
        // that is not a number makes parseDouble throw NumberFormatException, which stops the
        // whole sort.
        if (row.get(3) != null && !row.get(3).equals("")) {
            poiLatitude = row.get(3);
        } else {
            poiLatitude = "0";
        }

        if (row.get(4) != null && !row.get(4).equals("")) {
            poiLongitude = row.get(4);
        } else {
            poiLongitude = "0";
        }

        // Key precision is two levels beyond the deepest POI geohash level.
        int geohashLength = GeohashUtil.getPoiGeohashMaxLevel() + 2;

        Long hilbert = HilbertUtil.getHilbertKey(Double.parseDouble(poiLatitude), Double.parseDouble(poiLongitude), geohashLength);

        if (!hilbertMap.containsKey(hilbert)) {

            List<String> list = new ArrayList<String>();

            list.add(raw);

            hilbertMap.put(hilbert, list);

        } else {
            hilbertMap.get(hilbert).add(raw);
        }

    }

    /**
     * Sorts the export of each static index area (the folder CopyPoiToFile writes under csvDir)
     * into the Hilbert file that PoiIndexBuilder reads from the same folder.
     */
    public static void main(String[] args) throws IOException {

        IndexBuilderParam param = IndexBuilderParam.parse(args);

        // The search runtime is set up from the arguments first; the loop below reads the program
        // back from it through SearchRuntime.getProgram.
        SearchRuntime.initialize(Program.parse(param.getProduct().name()), param.getRegion(), param.getQuarter(),
                param.getTarget().getSearchMode());

        IndexAreaUtils areaUtil = IndexAreaUtil.getInstance();

        // When FeatureManager.needOTA() is false, the areas come from FakeIndexAreaUtil instead,
        // after it is handed the countries parsed from the arguments.
        if (!FeatureManager.needOTA()) {
            FakeIndexAreaUtil.updateCountries(param.getCountries());
            areaUtil = FakeIndexAreaUtil.getInstance();
        }

        for (IndexArea area : areaUtil.generateStaticIndexAreas(param.getCsvDir(),
                Product.getProduct(SearchRuntime.getProgram()), param.getRegion(), null)) {
            File dir = new File(area.getIndexPath());
            new SortPoiFile().buildFullIndex(new File(dir, param.getFilename()), new File(dir, param.getHilbertFilename()));
        }

    }

}
