/*
 * Turns tab-separated source lines for one entity tag into four dictionary outputs: global names
 * grouped by a two-part key, top names, salvage names and per-geohash-prefix local files.
 * process() first collects readable files from the merged directory for the tag, then runs four
 * independent passes, each re-reading every source file from the start. Each pass has its own
 * parse method, which fills a reusable entity holder, and its own data class, which merges
 * duplicates. Each pass accumulates a map and hands it to an output method. Global, top and
 * salvage results are written once after all files; local results are written after each file.
 */
package com.fenvovel.onboard.index.knowledge.geodic.dataprocess;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.EntityName;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.MemoryUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.Timer;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 *
 * A processor to process names and split names which belong to given TAG .
 * Names are written into 4 kinds of files
 * 1. global file (grouped by country, state) which recorded the name's occurrence frequency and geohash(s).
 * 2. salvage file with salvage data which recorded the name's geohash(s)
 * 3. local files which are split by the first 3 characters of the name's geohash.
 * 4. top file: top names grouped by country, state.
 */
class EntityNameProcessor
{
    /**
     * Tags for which the salvage pass runs; processSalvageName returns at once for any other
     * processor tag.
     */
    private static final List<Tag> salvageEntityTypes = new ArrayList<Tag>();
    
    static
    {
        salvageEntityTypes.add(Tag.CITY);
        salvageEntityTypes.add(Tag.LOCALITY);
        salvageEntityTypes.add(Tag.COUNTY);
    }

    /**
     * Kept only so getBuilderArguments can return it; the index directory it carries is used once,
     * in the constructor, to build dicDirHelper.
     */
    private BuilderArguments builderArguments;
    
    /**
     * Resolves every input and output location (merged, global, top, salvage, local and log paths)
     * under the index directory.
     */
    private DicDirectoryHelper dicDirHelper;
    
    /**
     * Filled by getSourceFiles, which process() calls first; every pass iterates this list, so it
     * must be populated before any pass runs.
     */
    private List<File> sourceFiles;
    
    /**
     * Selects the merged input subdirectory, the output file names, which classes isTopEntity
     * accepts and whether the salvage pass runs.
     */
    private Tag processorTag = Tag.UNKNOWN;
    
    public EntityNameProcessor(BuilderArguments builderArguments, Tag processorTag)
    {
        this.builderArguments = builderArguments;
        dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
        sourceFiles = new ArrayList<File>();
        this.processorTag = processorTag;
    }

    /**
     * Reusable holder for one parsed global line; parseGlobalData resets it first, so a rejected
     * line leaves it invalid.
     */
    private class GlobalEntity
    {
        String key;
        String name;
        GlobalData data;

        GlobalEntity()
        {
        }

        void clear()
        {
            key = null;
            name = null;
            data = null;
        }

        /**
         * Valid only when parseGlobalData got past its six-column check; on a bad line all three
         * fields stay null after clear().
         */
        boolean isValid()
        {
            return key != null && data != null && name != null;
        }
    }

    /**
     * Merged value for one name within one group: frequencies are summed and geohashes are kept
     * without duplicates in first-seen order.
     */
    private class GlobalData
    {
        List<String> ghList = new ArrayList<String>();

        int freq = 0;

        GlobalData()
        {
        }

        /**
         * Example: an entry with freq 3 and [u4pr] merged with one with freq 2 and [u4pr, u4ps]
         * ends with freq 5 and [u4pr, u4ps].
         */
        void mergeData(GlobalData data)
        {
            this.freq += data.freq;
            mergeGeohash(data.ghList);
        }

        /**
         * Deduplicates with List.contains, a linear scan, so cost grows with the square of the
         * number of distinct geohashes for a name.
         */
        void mergeGeohash(List<String> list)
        {
            for (String gh : list)
            {
                if (!this.ghList.contains(gh))
                {
                    this.ghList.add(gh);
                }
            }
        }
    }
    
    /**
     * Input columns are geohash, name, class, state, country, frequency; only the name, the
     * grouping key, the frequency and one geohash are kept, and the class column is ignored here.
     */
    private void parseGlobalData(String line, GlobalEntity entity)
    {
        entity.clear();
        String[] tmp = StringUtils.split(line, '\t');
        /*
         * geohash, name,
         * class
         * state
         * country
         * frequency
         */
        if (tmp.length != 6)
        {
            // A line with any other column count is skipped silently. StringUtils.split merges
            // adjacent tabs, so an empty column also reduces the count and causes a skip.
            return;
        }
        // key: country state
        StringBuilder sb = new StringBuilder();
        // The key joins column 4 and column 3 with one space; outputGlobalNames splits it back on
        // that space, so a value that itself contains a space makes the group unreadable there.
        sb.append(tmp[4]).append(' ');
        sb.append(tmp[3]);
        entity.key = sb.toString();
        entity.name = tmp[1];
        
        GlobalData data = new GlobalData();
        // A non-numeric frequency throws NumberFormatException, which propagates out of the pass
        // rather than skipping the line.
        data.freq = Integer.valueOf(tmp[5]);
        // geohash
        data.ghList.add(tmp[0]);
        entity.data = data;
    }

    
    /**
     * Produces name, key part one, key part two, summed frequency and the space-separated geohash
     * list, all separated by tabs. The county parameter receives column 4 of the source line.
     */
    private String buildOutputString4GlobalEntity(String updatedName, String county, String state, GlobalData data)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(updatedName).append('\t');
        sb.append(county).append('\t');
        sb.append(state).append('\t');
        sb.append(data.freq).append('\t');
        for (int i = 0; i < data.ghList.size(); ++i)
        {
            if (i != 0)
            {
                sb.append(' ');
            }
            sb.append(data.ghList.get(i));
        }
        return sb.toString();
    }
    
    /**
     * First pass: merges every valid line of all source files into one map per key, then writes a
     * single global name file. Memory holds every distinct name of the tag at once.
     */
    private void processGlobalName()
    {
        SimpleLogger.log(getClass(), "Processing global names for " + getTagString());
        Timer t = new Timer("global " + getTagString() + " generation");
        t.start();
        Map<String, Map<String, GlobalData>> globalNames = new HashMap<String, Map<String, GlobalData>>();
        // A single holder is reused for every line. clear() only drops references, and each parse
        // allocates a fresh GlobalData, so data already stored in the maps is never changed by
        // later lines.
        GlobalEntity entity = new GlobalEntity();
        int total = 0;
        for (File file : sourceFiles)
        {

            LineReader reader = new LineReader(file);
            int currentCount = 0;
            try
            {
            while (reader.hasNext())
            {
                String line = reader.next();
                if (StringUtils.isEmpty(line))
                {
                    continue;
                }

                parseGlobalData(line, entity);
                if (entity.isValid())
                {
                    // Inner maps are TreeMaps, so names within a group stay sorted by their
                    // natural string order.
                    Map<String, GlobalData> globalFreq = globalNames.get(entity.key);
                    if (globalFreq == null)
                    {
                        globalFreq = new TreeMap<String, GlobalData>();
                        globalNames.put(entity.key, globalFreq);
                    }
                    // freq += name's occurrence frequency.
                    GlobalData old = globalFreq.get(entity.name);
                    // The first occurrence stores the parsed object itself, and later occurrences
                    // are merged into it.
                    if (null == old)
                    {
                        globalFreq.put(entity.name, entity.data);
                    }
                    else
                    {
                        old.mergeData(entity.data);
                    }
                    ++currentCount;
                }
            }
            // currentCount counts valid lines, not distinct names, so duplicates merged into one
            // entry are each counted.
            LogUtils.instance().log("GLOBAL DATA PROCESSING: ", currentCount + " names loaded from ", file.getName());
            total += currentCount;
            }
            finally
            {
                // The reader is closed even when a parse throws; the top, salvage and local passes
                // close their readers without a finally block.
                reader.close();
            }
            MemoryUtils.logMemoryUsage();
            t.elapsed();
        }
        LogUtils.instance().log("GLOBAL DATA PROCESSING: ", total + " names loaded for ", this.processorTag.toString());
        // Output happens only after all files are merged, so one name from several files becomes a
        // single output line.
        outputGlobalNames(globalNames);
        MemoryUtils.logMemoryUsage();
        t.elapsed();
        SimpleLogger.log(getClass(), "Processing global names for " + getTagString() + " is finished");
    }

    /**
     * Writes every group to a file named name inside the global tag directory, which
     * getGlobalDestDir creates if needed; unlike the other outputs it writes even when the map is
     * empty.
     */
    private void outputGlobalNames(Map<String, Map<String, GlobalData>> data)
    {
        StringBuilder result = new StringBuilder();
        String fpath = DicDirectoryHelper.join(getGlobalDestDir().getAbsolutePath(), "name");
        LineWriter writer = new LineWriter(fpath);
        int total = 0;
        // The outer map is a HashMap, so groups come out in no fixed order, while names inside
        // each group are written sorted.
        for (String keyStr : data.keySet())
        {
            String[] tmp = StringUtils.split(keyStr, ' ');
            // Keys that do not split into exactly two parts, for example when country or state
            // contains a space, are dropped from the output entirely.
            if (tmp.length != 2)
            {
                continue;
            }
            String county = tmp[0];
            String state = tmp[1];

            Map<String, GlobalData> nameMap = data.get(keyStr);
            List<String> list = new ArrayList<String>();
            list.addAll(nameMap.keySet());
            Collections.sort(list);
            for (String key : list)
            {
                result.setLength(0);
                GlobalData gd = nameMap.get(key);
                result.append(buildOutputString4GlobalEntity(key, county, state, gd));
                writer.write(result.toString());
            }
            LogUtils.instance().log(list.size(), " names output for ", county, " in ", state);
            total += list.size();
        }
        LogUtils.instance().log(total, " names output for ", this.processorTag.toString());

        writer.close();
    }

    /**
     * Same reuse pattern as GlobalEntity, for the top pass, which keeps geohashes but no
     * frequency.
     */
    private class TopEntity
    {
        String key;
        String name;
        TopData data;

        TopEntity()
        {
        }

        void clear()
        {
            key = null;
            name = null;
            data = null;
        }

        boolean isValid()
        {
            return key != null && name != null && data != null;
        }
    }

    /**
     * Top entries carry only geohashes; merging two entries unions their geohash lists in
     * first-seen order.
     */
    private class TopData
    {
        List<String> ghList = new ArrayList<String>();

        TopData()
        {
        }

        void mergeData(TopData data)
        {
            mergeGeohash(data.ghList);
        }

        void mergeGeohash(List<String> list)
        {
            for (String gh : list)
            {
                if (!this.ghList.contains(gh))
                {
                    this.ghList.add(gh);
                }
            }
        }
    }

    
    /**
     * Maps the processor tag to the source classes that count as top names: BRAND accepts LANDMARK
     * or AIRPORT, and CITY, COUNTY and LOCALITY accept their TOP_ variants. STREET and every other
     * tag accept nothing, so their top map stays empty.
     */
    private boolean isTopEntity(Tag t)
    {
        if(null == t)
        {
            return false;
        }
        if(this.processorTag.equals(Tag.BRAND))
        {
            return t.equals(Tag.LANDMARK) || t.equals(Tag.AIRPORT);
        }
        else if(this.processorTag.equals(Tag.CITY))
        {
            return t.equals(Tag.TOP_CITY);
        }
        else if(this.processorTag.equals(Tag.COUNTY))
        {
            return t.equals(Tag.TOP_COUNTY);
        }
        else if(this.processorTag.equals(Tag.LOCALITY))
        {
            return t.equals(Tag.TOP_LOCALITY);
        }
        else if(this.processorTag.equals(Tag.STREET))
        {
            return false;
        }
        else
        {
            return false;
        }
    }
   
    /**
     * Like parseGlobalData, but it keeps only lines whose class column passes isTopEntity, and it
     * ignores the frequency column.
     */
    private void parseTopData(String line, TopEntity entity)
    {
        entity.clear();
        String[] tmp = StringUtils.split(line, '\t');
        /*
         * geohash, name,
         * class
         * state
         * country
         * frequency
         */
        if (tmp.length != 6)
        {
            return;
        }
        if(!isTopEntity(Tag.fromString(tmp[2])))
        {
            return;
        }
        // key: country state
        StringBuilder sb = new StringBuilder();
        sb.append(tmp[4]).append(' ');
        // This key ends with a trailing space. StringUtils.split in outputTopNames drops empty
        // tokens, so it still yields exactly two parts.
        sb.append(tmp[3]).append(' ');
        entity.key = sb.toString();
        entity.name = tmp[1];
        
        entity.data = new TopData();

        // geohash
        entity.data.ghList.add(tmp[0]);
    }

    /**
     * Same layout as the global line without the frequency column: name, key part one, key part
     * two, then geohashes.
     */
    private String buildOutputString4TopEntity(String updatedName, String county, String state, TopData data)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(updatedName).append('\t');
        sb.append(county).append('\t');
        sb.append(state).append('\t');
        for (int i = 0; i < data.ghList.size(); ++i)
        {
            if (i != 0)
            {
                sb.append(' ');
            }
            sb.append(data.ghList.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns without creating the top file when no line matched. Unlike the global output, both
     * group keys and names are written in sorted order.
     */
    private void outputTopNames(Map<String, Map<String, TopData>> data)
    {
        if (data.isEmpty())
            return;
        StringBuilder result = new StringBuilder();
        File file = getTopDestFile();
        LineWriter writer = new LineWriter(file);
        List<String> dkeyList = new ArrayList<String>();
        dkeyList.addAll(data.keySet());
        Collections.sort(dkeyList);
        for (String keyStr : dkeyList)
        {
            String[] tmp = StringUtils.split(keyStr, ' ');
            // Groups whose key does not split into exactly two parts are skipped, as in the global
            // output.
            if (tmp.length != 2)
            {
                continue;
            }
            String residence = tmp[0];
            String state = tmp[1];
            Map<String, TopData> nameMap = data.get(keyStr);
            List<String> list = new ArrayList<String>();
            list.addAll(nameMap.keySet());
            Collections.sort(list);
            for (String key : list)
            {
                result.setLength(0);
                TopData gd = nameMap.get(key);
                // final order: name country state geohashes
                result.append(buildOutputString4TopEntity(key, residence, state, gd));
                writer.write(result.toString());
            }
        }

        writer.close();

    }

    /**
     * Second pass: re-reads every source file and collects only lines of the top classes for this
     * tag into one map, written once at the end.
     */
    private void processTopName()
    {
        SimpleLogger.log(getClass(), "Processing top names for " + getTagString());
        Timer t = new Timer("top " + getTagString() + " generation");
        MemoryUtils.logMemoryUsage();
        t.start();
        Map<String, Map<String, TopData>> topNames = new HashMap<String, Map<String, TopData>>();
        TopEntity entity = new TopEntity();
        for (File file : sourceFiles)
        {
            // The reader here has no try/finally, so a NumberFormatException is not possible in
            // this pass, but any read failure leaves the reader unclosed.
            LineReader reader = new LineReader(file);
            while (reader.hasNext())
            {
                String line = reader.next();
                if (StringUtils.isEmpty(line))
                {
                    continue;
                }

                parseTopData(line, entity);
                if (entity.isValid())
                {
                    Map<String, TopData> freqMap = topNames.get(entity.key);
                    if (freqMap == null)
                    {
                        freqMap = new TreeMap<String, TopData>();
                        topNames.put(entity.key, freqMap);
                    }
                    TopData old = freqMap.get(entity.name);
                    if (null == old)
                    {
                        freqMap.put(entity.name, entity.data);
                    }
                    else
                    {
                        old.mergeData(entity.data);
                    }
                }
            }

            reader.close();
            MemoryUtils.logMemoryUsage();
            t.elapsed();
        }
        outputTopNames(topNames);
        MemoryUtils.logMemoryUsage();
        t.elapsed();
        SimpleLogger.log(getClass(), "Processing top names for " + getTagString() + " is finished");
    }

    /**
     * Holder for the salvage pass; the key alone identifies an entry, since name, country and
     * state are folded into it.
     */
    private class SalvageEntity
    {
        String key;
        SalvageData data;

        SalvageEntity()
        {
        }

        void clear()
        {
            key = null;
            data = null;
        }

        boolean isValid()
        {
            return key != null && data != null;
        }
    }

    /**
     * Only geohashes are kept for salvage entries; merging unions the lists in first-seen order.
     */
    private class SalvageData
    {
        List<String> ghList = new ArrayList<String>();

        SalvageData()
        {
        }

        void mergeData(SalvageData data)
        {
            for (String gh : data.ghList)
            {
                if (!this.ghList.contains(gh))
                {
                    this.ghList.add(gh);
                }
            }
        }
    }

    /**
     * Accepts only lines whose class column is SALVAGE_CITY or SALVAGE_LOCALITY, whatever the
     * processor tag, provided the salvage pass is running.
     */
    private void parseSalvageData(String line, SalvageEntity entity)
    {
        entity.clear();
        String[] tmp = StringUtils.split(line, '\t');
        /*
         * geohash, name,
         * class
         * state
         * country
         * frequency
         */
        if (tmp.length != 6)
        {
            return;
        }

        Tag cls = Tag.fromString(tmp[2]);

        if (!cls.equals(Tag.SALVAGE_CITY) && !cls.equals(Tag.SALVAGE_LOCALITY))
        {
            return;
        }
        // The key is name, column 4 and column 3 joined by tabs. The output line is this key plus
        // a tab and the geohashes, so the key doubles as the first three output columns.
        StringBuilder sb = new StringBuilder();
        sb.append(tmp[1]).append('\t'); //name
        sb.append(tmp[4]).append('\t');
        sb.append(tmp[3]);
        entity.key = sb.toString();
        entity.data = new SalvageData();


        // geohash
        entity.data.ghList.add(tmp[0]);
    }

    /**
     * Writes nothing and creates no file when no salvage line matched; the output file is named
     * after the tag inside the salvage directory.
     */
    private void outputSalvageNames(Map<String, SalvageData> data)
    {
        if (data.isEmpty())
            return;
        File file = getSalvageDestFile();
        LineWriter writer = new LineWriter(file);
        SalvageData sd;
        // The map passed in is a TreeMap, so lines come out sorted by name first, then by the
        // other two key parts.
        for (String key : data.keySet())
        {
            sd = data.get(key);
            StringBuilder result = new StringBuilder();
            result.append(key).append('\t');

            for (int i = 0; i < sd.ghList.size(); ++i)
            {
                if (i != 0)
                {
                    result.append(' ');
                }
                result.append(sd.ghList.get(i));
            }
            writer.write(result.toString());
        }
        writer.close();

    }

    /**
     * Third pass: runs only for CITY, LOCALITY or COUNTY processors, and merges salvage lines from
     * all files into one sorted map.
     */
    private void processSalvageName()
    {
        if(!salvageEntityTypes.contains(this.processorTag))
        {
            return;
        }
        SimpleLogger.log(getClass(), "Processing salvage names for " + getTagString());
        Timer t = new Timer("salvage " + getTagString() + " generation");
        MemoryUtils.logMemoryUsage();
        t.start();
        Map<String, SalvageData> salvageNames = new TreeMap<String, SalvageData>();
        SalvageEntity entity = new SalvageEntity();
        for (File file : sourceFiles)
        {
            LineReader reader = new LineReader(file);
            while (reader.hasNext())
            {
                String line = reader.next();
                if (StringUtils.isEmpty(line))
                {
                    continue;
                }

                parseSalvageData(line, entity);
                if (entity.isValid())
                {
                    SalvageData oldData = salvageNames.get(entity.key);
                    if (oldData == null)
                    {
                        salvageNames.put(entity.key, entity.data);
                    }
                    else
                    {
                        oldData.mergeData(entity.data);
                    }
                }
            }

            reader.close();
            MemoryUtils.logMemoryUsage();
            t.elapsed();
        }
        outputSalvageNames(salvageNames);
        MemoryUtils.logMemoryUsage();
        t.elapsed();
        SimpleLogger.log(getClass(), "Processing salvage names for " + getTagString() + " is finished");
    }


    /**
     * Holder for the local pass. fileKey picks the output file, and key is the full output prefix
     * that identifies a distinct entry.
     */
    private class LocalEntity
    {
        String fileKey;
        String key;
        LocalData data;

        LocalEntity()
        {
        }

        void clear()
        {
            fileKey = null;
            key = null;
            data = null;
        }

        boolean isValid()
        {
            return fileKey != null && key != null && data != null;
        }
    }

    /**
     * Only frequency is kept for local entries; duplicates of the same geohash, name, state and
     * country are summed.
     */
    private class LocalData
    {
        int freq;

        LocalData() {
        }

        void mergeData(LocalData data)
        {
            this.freq += data.freq;
        }
    }

    /**
     * Produces one local entry per line whose geohash has exactly four characters, grouped by its
     * first three characters.
     */
    private void parseLocalData(String line, LocalEntity entity)
    {
        entity.clear();

        String[] tmp = StringUtils.split(line, '\t');
        /*
         * geohash, name,
         * class
         * state
         * country
         * frequency
         */
        if (tmp.length != 6)
        {
            return;
        }

        // geohash.
        String gh = tmp[0];
        // Lines whose geohash is not exactly four characters are skipped, so every local file
        // holds geohashes sharing one three-character prefix.
        if (gh.length() != 4)
        {
            return;
        }

        // Example: geohash u4pr goes to the file u4p with key u4pr, name, state and country joined
        // by tabs.
        entity.fileKey = gh.substring(0, 3);
        // geohash name state country
        StringBuilder sb = new StringBuilder();
        sb.append(gh).append('\t');
        sb.append(tmp[1]).append('\t');
        sb.append(tmp[3]).append('\t');
        sb.append(tmp[4]);
        entity.key = sb.toString();
        LocalData data = new LocalData();
        // As in the global pass, a non-numeric frequency throws NumberFormatException out of the
        // pass.
        data.freq = Integer.valueOf(tmp[5]);
        entity.data = data;
    }

    /**
     * Creates one file per three-character prefix in the local directory for the tag. Each line is
     * the stored key, a tab and the summed frequency, sorted by key because the inner maps are
     * TreeMaps.
     */
    private void outputLocalNames(Map<String, Map<String, LocalData>> data)
    {
        if (data.isEmpty())
            return;
        String dpath = getLocalDirPath();
        for (String key : data.keySet())
        {
            String fpath = DicDirectoryHelper.join(dpath, key);
            LineWriter writer = new LineWriter(fpath);

            Map<String, LocalData> updateLocalNameMap = data.get(key);
            for (String nameKey : updateLocalNameMap.keySet())
            {
                LocalData localData = updateLocalNameMap.get(nameKey);
                // The key already holds geohash, name, state and country, so each line has five
                // tab-separated columns.
                writer.write(nameKey + "\t" + localData.freq);
            }
            LogUtils.instance().log("LOCAL DATA PROCESSING ", updateLocalNameMap.size(), " names output for ", fpath);
            writer.close();
        }

    }

    /**
     * Fourth pass: unlike the others, it builds and writes a separate map for each source file, so
     * memory is bounded by one file's names.
     */
    private void processLocalNames()
    {
        SimpleLogger.log(getClass(), "Processing local names for " + getTagString());
        Timer t = new Timer("local " + getTagString() + " generation");
        MemoryUtils.logMemoryUsage();
        t.start();
        int total = 0;
        for (File file : sourceFiles)
        {
            SimpleLogger.log(getClass(), "Processing file " + file.getAbsolutePath());
            LineReader reader = new LineReader(file);
            // Created per file, so entries are merged only within one source file; the same prefix
            // seen in two files produces two writes of the same file path.
            Map<String, Map<String, LocalData>> localNames = new HashMap<String, Map<String, LocalData>>();
            LocalEntity entity = new LocalEntity();
            int currentCount = 0;
            while (reader.hasNext())
            {
                String line = reader.next();
                if (StringUtils.isEmpty(line))
                {
                    continue;
                }

                parseLocalData(line, entity);
                if (entity.isValid())
                {
                    Map<String, LocalData> localData = localNames.get(entity.fileKey);
                    if (null == localData)
                    {
                        localData = new TreeMap<String, LocalData>();
                        localNames.put(entity.fileKey, localData); 
                    }
                    LocalData old = localData.get(entity.key);
                    if (old == null)
                    {
                        localData.put(entity.key, entity.data);
                    }
                    else
                    {
                        old.mergeData(entity.data);
                    }
                    ++currentCount;

                }
            }

            LogUtils.instance().log("LOCAL DATA PROCESSING ", currentCount, " names processed for ", file);
            total += currentCount;
            // Output is written before the next file is read; localNames.clear() afterwards only
            // empties a map that goes out of scope anyway.
            outputLocalNames(localNames);
            reader.close();
            localNames.clear();
            MemoryUtils.logMemoryUsage();
            t.elapsed();
        }
        LogUtils.instance().log("LOCAL DATA PROCESSING ", total, " names processed for ", getTagString());
        MemoryUtils.logMemoryUsage();
        t.elapsed();
        SimpleLogger.log(getClass(), "Processing local names for " + getTagString() + " is finished");
    }
    
    /**
     * Entry point. getSourceFiles must run first, since each pass iterates sourceFiles; the passes
     * do not share state and could each fail independently, though an exception in one stops the
     * rest.
     */
    public void process()
    {
        // Throws IllegalArgumentException when the merged directory for the tag is missing, before
        // any output is written.
        getSourceFiles();
        processGlobalName();
        processTopName();
        processSalvageName();
        processLocalNames();
        releaseResource();
    }
    /**
     * Only requests a garbage collection; all maps are local to the passes and are already
     * unreachable here.
     */
    private void releaseResource()
    {
        System.gc();
    }
      
    /**
     * Groups an entity into the list for its geohash, creating the list on first use. Entities
     * with an empty geohash are left out.
     */
    protected void processLocal(EntityName entity, Map<String, List<EntityName>> localData)
    {
        String ghString = entity.getGeoHash();
        if(ghString.isEmpty())
        {
            return;
        }
        List<EntityName> entities = localData.get(ghString);
        if(entities == null)
        {
            entities = new ArrayList<EntityName>();
            localData.put(ghString, entities);
        }
        entities.add(entity);
    }
    
    /**
     * Lower-cased encoded tag, used as the merged input subdirectory, the global output directory,
     * the salvage file name and in log text.
     */
    private String getTagString()
    {
        return this.processorTag.encode().toLowerCase();
    }

    /**
     * Creates the global output directory for the tag on demand, so outputGlobalNames can open its
     * file directly.
     */
    private File getGlobalDestDir()
    {
        String dpath = DicDirectoryHelper.join(dicDirHelper.getGlobalDataPath(), getTagString());
        File file = new File(dpath);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;

    }

    /**
     * The local, top and salvage locations come from dicDirHelper; only getSalvageDestFile also
     * ensures that its parent directory exists.
     */
    private String getLocalDirPath()
    {
        return dicDirHelper.getLocalDataDirPath(this.processorTag);
    }

    private File getTopDestFile()
    {
        String fpath = dicDirHelper.getTopDataFilePath(this.processorTag);
        return new File(fpath);
    }

    private File getSalvageDestFile()
    {
        String dpath = dicDirHelper.getSalvageDataPath();
        File dir = new File(dpath);
        if(!dir.exists())
        {
            dir.mkdirs();
        }

        String fpath = DicDirectoryHelper.join(dpath, getTagString());
        return new File(fpath);

    }

    /**
     * Collects every non-hidden readable entry of the merged directory for the tag. No other
     * filter is applied, so any such entry in that directory is read by all four passes.
     */
    private void getSourceFiles()
    {
        String dpath = DicDirectoryHelper.join(dicDirHelper.getMergedDataPath(), getTagString());
        File file = new File(dpath);
        if (!file.exists() || !file.isDirectory())
        {
            throw new IllegalArgumentException("merged" + getTagString() + " directory doesn't exist or is not a directory");
        }
        // listFiles gives no guaranteed order, so the order in which files are merged, and the
        // first-seen order of geohashes, can vary between runs.
        for (File f : file.listFiles())
        {
            if (!f.isHidden() && f.canRead())
            {
                sourceFiles.add(f);
            }
        }
    }

    public BuilderArguments getBuilderArguments()
    {
        return builderArguments;
    }

   
    /**
     * Builds arguments for one index directory and runs the BRAND processor over it.
     */
    public static void main(String[] arges)
    {
        BuilderArguments argument = new BuilderArguments();
        // test for eu data.
        argument.setIndexDir("/Users/sampleuser/search/index/denali/eu/17q1sp70");
        DicDirectoryHelper dicDirHelper = new DicDirectoryHelper(argument.getIndexDir());
        // LogUtils is initialised with the dictionary log directory before process runs, since
        // every pass logs through it.
        LogUtils.instance().init(dicDirHelper.getLogDir());
        new EntityNameProcessor(argument, Tag.BRAND).process();
    }
}
