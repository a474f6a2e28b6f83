/*
 * Reads geocoding publish metadata from address/publishMetaInfo.txt under an index directory into
 * static fields, then answers flag and per-country admin-level questions through static methods.
 * The constructor must run before any static accessor, and each construction replaces the shared
 * configuration and admin-level map for the whole JVM, so the last instance built wins. Load
 * errors and argument errors are rethrown as a checked Exception that names the file.
 */
package com.fenvovel.onboard.search.metainfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class GeocodingMetaInfoService
{

    public static final String CONFIG_FILE = "address/publishMetaInfo.txt";

    public enum MetaKey
    {
        DOOR_RANGE_DATA_VERSION,
        ENABLE_VDE_FLAG,
        ENABLE_CONFIGURABLE_SERVICE,
        RGC_ADMIN_BOUNDARY_LEVEL
    }

    private static PropertiesConfiguration configuration;

    private static Map<AdminLevel, Set<String>> adminBoundaryLevelCountryMap;

    public GeocodingMetaInfoService(String indexPath) throws Exception
    {
        configuration = new PropertiesConfiguration();

        String fullConfigFilePath = indexPath + "/" + CONFIG_FILE;
        try
        {
            configuration.load(fullConfigFilePath);
            checkParamenters();
            initializeAdminBoundaryLevels();
        } catch (ConfigurationException e)
        {
            throw new Exception("Can't load " + fullConfigFilePath, e);
        } catch (IllegalArgumentException e)
        {
            throw new Exception(fullConfigFilePath + " contains error", e);
        }
    }

    private void initializeAdminBoundaryLevels()
    {
        // RGC_ADMIN_BOUNDARY_LEVEL holds JSON mapping AdminLevel names to arrays of ISO2 country
        // codes, and Gson turns the keys into AdminLevel constants by name; when the key is
        // absent, fromJson receives null and the map stays null.
        String key = configuration.getString(MetaKey.RGC_ADMIN_BOUNDARY_LEVEL.name());

        Type mapType = new TypeToken<Map<AdminLevel, Set<String>>>()
        {
        }.getType();
        adminBoundaryLevelCountryMap = new Gson().fromJson(key, mapType);


    }

    private void checkParamenters() throws IllegalArgumentException
    {
    }


    public static boolean isEnableVdeFlag()
    {
        String enableVdeFlag = configuration.getString(MetaKey.ENABLE_VDE_FLAG.name());

        // Only a value equal to "true", ignoring case, enables the flag; a missing, blank or any
        // other value means false.
        if(StringUtils.isNotBlank(enableVdeFlag) && enableVdeFlag.equalsIgnoreCase("true"))
        {
            return true;
        }
        return false;
    }

    public static boolean isConfigurableService()
    {
        String enabled = configuration.getString(MetaKey.ENABLE_CONFIGURABLE_SERVICE.name());

        if(StringUtils.isNotBlank(enabled) && enabled.equalsIgnoreCase("true"))
        {
            return true;
        }
        return false;
    }


    public static List<AdminLevel> getRgcAdminBoundaryLevels(ACCountry country)
    {

        if (adminBoundaryLevelCountryMap == null)
        {
            return new ArrayList<>();
        }

        List<AdminLevel> levels = new ArrayList<>();
        // Scans every level and keeps each one whose country set lists the country's ISO2 name, so
        // a country can have several levels or none; the order follows the map Gson built.
        for (Map.Entry<AdminLevel, Set<String>> entry : adminBoundaryLevelCountryMap.entrySet())
        {
            if (entry.getValue().contains(country.getIso2Name()))
            {
                levels.add(entry.getKey());
            }
        }

        return levels;
    }


    public static boolean isRgcAdminBoundaryLevel(ACCountry country, AdminLevel level)
    {
        return getRgcAdminBoundaryLevels(country).contains(level);
    }
}
