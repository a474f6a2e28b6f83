/*
 * Loads "metainfo.properties" from a given root folder and refuses to construct unless all six
 * MetaKey entries are non-blank. Accessors then read from the loaded configuration: getRegion
 * returns its value as stored, while the other five getters and getAll return upper-cased values.
 */
package com.fenvovel.onboard.search.incrementalupdate.v2.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * Extract Meta information of data into this class.
 *
 */
public class MetaInfoUtil
{
    public static final String CONFIG_FILE = "metainfo.properties";
    private PropertiesConfiguration configuration;

    /**
     * Each constant's name is the exact property key looked up, both in validation and in the
     * getters.
     */
    private enum MetaKey
    {
        REGION, PROGRAM, VERSION, PHASE, BUILD_TIME, QUARTER
    }

    /**
     * Wraps load failures in a checked Exception naming the file path, and validation failures in
     * one naming the file.
     */
    public MetaInfoUtil(
            String root)
            throws Exception
    {
        try
        {
            configuration = new PropertiesConfiguration();
            configuration.load(new File(root, CONFIG_FILE));
            checkParamenters();
        }
        catch (ConfigurationException e)
        {
            throw new Exception("Can't load " + root
                    + File.separator + CONFIG_FILE, e);
        }
        catch (IllegalArgumentException e)
        {
            throw new Exception(CONFIG_FILE + " contains error", e);
        }
    }

    /**
     * Stops at the first missing or whitespace-only key, in MetaKey declaration order.
     */
    private void checkParamenters()
            throws IllegalArgumentException
    {
        for (MetaKey key : MetaKey.values())
        {
            if (StringUtils.isBlank(configuration.getString(key.name())))
            {
                throw new IllegalArgumentException(key.name() + " is empty");
            }
        }
    }

    public String getRegion()
    {
        // The only getter that does not upper-case its value.
        return configuration.getString(MetaKey.REGION.name());
    }

    public String getProgram()
    {
        return configuration.getString(MetaKey.PROGRAM.name()).toUpperCase();
    }

    public String getVersion()
    {
        return configuration.getString(MetaKey.VERSION.name()).toUpperCase();
    }

    public String getPhase()
    {
        return configuration.getString(MetaKey.PHASE.name()).toUpperCase();
    }

    public String getQuarter()
    {
        return configuration.getString(MetaKey.QUARTER.name()).toUpperCase();
    }

    public String getBuildTime()
    {
        return configuration.getString(MetaKey.BUILD_TIME.name()).toUpperCase();
    }

    /**
     * Returns a new map with all six keys, each upper-cased, including REGION, unlike getRegion.
     */
    public Map<String, String> getAll()
    {
        Map<String, String> result = new HashMap<String, String>();
        for (MetaKey key : MetaKey.values())
        {
            String value = configuration.getString(key.name()).toUpperCase();
            result.put(key.name(), value);
        }
        return result;
    }
}
