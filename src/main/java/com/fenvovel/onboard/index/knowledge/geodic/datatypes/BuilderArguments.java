/*
 * Holds the options for one builder run: plain string settings, raw stage names to skip, geohash
 * and country filter sets, debug and help flags, and a processing percentage. Callers fill it
 * through the setters and add methods. The skip queries turn the raw stage strings into
 * DataProcessingStage values each time they are called, so stages can be added at any point and
 * still take effect. toString renders a multi-line text summary of the settings.
 */
package com.fenvovel.onboard.index.knowledge.geodic.datatypes;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class BuilderArguments
{

    /**
     * Every string option starts empty rather than null, so toString and the StringUtils.isEmpty
     * checks see a defined value until a setter replaces it.
     */
    private static final String EMPTY_STRING = "";

    private String region = EMPTY_STRING;
    private String program = EMPTY_STRING;
    private String quarter = EMPTY_STRING;
    private String source = EMPTY_STRING;
    private String indexDir = EMPTY_STRING;
    private String mode = EMPTY_STRING;

    /**
     * Stage names are stored raw and only read by getSkipStageList, so invalid names are kept here
     * but never take effect; duplicates are kept as well.
     */
    private List<String> stageToSkip = new ArrayList<>();
    // geohash set to filter
    private Set<String> geohashSet = new HashSet<>();
    // country set to filter
    private Set<ACCountry> countrySet = new HashSet<>();

    private boolean isDebugMode = false;
    private boolean showHelp = false;
    /**
     * Defaults to 100; the setter accepts any int with no range check.
     */
    private int records2ProcessByPercentage = 100;

    public String getRegion()
    {
        return region;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public String getProgram()
    {
        return program;
    }

    public void setProgram(String program)
    {
        this.program = program;
    }

    public String getQuarter()
    {
        return quarter;
    }

    public void setQuarter(String quarter)
    {
        this.quarter = quarter;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public DataSource getDataSource()
    {
        if (StringUtils.isEmpty(source))
        {
            return DataSource.UNKNOWN;
        }

        return DataSource.UNKNOWN;
    }

    public String getIndexDir()
    {
        return indexDir;
    }

    public void setIndexDir(String indexDir)
    {
        this.indexDir = indexDir;
    }

    public String getMode()
    {
        return mode;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Returns the live list, so adding to it changes later skip checks just as addSkipStage does.
     */
    public List<String> getStageToSkip()
    {
        return stageToSkip;
    }

    /**
     * Builds a fresh list on every call by passing each raw name through
     * DataProcessingStage.fromString, which ignores case; names that map to UNKNOWN, such as empty
     * strings and misspellings, are dropped. For example, ["Merge", "merg", ""] yields [MERGE].
     */
    public List<DataProcessingStage> getSkipStageList()
    {
        List<DataProcessingStage> res = new ArrayList<>();

        for (String stage : stageToSkip)
        {
            DataProcessingStage st = DataProcessingStage.fromString(stage);
            if (!st.equals(DataProcessingStage.UNKNOWN))
            {
                res.add(st);
            }
        }
        return res;
    }

    /**
     * Each skip query rebuilds the parsed list, so it reflects stages added after earlier calls; a
     * stage listed twice still just gives true.
     */
    public boolean skipCollection()
    {
        return getSkipStageList().contains(DataProcessingStage.COLLECTION);
    }

    public boolean skipMerge()
    {
        return getSkipStageList().contains(DataProcessingStage.MERGE);
    }

    public boolean skipProcessing()
    {
        return getSkipStageList().contains(DataProcessingStage.PROCESSING);
    }

    public boolean skipIndexing()
    {
        return getSkipStageList().contains(DataProcessingStage.INDEXING);
    }

    public boolean skipReportGeneration()
    {
        return getSkipStageList().contains(DataProcessingStage.REPORT);
    }

    public boolean skipCleanup()
    {
        return getSkipStageList().contains(DataProcessingStage.CLEANUP);
    }

    public void addSkipStage(String stage)
    {
        stageToSkip.add(stage);
    }

    public boolean isDebugMode()
    {
        return isDebugMode;
    }

    public void setDebugMode(boolean isDebugMode)
    {
        this.isDebugMode = isDebugMode;
    }

    public int getRecords2ProcessByPercentage()
    {
        return records2ProcessByPercentage;
    }

    public void setRecords2ProcessByPercentage(int records2ProcessByPercentage)
    {
        this.records2ProcessByPercentage = records2ProcessByPercentage;
    }

    public boolean isShowHelp()
    {
        return showHelp;
    }

    public void setShowHelp(boolean showHelp)
    {
        this.showHelp = showHelp;
    }

    public Set<String> getGeohashSet()
    {
        return geohashSet;
    }

    /**
     * Duplicate geohashes collapse in the set, and no validation of the value is done here.
     */
    public void addGeohash(String geohash)
    {
        geohashSet.add(geohash);
    }

    public Set<ACCountry> getCountrySet()
    {
        return countrySet;
    }

    /**
     * Null or empty input is ignored. Other text goes through ACCountry.parseBasicCountry, and a
     * null result is dropped without notice, so an unrecognised country leaves the filter set
     * unchanged.
     */
    public void addCountry(String country)
    {
        if (StringUtils.isEmpty(country))
        {
            return;
        }
        ACCountry acCountry = ACCountry.parseBasicCountry(country);
        if (null != acCountry)
        {
            countrySet.add(acCountry);
        }
    }

    /**
     * Prints the raw stage strings rather than the parsed ones, so unrecognised names still
     * appear; the debug line shows only when the flag is set, and the country set is not printed.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Region: ").append(region).append("\n");
        builder.append("Program: ").append(program).append("\n");
        builder.append("Quarter: ").append(quarter).append("\n");
        builder.append("Source: ").append(source).append("\n");
        builder.append("IndexDir: ").append(indexDir).append("\n");
        builder.append("SearchMode: ").append(mode).append("\n");
        if (isDebugMode)
        {
            builder.append("Is debug mode\n");
        }
        // The percentage is printed bare, so 50 gives "50 of records to be processed".
        builder.append(records2ProcessByPercentage)
                .append(" of records to be processed\n");
        if (!stageToSkip.isEmpty())
        {
            builder.append("Stages to skip:").append(" \n");
            for (String stage : stageToSkip)
            {
                builder.append(stage).append(" ");
            }
            builder.append("\n");
        }
        // geohash set
        if (!geohashSet.isEmpty())
        {
            // This is the last section and ends without a newline; geohashes come out in HashSet
            // order, not insertion order.
            builder.append("Geohash set:");
            for (String geohash : geohashSet)
            {
                builder.append(" ").append(geohash);
            }
        }
        return builder.toString();
    }
}
