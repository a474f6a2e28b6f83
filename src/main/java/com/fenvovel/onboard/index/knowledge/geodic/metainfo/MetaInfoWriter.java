/*
 * Writes the key=value meta-info file of an index. The existing file at the metainfo path is
 * deleted first, then the job configuration for program, region and mode is loaded. The file gets
 * a line for each storage flag that is true, one line per entity configuration describing its
 * lookup key, and finally the version. The index directory must already be set in the arguments
 * when the writer is constructed, since the directory helper is built from it there.
 */
package com.fenvovel.onboard.index.knowledge.geodic.metainfo;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.datatypes.BuilderArguments;
import com.fenvovel.onboard.index.knowledge.geodic.util.LineWriter;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.ConfigLoader;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.EntityIndexingConfig;
import com.fenvovel.onboard.index.knowledge.geodic.util.config.JobConfig;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MetaInfoWriter
{
    public MetaInfoWriter(BuilderArguments builderArguments)
    {
        this.builderArguments = builderArguments;
        dicDirHelper = new DicDirectoryHelper(this.builderArguments.getIndexDir());
    }

    public void write()
    {
        // Runs before the configuration check, so an invalid configuration still leaves the old
        // file deleted and no new one written.
        File destFile = ensureDestFile();

        String program = builderArguments.getProgram();
        String region = builderArguments.getRegion();

        JobConfig jobConfig = ConfigLoader.getConfiguration(program, region, builderArguments.getMode());
        if (!jobConfig.isValid())
        {
            throw new IllegalArgumentException(
                    "Can't find job configuration for region " + region + " and program " + program);
        }

        LineWriter lineWriter = new LineWriter(destFile);
        // A false flag writes no line at all; only true flags appear in the file.
        if (jobConfig.isCountryStored())
        {
            lineWriter.write("country_stored=true");
        }

        if (jobConfig.isStateStored())
        {
            lineWriter.write("state_stored=true");
        }

        if (jobConfig.isGeohashStored())
        {
            lineWriter.write("geohash_stored=true");
        }

        List<EntityIndexingConfig> entityIndexingConfigList = jobConfig.getEntitiesConfig();
        // One line is written per configured entity, in the order the configuration lists them.
        for (EntityIndexingConfig entityIndexingConfig : entityIndexingConfigList)
        {
            Tag tag = Tag.fromString(entityIndexingConfig.getType());
            int geohashLevel = entityIndexingConfig.getGeohash();
            String line = getOutputString(tag, entityIndexingConfig.getScope(), geohashLevel);
            lineWriter.write(line);
        }

        // The version line always comes last, after all entity lines.
        lineWriter.write("version=" + jobConfig.getVersion());

        lineWriter.close();
    }

    /**
     * Builds scope_tag=key in lowercase. With scope "Global" and a tag encoding to "BRAND", level
     * 0 gives "global_brand=name" and level 4 gives "global_brand=geohash4+name".
     */
    private String getOutputString(Tag tag, String scope, int geohashLevel)
    {
        StringBuilder lineBuilder = new StringBuilder();
        lineBuilder.append(scope.toLowerCase(Locale.ROOT)).append("_").append(
                tag.encode().toLowerCase(Locale.ROOT));
        lineBuilder.append("=");
        if (geohashLevel == 0)
        {
            lineBuilder.append("name");
        }
        else
        {
            lineBuilder.append("geohash").append(geohashLevel).append("+").append("name");
        }

        return lineBuilder.toString();
    }

    private File ensureDestFile()
    {
        // Only an existing file is removed; LineWriter creates the new one later.
        String destFilePath = dicDirHelper.getMetainfoPath();
        File destFile = new File(destFilePath);
        if (destFile.exists())
        {
            destFile.delete();
        }

        return destFile;
    }

    public static void main(String[] args)
    {
        BuilderArguments builderArguments = new BuilderArguments();
        builderArguments.setProgram("denali");
        builderArguments.setRegion("eu");
        builderArguments.setIndexDir("/Users/builder/search/index/dev/denali/eu/index-eu");

        MetaInfoWriter metaInfoWriter = new MetaInfoWriter(builderArguments);
        metaInfoWriter.write();
    }

    private BuilderArguments builderArguments;
    private DicDirectoryHelper dicDirHelper;
}
