/*
 * Prepares the dictionary source data for one entity tag before the index is built. process runs
 * its steps in a fixed order. It first splits the raw global name file into per-country files,
 * merging repeated names. It then loads the top and salvage lookup tables, which are shared state
 * read through isTop and isSalvage. Next it filters the global file and copies the top file, each
 * only for certain tags. Last, it splits each local source file by group into preferred and
 * non-preferred outputs, using the job config's frequency cutoffs to promote extra brand or street
 * names.
 */
package com.fenvovel.onboard.index.knowledge.geodic.index;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.preferred.PreferredEntityTagger;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineReader;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.index.knowledge.geodic.util.LogUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.MemoryUtils;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.Timer;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.ConfigLoader;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.JobConfig;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class IndexDataPreprocessor
{

    /**
     * Tag that picks which data directories are read and written, which steps run (see
     * needProcessGlobal and needProcessTop) and which frequency cutoff applies in
     * isPreferredByFreq.
     */
    private Tag entityNameType;

    private BuilderArguments     builderArguments;

    private DicDirectoryHelper dicDirHelper;

    /**
     * Keyed by the normalized name joined to the lower-cased country with no separator: a
     * normalized name "abc" in country "XY" gives "abcxy". A later row with the same key replaces
     * an earlier one.
     */
    private Map<String, TopData>            topNameData             = new TreeMap<>();

    /**
     * Uses the same key scheme as topNameData. A name found here is dropped from the global and
     * local outputs unless it is also in topNameData.
     */
    private Map<String, TopData>            salvageNameData         = new TreeMap<>();

    /**
     * Integer.MIN_VALUE stays in place when no job config is found, so every brand then passes the
     * frequency test.
     */
    private int brandFreqCutoff    = Integer.MIN_VALUE;

    private int streetFreqCutoff   = Integer.MIN_VALUE;

    public IndexDataPreprocessor(Tag entityNameType, BuilderArguments builderArguments)
    {
        this.entityNameType = entityNameType;
        this.builderArguments = builderArguments;

        this.dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());

        // Looked up by program, region and mode. A null result leaves both cutoffs at
        // Integer.MIN_VALUE.
        JobConfig jobConfig = ConfigLoader.getConfiguration(builderArguments.getProgram(), builderArguments.getRegion(), builderArguments.getMode());
        if (null != jobConfig)
        {
            brandFreqCutoff = jobConfig.getBrandFrequencyCutoff();
            streetFreqCutoff = jobConfig.getStreetFrequencyCutoff();
        }
    }

    /**
     * loadTopNames and loadSalvageNames must run before processGlobalNames and processLocalNames,
     * because those steps call isTop and isSalvage. Run in the other order, the maps would be
     * empty and nothing would be filtered or promoted. The partition step reads only the raw
     * global file, so its place in the order does not matter.
     */
    public void process()
    {
        partitionGlobalNamesByCountry();

        loadTopNames();
        loadSalvageNames();

        processGlobalNames();
        processTopNames();
        processLocalNames();
    }

    /**
     * Expects exactly five tab-separated fields: name, country, language, frequency and a
     * space-separated gh list. The entry is cleared first, so a rejected line leaves it invalid.
     * StringUtils.split merges adjacent tabs, so an empty field lowers the count and the line is
     * rejected. A non-numeric frequency makes Integer.valueOf throw NumberFormatException, which
     * is not caught here.
     */
    void parseGlobalName(String line, GlobalEntry globalEntry)
    {
        globalEntry.clear();

        String[] tokens = StringUtils.split(line, '\t');
        if (tokens.length != 5)
        {
            return;
        }

        String name = tokens[0];
        if (StringUtils.isEmpty(name))
        {
            return;
        }

        // Only the name is normalized. The country is kept as given, so partition file names and
        // keys use its original case.
        globalEntry.name = Util.normalize4IndexBuilding(name);
        globalEntry.country = tokens[1];
        globalEntry.data = new GlobalData();
        globalEntry.data.langList.add(tokens[2]);
        globalEntry.data.freq = Integer.valueOf(tokens[3]);
        for (String token : StringUtils.split(tokens[4], " "))
        {
            globalEntry.data.ghList.add(token);
        }
    }

    /**
     * Writes one file per country, named by the country value, into the global data folder. Each
     * line holds name, frequency, space-joined languages and the space-joined gh list, separated
     * by tabs; this is the four-field layout parseGlobalNameByCountry reads. Names come out sorted
     * because the inner maps are TreeMaps. For example, name "n", frequency 7, languages [l1, l2]
     * and gh [a, b] give "n\t7\tl1 l2\ta b".
     */
    private void outputGlobalNameByCountry(Map<String, Map<String, GlobalData>> globalNameData)
    {
        if (globalNameData.isEmpty())
        {
            return;
        }

        String folder = dicDirHelper.getGlobalDataFilePath(entityNameType);
        for (String country : globalNameData.keySet())
        {
            Map<String, GlobalData> countryNameData = globalNameData.get(country);
            if (countryNameData.isEmpty())
            {
                continue;
            }

            String filePath = DicDirectoryHelper.join(folder, country);
            LineWriter writer = new LineWriter(filePath);
            for (String name : countryNameData.keySet())
            {
                GlobalData data = countryNameData.get(name);
                StringBuilder line = new StringBuilder();
                line.append(name).append('\t');
                line.append(data.freq).append('\t');
                for (int i = 0; i < data.langList.size(); i++)
                {
                    if (i != 0)
                    {
                        line.append(' ');
                    }
                    line.append(data.langList.get(i));
                }
                line.append('\t');

                for (int i = 0; i < data.ghList.size(); i++)
                {
                    if (i != 0)
                    {
                        line.append(' ');
                    }
                    line.append(data.ghList.get(i));
                }
                writer.write(line.toString());
            }
            writer.close();
        }
    }

    /**
     * Groups every valid line of the global "name" file by country, then by normalized name.
     * Repeated name and country pairs are merged by GlobalData.mergeData. The whole grouping is
     * held in memory until outputGlobalNameByCountry writes it.
     */
    private void partitionGlobalNamesByCountry()
    {
        SimpleLogger.log(this.getClass(), "partition global names for " + entityNameType);
        Timer timer = new Timer("Global " + entityNameType + " partition");

        timer.start();

        String globalNameFilePath = DicDirectoryHelper.join(dicDirHelper.getGlobalDataFilePath(entityNameType), "name");

        //global name data grouped by country
        Map<String, Map<String, GlobalData>> globalNameData = new HashMap<>();

        LineReader reader = new LineReader(globalNameFilePath);
        // A single entry is reused for every line. This works because parseGlobalName assigns a
        // fresh GlobalData each time, and the map keeps that object, not the entry.
        GlobalEntry globalEntry = new GlobalEntry();
        int lineCount = 0;
        try
        {
        while (reader.hasNext())
        {
            String line = reader.next();
            if (StringUtils.isEmpty(line))
            {
                continue;
            }

            parseGlobalName(line, globalEntry);

            if (globalEntry.isValid())
            {
                Map<String, GlobalData> countryNameData = globalNameData.get(globalEntry.country);
                if (countryNameData == null)
                {
                    countryNameData = new TreeMap<>();
                    globalNameData.put(globalEntry.country, countryNameData);
                }

                GlobalData data = countryNameData.get(globalEntry.name);
                if (data == null)
                {
                    // The first occurrence stores the parsed object itself. Later occurrences are
                    // merged into it, so its frequency becomes the sum.
                    countryNameData.put(globalEntry.name, globalEntry.data);
                } else
                {
                    data.mergeData(globalEntry.data);
                }
            }

            lineCount++;
            // Logs progress every 100000 lines, printed in thousands: 300000 lines prints "300k".
            if (lineCount % 100000 == 0)
            {
                MemoryUtils.logMemoryUsage();
                timer.elapsed();
                System.out.println("Processed " + lineCount / 1000 + "k lines");
            }
        }

        }
        finally
        {
            reader.close();
        }

        MemoryUtils.logMemoryUsage();
        timer.elapsed();

        outputGlobalNameByCountry(globalNameData);

        MemoryUtils.logMemoryUsage();
        timer.elapsed();
        SimpleLogger.log(this.getClass(), "partition global names for " + entityNameType + " is finished");
    }

    /**
     * Lists the per-country files made by the partition step. It skips hidden files and the source
     * file "name", compared without regard to case.
     */
    private List<File> getCountryFileList()
    {
        List<File> fileList = new ArrayList<>();
        String folder = dicDirHelper.getGlobalDataFilePath(entityNameType);
        for (File file : new File(folder).listFiles())
        {
            if (file.isHidden())
            {
                continue;
            }

            if (file.getName().equalsIgnoreCase("name"))
            {
                continue;
            }

            fileList.add(file);
        }

        return fileList;
    }

    /**
     * Reads the four-field layout written by outputGlobalNameByCountry. The name is not normalized
     * again, because it was normalized before it was written.
     */
    void parseGlobalNameByCountry(String line, GlobalEntry globalEntry)
    {
        globalEntry.clear();

        String[] tokens = StringUtils.split(line, '\t');
        if (tokens.length != 4)
        {
            return;
        }

        globalEntry.name = tokens[0];
        globalEntry.data = new GlobalData();
        globalEntry.data.freq = Integer.valueOf(tokens[1]);
        for (String token : StringUtils.split(tokens[2], ' '))
        {
            globalEntry.data.langList.add(token);
        }
        for (String token : StringUtils.split(tokens[3], ' '))
        {
            globalEntry.data.ghList.add(token);
        }
    }

    /**
     * Sorts the list ascending in place, so the caller's list is reordered, then returns the
     * topNum-th largest value. For example, [5, 1, 9, 3] with topNum 2 sorts to [1, 3, 5, 9] and
     * returns index 2, which is 5. topNum must be between 1 and the list size.
     */
    private int getMinInt(List<Integer> values, int topNum)
    {
        Collections.sort(values);
        return values.get(values.size() - topNum);
    }

    /**
     * A missing top file leaves the map empty, so isTop is false for every name. Rows need exactly
     * four fields: name, country, language and gh list.
     */
    private void loadTopNames()
    {
        String topDataPath = dicDirHelper.getTopDataFilePath(entityNameType);
        File topDataFile = new File(topDataPath);
        if (!topDataFile.exists())
        {
            return;
        }

        LineReader reader = new LineReader(topDataFile);
        while (reader.hasNext())
        {
            String line = reader.next();
            if (StringUtils.isEmpty(line))
            {
                continue;
            }

            String[] tokens = StringUtils.split(line, '\t');
            if (tokens.length != 4)
            {
                continue;
            }

            String name = Util.normalize4IndexBuilding(tokens[0]);

            TopData data = new TopData();
            data.country = tokens[1];
            data.lang = tokens[2];
            for (String token : StringUtils.split(tokens[3], ' '))
            {
                data.ghList.add(token);
            }
            String key = name + data.country.toLowerCase();
            topNameData.put(key, data);
        }

        reader.close();
    }

    /**
     * Same format and key as the top file. A missing salvage file turns off salvage filtering.
     */
    private void loadSalvageNames()
    {
        String salvageDataPath = dicDirHelper.getSalvageDataFilePath(entityNameType);
        File salvageDataFile = new File(salvageDataPath);
        if (!salvageDataFile.exists())
        {
            return;
        }

        LineReader reader = new LineReader(salvageDataFile);
        while (reader.hasNext())
        {
            String line = reader.next();
            if (StringUtils.isEmpty(line))
            {
                continue;
            }

            String[] tokens = StringUtils.split(line, '\t');
            if (tokens.length != 4)
            {
                continue;
            }

            String name = Util.normalize4IndexBuilding(tokens[0]);

            TopData data = new TopData();
            data.country = tokens[1];
            data.lang = tokens[2];
            for (String token : StringUtils.split(tokens[3], ' '))
            {
                data.ghList.add(token);
            }
            String key = name + data.country.toLowerCase();
            salvageNameData.put(key, data);
        }

        reader.close();
    }


    /**
     * Runs only for CITY, LOCALITY and COUNTY. It copies the raw global lines unchanged to the
     * preprocessed global path. Lines that fail to parse are dropped, and so are salvage names
     * that are not also top names.
     */
    private void processGlobalNames()
    {
        if (!needProcessGlobal())
        {
            return;
        }

        SimpleLogger.log(this.getClass(), "Processing global names for " + entityNameType);
        Timer timer = new Timer("Global " + entityNameType + " preprocessing");
        timer.start();

        String globalNameFilePath = DicDirectoryHelper.join(dicDirHelper.getGlobalDataFilePath(entityNameType), "name");
        LineReader reader = new LineReader(globalNameFilePath);

        String tmpFilePath = dicDirHelper.getPreprocessedGlobalTermDataPath(entityNameType);
        LineWriter writer = new LineWriter(tmpFilePath);

        GlobalEntry globalEntry = new GlobalEntry();
        while (reader.hasNext())
        {
            String line = reader.next();
            if (StringUtils.isEmpty(line))
            {
                continue;
            }

            parseGlobalName(line, globalEntry);

            if (!globalEntry.isValid())
            {
                continue;
            }

            // A top entry overrides salvage. A name that is in both lists is kept.
            if (isSalvage(globalEntry.name, globalEntry.country) && !isTop(globalEntry.name, globalEntry.country))
            {
                LogUtils.instance().log("PREPROCESSING GLOBAL NAME: ", globalEntry.name, " IN ", globalEntry.country, " is salvage");
                continue;
            }
            // The original line is written, not the normalized name, so later stages get the raw
            // five-field format.
            writer.write(line);
        }

        reader.close();
        writer.close();

        MemoryUtils.logMemoryUsage();
        timer.elapsed();
    }

    /**
     * Runs for CITY, LOCALITY, COUNTY and BRAND. It copies the top file line for line, dropping
     * only empty lines, with no check on the number of fields.
     */
    private void processTopNames()
    {
        if (!needProcessTop())
        {
            return;
        }

        String topDataPath = dicDirHelper.getTopDataFilePath(entityNameType);
        File topDataFile = new File(topDataPath);
        if (!topDataFile.exists())
        {
            return;
        }

        LineReader reader = new LineReader(topDataFile);

        String tmpFilePath = dicDirHelper.getPreprocessedTopTermDataPath(entityNameType);
        LineWriter writer = new LineWriter(tmpFilePath);

        while (reader.hasNext())
        {
            String line = reader.next();
            if (StringUtils.isEmpty(line))
            {
                continue;
            }
            writer.write(line);
        }

        reader.close();
        writer.close();
    }

    /**
     * Each readable, non-hidden file in the local data directory is processed on its own. Memory
     * use is therefore bounded by the largest single file.
     */
    private void processLocalNames()
    {
        List<File> sourceFileList = getSourceLocalFiles();
        SimpleLogger.log(this.getClass(), "Processing local names for " + entityNameType);
        Timer timer = new Timer("Local " + entityNameType + " preprocessing");
        timer.start();
        for (File file : sourceFileList)
        {
            processLocalName(file);
            MemoryUtils.logMemoryUsage();
            timer.elapsed();
        }
    }

    private List<File> getSourceLocalFiles()
    {
        String folderPath = dicDirHelper.getLocalDataDirPath(entityNameType);
        File folder = new File(folderPath);
        List<File> fileList = new ArrayList<>();
        for (File file : folder.listFiles())
        {
            if (file.isHidden() || !file.canRead())
            {
                continue;
            }

            fileList.add(file);
        }
        return fileList;
    }

    /**
     * Preferred quota for a group: 10% of its names, truncated, with a minimum of 1. For example,
     * 25 names give 2, and 9 names give 0, which is raised to 1.
     */
    private int getPreferredNameCount(Map<String, LocalData> nameData)
    {
        int count = (int) (0.1 * nameData.size());
        if (count == 0)
        {
            return 1;
        }

        return count;
    }

    /**
     * Writes each group's names to two files named after the source file, one in the preferred
     * directory and one in the non-preferred directory. Names tagged by PreferredEntityTagger or
     * found in the top data are always preferred, even beyond the quota. Any slots left in the
     * quota are filled from the other names in descending frequency, provided they pass
     * isPreferredByFreq. For example, 30 names with 1 tagged give a quota of 3, so up to two
     * high-frequency names are promoted.
     */
    private void processAndOutputLocalName(String fileName, Map<String, Map<String, LocalData>> localNameData)
    {
        String preferredDest = getPreprocessedLocalDestFile(fileName, true);
        String nonPreferredDest = getPreprocessedLocalDestFile(fileName, false);

        LineWriter preferredWriter = new LineWriter(preferredDest);
        LineWriter nonPreferredWriter = new LineWriter(nonPreferredDest);

        for (String key : localNameData.keySet())
        {
            Map<String, LocalData> nameData = localNameData.get(key);
            if (nameData.isEmpty())
            {
                continue;
            }

            Set<String> preferredNames = new HashSet<>();
            Set<String> nonPreferredNames = new HashSet<>();
            // The config is looked up again for each group. When scoring is enabled, a score
            // column is added to every output line.
            JobConfig jobConfig = ConfigLoader.getConfiguration(builderArguments.getProgram(), builderArguments.getRegion(),
                    builderArguments.getMode());
            boolean scoringEnabled = null != jobConfig && jobConfig.isScoringEnabled();

            for (String name : nameData.keySet())
            {
                LocalData data = nameData.get(name);
                Integer score = 0;

                if (PreferredEntityTagger.instance().isPreferred(name, entityNameType, key, builderArguments.getRegion()))
                {
                    LogUtils.instance().log(name, "@", key, " is preferred because of it's in preferred ", entityNameType, " data");
                    score = 1;
                    preferredNames.add(name);
                } 
                else if (isTop(name, data.country))
                {
                    LogUtils.instance().log(name, " IN ", data.country, " is preferred because it's in TOP ", entityNameType, " data");
                    score = 1;
                    preferredNames.add(name);
                } else
                {
                    nonPreferredNames.add(name);
                }
                // Only preferred names get a score of 1; all others keep the default of 0.
                if (scoringEnabled && score == 1)
                {
                    data.score = score;
                }
            }

            List<SortItem> sortedNonPreferredNames = new ArrayList<>();
            for (String name : nonPreferredNames)
            {
                LocalData data = nameData.get(name);
                sortedNonPreferredNames.add(new SortItem(name, data.freq));
            }

            // Orders candidates by descending frequency: frequencies 3, 10 and 7 become 10, 7, 3.
            Collections.sort(sortedNonPreferredNames, new Comparator<SortItem>()
            {
                @Override
                public int compare(SortItem o1, SortItem o2)
                {
                    return o2.freq - o1.freq;
                }

            });

            int prefNameCount = getPreferredNameCount(nameData);
            List<String> newPrefNames = new ArrayList<>();
            for (int i = 0; i < sortedNonPreferredNames.size(); i++)
            {
                // The quota is checked before each candidate. If the tagged and top names already
                // fill it, no name is promoted by frequency.
                if (preferredNames.size() >= prefNameCount)
                {
                    break;
                }
                SortItem sortItem = sortedNonPreferredNames.get(i);
                if (!preferredNames.contains(sortItem.name) && isPreferredByFreq(sortItem))
                {
                    if (scoringEnabled)
                    {
                        nameData.get(sortItem.name).score = 1f;
                    }
                    preferredNames.add(sortItem.name);
                    LogUtils.instance().log(sortItem.name, " is preferred ", entityNameType, " because of frequency");

                    newPrefNames.add(sortItem.name);
                }
            }

            // Moving promoted names out of the non-preferred set means each name appears in only
            // one of the two output files.
            for (String name : newPrefNames)
            {
                nonPreferredNames.remove(name);
            }

            outputLocalFile(preferredWriter, key, preferredNames, nameData, scoringEnabled);
            outputLocalFile(nonPreferredWriter, key, nonPreferredNames, nameData, scoringEnabled);
        }

        preferredWriter.close();
        nonPreferredWriter.close();
    }


    /**
     * BRAND and STREET must reach their cutoff, with equality passing. Every other tag always
     * passes, so its quota is filled purely by frequency rank.
     */
    private boolean isPreferredByFreq(SortItem sortItem)
    {
        if (entityNameType.equals(Tag.BRAND))
        {
            return sortItem.freq >= brandFreqCutoff;
        }
        if (entityNameType.equals(Tag.STREET))
        {
            return sortItem.freq >= streetFreqCutoff;
        }

        return true;
    }

    /**
     * Emits one line per language of each name: group key, name, language, country and, when
     * scoring is on, the score, each followed by a tab. A name with two languages therefore gives
     * two lines. Names come out in HashSet iteration order. LocalTermGenerator reads these files
     * and takes the optional fifth column as its frequency field.
     */
    private void outputLocalFile(LineWriter writer, String key, Set<String> nameSet, Map<String, LocalData> nameData, boolean scoringEnabled)
    {
        for (String name : nameSet)
        {
            LocalData data = nameData.get(name);
            for (String lang : data.lang)
            {
                StringBuilder line = new StringBuilder();
                line.append(key).append('\t');
                line.append(name).append('\t');
                line.append(lang).append('\t');
                line.append(data.country).append('\t');
                if (scoringEnabled)
                {
                    line.append(data.score).append('\t');
                }
                writer.write(line.toString());
            }
        }
    }

    /**
     * Each source file maps to one file of the same name in the preprocessed local directory for
     * this tag, one for preferred names and one for the rest.
     */
    private String getPreprocessedLocalDestFile(String fileName, boolean preferred)
    {
        return DicDirectoryHelper.join(dicDirHelper.getPreprocessedLocalTermDataPath(entityNameType, preferred), fileName);
    }

    /**
     * Expects five tab-separated fields: group, name, language, country and frequency. Salvage
     * names that are not top names are skipped. A repeated name within a group only adds its
     * language, keeping the country and frequency of the first row.
     */
    private void processLocalName(File file)
    {
        LineReader reader = new LineReader(file);
        String fileName = file.getName();

        Map<String, Map<String, LocalData>> localNameData = new HashMap<>();// group -> name -> country and lang

        while (reader.hasNext())
        {
            String line = reader.next();
            if (StringUtils.isEmpty(line))
            {
                continue;
            }
            String[] tokens = StringUtils.split(line, '\t');
            if (tokens.length != 5)
            {
                continue;
            }
            String group = tokens[0];
            String name = tokens[1];
            LocalData data = new LocalData();
            data.country = tokens[3];
            String lang = tokens[2];
            // A non-numeric frequency makes Integer.valueOf throw NumberFormatException, which
            // ends processing of the whole file.
            data.freq = Integer.valueOf(tokens[4]);

            if (isSalvage(name, data.country) && !isTop(name, data.country))
            {
                LogUtils.instance().log("PREPROCESSING LOCAL NAME: ", name, " IN ", data.country, " is salvage");
                continue;
            }

            Map<String, LocalData> nameData = localNameData.get(group);
            if (nameData == null)
            {
                nameData = new TreeMap<>();
                localNameData.put(group, nameData);
            }

            LocalData existingData = nameData.get(name);
            if (existingData == null)
            {
                data.lang = new HashSet<>();
                data.lang.add(lang);
                nameData.put(name, data);
            } else
            {
                existingData.lang.add(lang);
            }
        }

        reader.close();

        // now start processing and writing
        processAndOutputLocalName(fileName, localNameData);
    }

    /**
     * Per-name data within one local group. lang collects every language the name appeared with.
     */
    private class LocalData
    {
        String country;

        HashSet<String> lang;

        int freq;

        /**
         * Set to 1 only for preferred names when scoring is enabled; otherwise it stays 0.
         */
        float score = 0;
    }

    /**
     * Aggregated data for one name in one country, built from the raw global lines.
     */
    private class GlobalData
    {
        List<String> langList = new ArrayList<>();

        List<String> ghList = new ArrayList<>();

        int freq = 0;

        /**
         * Adds the other frequency to this one and appends unseen languages and gh values, keeping
         * first-seen order. For example, frequency 3 and [l1] merged with frequency 4 and [l1, l2]
         * gives 7 and [l1, l2]. The contains checks are linear scans of the lists.
         */
        void mergeData(GlobalData another)
        {
            freq += another.freq;

            for (String lang : another.langList)
            {
                if (!langList.contains(lang))
                {
                    langList.add(lang);
                }
            }
            for (String gh : another.ghList)
            {
                if (!ghList.contains(gh))
                {
                    ghList.add(gh);
                }
            }
        }
    }

    /**
     * Reusable holder filled by the parse methods. isValid is true only when country, name and
     * data are all set.
     */
    private class GlobalEntry
    {
        String country;

        String name;

        GlobalData data;

        void clear()
        {
            country = null;
            name = null;
            data = null;
        }

        boolean isValid()
        {
            return country != null && name != null && data != null;
        }
    }

    /**
     * Remaining fields of a top or salvage row, stored under the name and country key.
     */
    private class TopData
    {
        String country;

        String lang;

        List<String> ghList = new ArrayList<>();
    }

    /**
     * Tags whose global name file is filtered into the preprocessed global output.
     */
    private boolean needProcessGlobal()
    {
        return (entityNameType.equals(Tag.CITY) || entityNameType.equals(Tag.LOCALITY) || entityNameType.equals(Tag.COUNTY));
    }

    /**
     * Tags whose top file is copied into the preprocessed top output. BRAND is included here but
     * not in the global step.
     */
    private boolean needProcessTop()
    {
        return entityNameType.equals(Tag.CITY) || entityNameType.equals(Tag.LOCALITY) || entityNameType.equals(Tag.COUNTY)
                || entityNameType.equals(Tag.BRAND);
    }

    /**
     * Normalizes the name again because local names reach here raw. The key is then built the same
     * way as in loadTopNames.
     */
    private boolean isTop(String name, String country)
    {
        name = Util.normalize4IndexBuilding(name);
        String key = name + country.toLowerCase();
        if (topNameData.containsKey(key))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the key the same way as isTop, so both lookups agree for the same name and country.
     */
    private boolean isSalvage(String name, String country)
    {
        name = Util.normalize4IndexBuilding(name);
        String key = name + country.toLowerCase();
        if (salvageNameData.containsKey(key))
        {
            return true;
        }
        return false;
    }

    /**
     * Orders by descending frequency, matching the comparator used in processAndOutputLocalName.
     */
    class SortItem implements Comparable<SortItem>
    {
        String name;
        int freq;
        float score;

        SortItem(String name, int freq)
        {
            this.name = name;
            this.freq = freq;
        }

        @Override
        public int compareTo(SortItem o)
        {
            return o.freq - freq;
        }
    }

    /**
     * Runs the preprocessing for BRAND in region EU. LogUtils is initialized before processing
     * because the steps log through it.
     */
    public static void main(String[] args)
    {
        BuilderArguments builderArguments = new BuilderArguments();
        builderArguments.setRegion("EU");
        builderArguments.setIndexDir("/Users/jdoe/search/index/denali/eu/17q1sp70");

        DicDirectoryHelper dicDirHelper = new DicDirectoryHelper(builderArguments.getIndexDir());
        LogUtils.instance().init(dicDirHelper.getLogDir());

        IndexDataPreprocessor preprocessor = new IndexDataPreprocessor(Tag.BRAND, builderArguments);
        preprocessor.process();
    }
}
