/*
 * Decides whether an administrative area, given by its names and a point, counts as a top admin,
 * using a per-country table loaded from a resource file. getInstance keeps one instance per
 * region, and creating one loads that region's file into the static topAdmins map, which every
 * instance shares and which is keyed only by country. getTopAdmin finds a table entry by name
 * match or, failing that for an entry, by nearness of the point; isTopAdmin then tests that
 * entry's admin types, name count and population.
 */
package com.fenvovel.onboard.index.address.admin.utils.impl;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.index.address.admin.TopAdmin;
import com.fenvovel.onboard.index.address.admin.utils.TopAdminUtils;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TopAdminUtil implements TopAdminUtils
{

    private final static Logger logger = Logger.getLogger(TopAdminUtil.class);

    private static final int TOP_ADMIN_TOLERANCE_DISTANCE = 100;

    /**
     * If a poi's locale count larger than the threshold, it is a top admin.
     */
    public static final int TOP_ADMIN_LANGUAGE_COUNT = 5;

    /**
     * Population above which an entry counts as a top admin, except when the current region is CN.
     */
    public static final int TOP_ADMIN_POPULATION = 100000;

    /**
     * Shared by every instance and filled by initialize; loading a second region adds its
     * countries to the same map rather than replacing it. Each country maps to a HashSet, so equal
     * entries collapse according to TopAdmin's equality.
     */
    private static Map<ACCountry, Collection<TopAdmin>> topAdmins = new ConcurrentHashMap<ACCountry, Collection<TopAdmin>>();

    /**
     * One instance per region, filled lazily by the getInstance methods.
     */
    private static Map<Region, TopAdminUtil> instanceMap = new HashMap<Region, TopAdminUtil>();

    /**
     * Same lazy lookup as getInstance(Region), for the current region; the first call for a region
     * also loads that region's file into topAdmins.
     */
    public static TopAdminUtil getInstance()
    {
        Region region = Region.getCurrentRegion();
        TopAdminUtil topAdminUtil = instanceMap.get(region);
        if(topAdminUtil == null)
        {
            topAdminUtil = instantiate(region);
            instanceMap.put(region, topAdminUtil);
        }

        return topAdminUtil;
    }

    public static TopAdminUtil getInstance(Region region)
    {
        TopAdminUtil topAdminUtil = instanceMap.get(region);
        if(topAdminUtil == null)
        {
            topAdminUtil = instantiate(region);
            instanceMap.put(region, topAdminUtil);
        }

        return topAdminUtil;
    }

    /**
     * The instance holds no state of its own; initialize fills the static table that its methods
     * read.
     */
    protected static TopAdminUtil instantiate(Region region)
    {
        TopAdminUtil topAdminUtil = new TopAdminUtil();
        initialize(region);
        return topAdminUtil;
    }

    private static void initialize(Region region)
    {
        // The resource path is TopAdmin/<REGION>_TopAdmin.txt, with the region name upper-cased,
        // one entry per line.
        InputStream defaultTopAdminFile = SearchResourceLoader.getResourceAsStream(
                "TopAdmin" + File.separator + region.getRegionName().toUpperCase(Locale.ROOT) + "_TopAdmin.txt");

        BufferedReader reader = new BufferedReader(new InputStreamReader(defaultTopAdminFile));
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Lines are lower-cased before parsing, which is why isNameMatch lower-cases its
                // inputs before looking them up.
                line = line.toLowerCase(Locale.ROOT);
                TopAdmin topAdmin = TopAdmin.readFromLine(line);
                Collection<TopAdmin> collection = topAdmins.get(topAdmin.getCountry());
                if(collection == null)
                {
                    collection = new HashSet<TopAdmin>();
                    topAdmins.put(topAdmin.getCountry(), collection);
                }

                collection.add(topAdmin);
            }
        }
        catch (IOException e)
        {
            // A read error is logged and ends the load, keeping the entries read so far.
            logger.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                // Closing in finally releases the stream whether the loop ended normally or by
                // error.
                reader.close();
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isTopAdmin(GeoPoint point, ACCountry country, String state)
    {
        return isTopAdmin(point, country, state, null, null, null);
    }

    @Override
    public boolean isTopAdmin(GeoPoint point, ACCountry country, String state, String county)
    {
        return isTopAdmin(point, country, state, county, null, null);
    }

    @Override
    public boolean isTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city)
    {
        return isTopAdmin(point, country, state, county, city, null);
    }

    /**
     * Once an entry is found, any one of three tests is enough: a non-empty admin type set, more
     * than TOP_ADMIN_LANGUAGE_COUNT names (6 qualifies, 5 does not), or a population above
     * TOP_ADMIN_POPULATION. The population test is skipped when the current region is CN, so there
     * an entry of 150000 people with 3 names and no admin types gives false.
     */
    @Override
    public boolean isTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city,
            String locality)
    {
        TopAdmin topAdmin = getTopAdmin(point, country, state, county, city, locality);
        if(topAdmin == null)
        {
            return false;
        }

        if(CollectionUtils.isNotEmpty(topAdmin.getAdminTypeSet()))
        {
            return true;
        }
        else if(topAdmin.getNameCount() > TOP_ADMIN_LANGUAGE_COUNT)
        {
            return true;
        }
        else if(topAdmin.getPopulation() > TOP_ADMIN_POPULATION && !Region.is(Region.CN))
        {
            return true;
        }
        return false;
    }

    @Override
    public TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state)
    {
        return getTopAdmin(point, country, state, null, null, null);
    }

    @Override
    public TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state, String county)
    {
        return getTopAdmin(point, country, state, county, null, null);
    }

    @Override
    public TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city)
    {
        return getTopAdmin(point, country, state, county, city, null);
    }

    /**
     * Returns null when the country has no loaded entries or none matches. Each entry is tried by
     * name and then by distance before moving on, so an earlier entry that is only close wins over
     * a later one whose names match; HashSet iteration order is unspecified, so which entry comes
     * first is not fixed.
     */
    @Override
    public TopAdmin getTopAdmin(GeoPoint point, ACCountry country, String state, String county, String city,
            String locality)
    {
        Collection<TopAdmin> collection = topAdmins.get(country);
        if(collection != null)
        {
            for (TopAdmin topAdmin : collection)
            {
                if(isNameMatch(topAdmin, state, county, city, locality))
                {
                    return topAdmin;
                }

                if(isPointClose(point, topAdmin, state, county, city, locality))
                {
                    logger.warn("Calculate top admin found close point, add to top admin for record, country:" + country
                            .getIso3Name() + ", state:" + state + ", county:" + county + ", city:" + city
                                    + ", locality:" + locality + ", close top admin in configuration: " + topAdmin
                                            .generateLine());
                    return topAdmin;
                }
            }
        }

        return null;
    }

    /**
     * Each level must agree with the entry: a given name must be among the entry's names for that
     * level, and a blank input is accepted only if the entry has no names there. For example state
     * "Texas" against state names {"texas"}, with the other inputs blank and the entry holding
     * none of them, gives true; adding city "Austin" then fails because the entry's city set lacks
     * it.
     */
    protected Boolean isNameMatch(TopAdmin topAdm, String state, String county, String city, String locality)
    {
        if(StringUtils.isNotBlank(state) && !topAdm.getStateNames().contains(state.toLowerCase(Locale.ROOT))
                || StringUtils.isBlank(state) && CollectionUtils.isNotEmpty(topAdm.getStateNames()))
        {
            return false;
        }

        if(StringUtils.isNotBlank(county) && !topAdm.getCountyNames().contains(county.toLowerCase(Locale.ROOT))
                || StringUtils.isBlank(county) && CollectionUtils.isNotEmpty(topAdm.getCountyNames()))
        {
            return false;
        }

        if(StringUtils.isNotBlank(city) && !topAdm.getCityNames().contains(city.toLowerCase(Locale.ROOT))
                || StringUtils.isBlank(city) && CollectionUtils.isNotEmpty(topAdm.getCityNames()))
        {
            return false;
        }

        if(StringUtils.isNotBlank(locality) && !topAdm.getLocalityNames().contains(locality.toLowerCase(Locale.ROOT))
                || StringUtils.isBlank(locality) && CollectionUtils.isNotEmpty(topAdm.getLocalityNames()))
        {
            return false;
        }

        return true;
    }

    /**
     * Rejects the entry when the input lacks a level the entry defines, checked from locality up
     * to state. Unlike isNameMatch, names that are given are not compared, and a whitespace-only
     * name counts as given because isEmpty is used.
     */
    protected Boolean isPointClose(GeoPoint point, TopAdmin topAdm, String state, String county, String city,
            String locality)
    {
        if(StringUtils.isEmpty(locality) && topAdm.hasLocalities())
            return false;
        if(StringUtils.isEmpty(city) && topAdm.hasCities())
            return false;
        if(StringUtils.isEmpty(county) && topAdm.hasCounties())
            return false;
        if(StringUtils.isEmpty(state) && topAdm.hasStates())
            return false;

        // The bound is strict, in the units of GeoPoint.distance. A missing point is never close.
        return point != null && point.distance(topAdm.getPoint()) < TOP_ADMIN_TOLERANCE_DISTANCE;
    }
}
