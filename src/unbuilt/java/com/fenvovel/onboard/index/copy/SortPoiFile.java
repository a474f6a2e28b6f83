/*
 * Sorts POI CSV rows by a Hilbert key of their latitude and longitude, using an external merge
 * sort. buildFullIndex reads rows into a TreeMap keyed by Hilbert value, and clean flushes that
 * map as a sorted run file named <n>.temp in the working directory, with the key quoted as a new
 * first column. The field next counts these runs and is reset at the start of each build. output
 * then merges all runs through a priority queue into the target file, under the header prefixed
 * with hilbert, and deletes the runs. main runs one sort per index area.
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
import java.util.PriorityQueue;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

public class SortPoiFile {
    private int next = 0;
    
    /**
     * Rows read between flushes; the map holds at most this many rows, and fewer when DOEF rows
     * are skipped, since count includes them.
     */
    private static final int LIMIT = 1000000;

    public void buildFullIndex(File[] files, File output) throws IOException {
        next = 0;
        
        final PrintWriter writer = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(output), "UTF-8")));
        
        final TreeMap<Long, List<String>> map = new TreeMap<Long, List<String>>();
        
        try {
            String headLine = null;
            // Each input's first line is taken as its header and not sorted; the header written at
            // the end is the last file's.
            for (int i = 0; i < files.length; i++) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(files[i]), "UTF-8"));
                try {
                    headLine = reader.readLine();
                    String line = null;
                    int count = 0;
                    while ((line = reader.readLine()) != null) {
                        insertMap(line, map);
                        ++count;
                        if (count % 100000 == 0) { 
                            System.out.println(count + ", " 
                                    + new Date() + "," + files[i].getAbsolutePath() + " to " + output.getAbsolutePath());
                        }
                        if (count % LIMIT == 0) {
                            clean(map);
                        }
                    }
                } finally {
                    reader.close();
                    // Flushing when each file ends keeps runs from spanning files and leaves the
                    // map empty for the next file.
                    clean(map);
                }
            }

            writer.println("hilbert," + headLine);
            output(writer);
        } finally {
            writer.close();
        }
    }
    
    public void buildFullIndex(File fullFile, File output) throws IOException {
         next = 0;
         
         final BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(fullFile), "UTF-8"));
         
         final PrintWriter writer = new PrintWriter(new BufferedWriter(
                 new OutputStreamWriter(new FileOutputStream(output), "UTF-8")));
         
         final TreeMap<Long, List<String>> map = new TreeMap<Long, List<String>>();
         
         try {
             
             String headLine = reader.readLine();
             String line = null;
             int count = 0;
             while ((line = reader.readLine()) != null) {
                 // Lines equal to the header are dropped, so a header repeated inside the file is
                 // not parsed as a POI row.
                 if (line.equals(headLine)) {
                     continue;
                 }
                 insertMap(line, map);
                 ++count;
                 if (count % 100000 == 0) { 
                     System.out.println(count + ", " 
                             + new Date() + "," + fullFile.getAbsolutePath() + " to " + output.getAbsolutePath());
                 }
                 if (count % LIMIT == 0) {
                     clean(map);
                 }
             }
             
             clean(map);
             // The header goes out before the merged rows; each run's writer was already closed by
             // clean, so output can read them all.
             writer.println("hilbert," + headLine);
             output(writer);
         } finally {
             reader.close();
             writer.close();
         }
     }
    
    class Item implements Comparable<Item> {
        long key;
        int id;
        String value;

        @Override
        public int compareTo(Item a) {
            if (key < a.key) {
                return -1;
            } else if (key > a.key) {
                return 1;
            }
            
            // Ties on key are broken by run number, so equal keys come out in the order their runs
            // were written; within a run, clean keeps each key's list in insertion order.
            // Equal-key rows thus keep their input order. The subtraction stays small because ids
            // are run indexes from 0.
            return id - a.id;
        }
    }
    
    private Item parse(int id, String line) {
        if (line == null) {
            return null;
        } else {
            Item item = new Item();
            // the key is quoted: it starts after the leading quote and ends at the next one
            item.key = Long.parseLong(line.substring(1, line.indexOf('\"', 1)));
            
            // For the line "12345",a,b the key is 12345, and the stored value is the whole line,
            // key column included.
            item.value = line;
            item.id = id;
            return item;
        }
    }
    
    private void output(PrintWriter writer) throws IOException {
        ArrayList<File> sortedFiles = new ArrayList<File>();
        int i = 0;
        while (i < next) {
            // Runs are found by name: 0.temp, 1.temp and so on in the working directory, up to
            // the number of runs this build wrote.
            File f = new File(".", Integer.toString(i++) + ".temp");
            if (!f.isFile()) {
                break;
            }
            
            sortedFiles.add(f);
        }
        
        BufferedReader[] readers = new BufferedReader[sortedFiles.size()];
        for (i = 0; i < readers.length; ++i) {
            readers[i] = new BufferedReader(new InputStreamReader(new FileInputStream(sortedFiles.get(i)), "UTF-8"));
        }
        
        // Holds at most one pending row per run, so merge memory is bounded by the number of runs.
        PriorityQueue<Item> queue = new PriorityQueue<Item>();
        
        for (i = 0; i < readers.length; ++i) {
            // clean never writes an empty run, so each first readLine here returns a line and no
            // null enters the queue.
            queue.add(parse(i, readers[i].readLine()));
        }
        
        while (!queue.isEmpty()) {
            Item item = queue.poll();
            writer.println(item.value);
            // After the smallest row is written, the next row is pulled from the same run; a run
            // that is used up is closed and drops out of the merge.
            i = item.id;
            Item ai = parse(i, readers[i].readLine());
            if (ai == null) {
                readers[i].close();
            } else {
                queue.add(ai);
            }
        }
        
        for (File f : sortedFiles) {
            f.delete();
        }
    }
    
    private void clean(Map<Long, List<String>> map) throws IOException {
        // An empty map writes no file, which keeps run numbers contiguous, so output's scan of
        // 0.temp, 1.temp and so on stops only at the real end.
        if (map.isEmpty()) {
            return;
        }
        
        final PrintWriter writer = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(new File(".", Integer.toString(next++) + ".temp")), "UTF-8")));
        
        for (Map.Entry<Long, List<String>> entry : map.entrySet()) {
            Long key = entry.getKey();
            for (String s : entry.getValue()) {
                // Iterating the TreeMap yields keys in ascending order, which makes each run
                // sorted, as the merge requires.
                writer.println("\"" + key + "\"," + s);
            }
        }
        
        map.clear();
        writer.close();
    }
    
    private void insertMap(String poiCsv, Map<Long, List<String>> map) throws IOException {
        // Only the first CSV record of the line is used; columns 3 and 4 are read as latitude and
        // longitude.
        CSVRecord record = CSVFormat.DEFAULT.parse(new StringReader(poiCsv)).getRecords().get(0);
        
        // Skip records flagged DOEF
        if (record.get(2) != null && record.get(2).equalsIgnoreCase("DOEF")) {
            return;
        }
        
        String lat = null;
        if (record.get(3) != null && !record.get(3).equals("")) {
            lat = record.get(3);
        } else {
            // A blank latitude or longitude is taken as 0, so the row is still sorted rather than
            // dropped.
            lat = "0";
        }
        
        String lon = null;
        if (record.get(4) != null && !record.get(4).equals("")) {
            lon = record.get(4);
        } else {
            lon = "0";
        }

        // The Hilbert level is two above the POI geohash maximum, capped at 8: a maximum of 5
        // gives 7, while 6 or more gives 8.
        Long key = HilbertUtil.getHilbertKey(Double.parseDouble(lat), Double.parseDouble(lon),
                Math.min(8, GeohashUtil.getPoiGeohashMaxLevel() + 2));
        
        if (!map.containsKey(key)) {
            ArrayList<String> ls = new ArrayList<String>();
            ls.add(poiCsv);
            map.put(key, ls);
        } else {
            map.get(key).add(poiCsv);
        }
    }
    
    public static void main(String[] args) throws IOException {
        IndexBuilderParam param = IndexBuilderParam.parse(args);
        
        if (StringUtils.isNotBlank(param.getPoiid())) {
            // When a single POI id is requested, only the first country is processed.
            param.setCountries(new String[] {param.getCountries()[0]});
        }
        
        SearchRuntime.initialize(
                Program.parse(param.getProduct().name()),
                param.getRegion(),
                param.getQuarter(),
                param.getTarget().getSearchMode());
        
        IndexAreaUtils iau = IndexAreaUtil.getInstance();
        
        // Without the OTA feature, index areas come from FakeIndexAreaUtil, built from the
        // requested countries, instead of IndexAreaUtil.
        if (!FeatureManager.needOTA()) {
            FakeIndexAreaUtil.updateCountries(param.getCountries());
            iau = FakeIndexAreaUtil.getInstance();
        }

        List<IndexArea> areaList = iau.generateStaticIndexAreas(
                param.getCsvDir(),
                Product.getProduct(SearchRuntime.getProgram()),
                SearchRuntime.getRegion(),
                null);

        for (IndexArea area : areaList) {
            File indexDir = new File(area.getIndexPath());
            // A fresh instance per area starts with next at 0, and each area's runs are merged and
            // deleted before the next area begins, so the shared temp names never mix areas.
            SortPoiFile sort = new SortPoiFile();
            
            sort.buildFullIndex(
                    new File(indexDir, param.getFilename()),
                    new File(indexDir, param.getHilbertFilename()));
        }
        
        System.out.println("Sort csv files finished.");
    }
}
