/*
 * Loads two region-specific top-city resources into static tables and answers whether a city
 * counts as top. The first resource is named after the region passed to getInstance; it is
 * lower-cased and parsed line by line into TopCityInfo entries keyed by id plus the country's
 * lower-cased getIso3Name. The second resource, chosen by Region.getCurrentRegion, fills a set of
 * country_city_province keys. Both tables are static, so every region's instance adds into the
 * same map and set. Missing resources and bad lines are printed and skipped, not thrown.
 */
package com.fenvovel.onboard.index.address.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Class to differentiate top cities and non top cities.
 */
public class TopCity {
    /**
     * Holds one instance per region, created on first request. The data it loads lives in the
     * static tables below, not in the instance.
     */
    private static Map<Region, TopCity> instanceMap = new HashMap<Region, TopCity>();
    private static TopCity city = new com.fenvovel.onboard.index.address.admin.TopCity();

    private TopCity() {
    }

    public static TopCity getInstance( Region region )
    {
        TopCity city;
        // initialize runs inside the lock, so loads happen one at a time, and each region's files
        // are read only on its first request.
        synchronized ( instanceMap )
        {
            city = instanceMap.get( region );
            if ( city == null )
            {
                city = new TopCity();
                city.initialize( region );
                instanceMap.put( region, city );
            }
        }
        return city;
    }

    /**
     * Shared by all instances; it maps a getTopCityKey key to its parsed row. A later row with the
     * same key replaces an earlier one.
     */
    private static Map<String, TopCityInfo> TOPCITY_MAPPER = new HashMap<String, TopCityInfo>();
    private static Set<String> TOPCITY_SET = new HashSet<String>();
    /**
     * Column positions in each pipe-separated row of the region's top-city file, which must have
     * exactly eight columns.
     */
    private static final int INDEX_CITY = 0;
    private static final int INDEX_COUNTRY = 1;
    private static final int INDEX_UNIDB_ID = 2;
    private static final int INDEX_IS_CAPITAL_COUNTRY = 3;
    private static final int INDEX_IS_ORDER1_CAPITAL = 4;
    private static final int INDEX_IS_ORDER2_CAPITAL = 5;
    private static final int INDEX_POPULATION = 6;
    private static final int INDEX_NAME_COUNT = 7;

    private void initialize( Region region )
    {
        InputStreamReader reader = null;
        try {
            // For a region whose string form is R, the path is search/R/R_top_cities.txt.
            String path = "search/" + region + "/" + region + "_top_cities" + ".txt";
            InputStream inputStream = SearchResourceLoader.getResourceAsStream( path );
            if (inputStream == null) {
                System.out.println("Please check if current region has the top city config file....");
            }
            else
            {
                reader = new InputStreamReader( inputStream, "utf-8" );
                LineIterator it = new LineIterator( reader );
                while ( it.hasNext() )
                {
                    try
                    {
                        // Lower-casing the whole line makes header detection, the "y" capital
                        // flags and the id part of the key all insensitive to case.
                        String line = it.nextLine().toLowerCase(Locale.ROOT);
                        if ( StringUtils.isBlank(line) )
                        {// empty line
                            continue;
                        }

                        //handle the header
                        if (StringUtils.startsWith(line, "city|country|") )
                        {
                            continue;
                        }


                        TopCityInfo topCityInfo = parseLine(line);
                        // Rows rejected by parseLine, or whose country does not parse, are
                        // skipped. The per-line try keeps one bad row from stopping the rest.
                        if(null == topCityInfo || null == topCityInfo.getCountry()) {
                            continue;
                        }
                        if( null != topCityInfo) {
                            String topCityKey = getTopCityKey(topCityInfo.getUniDbId(),topCityInfo.getCountry());
                            TOPCITY_MAPPER.put(topCityKey , topCityInfo);
                        }
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }



        try
        {
            // This path uses Region.getCurrentRegion, not the region argument, so every instance
            // reads the same file into the same set.
            String path = "search/" + Region.getCurrentRegion() + "/" + "TopCity" + ".txt";
            InputStream inputStream = SearchResourceLoader.getResourceAsStream( path );
            if ( inputStream == null )
            {
                System.out.println("Please check if current region has the top city config file: " + path);
            }
            else
            {
                reader = new InputStreamReader( inputStream, "utf-8" );
                LineIterator it = new LineIterator( reader );
                while ( it.hasNext() )
                {
                    try
                    {
                        String line = it.nextLine();
                        if ( StringUtils.isBlank( line ) )
                        {// empty line
                            continue;
                        }

                        // StringUtils.split merges adjacent separators and drops empty cells, so a
                        // row with an empty column ends up with fewer than three cells and is
                        // skipped. The columns are country, province, city.
                        String[] cells = StringUtils.split( line, "|");
                        if( cells.length != 3 )
                        {
                            continue;
                        }

                        String topCityKey = getTopCitySetKey(cells[0], cells[2], cells[1]);
                        if( StringUtils.isNotEmpty(topCityKey) )
                        {
                            TOPCITY_SET.add(topCityKey);
                        }
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Builds the key as getIso2Name, city and province joined by underscores, with city and
     * province lower-cased. For example, a country whose getIso2Name is "XX", with city "Foo" and
     * province "Bar", gives "XX_foo_bar". Any exception, such as one from an unparsed country,
     * yields an empty string, which initialize does not add.
     */
    private static String getTopCitySetKey(String country, String city, String province)
    {
        try
        {
            ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
            String lowerCity = city.toLowerCase();
            String lowerProvince = province.toLowerCase();

            return new StringBuilder().append(acCountry.getIso2Name()).append("_").append(lowerCity).append("_").append(lowerProvince).toString();
        }catch (Exception e ) {
            return "";
        }
    }





    /**
     * The arguments arrive as country, province, city, and the call reorders them to
     * getTopCitySetKey's country, city, province. Because it reads the static set, it finds
     * nothing until some instance has been loaded.
     */
    public static boolean isInTopCitySet(String country, String province, String city )
    {
        String topCitySetKey = getTopCitySetKey(country, city, province );
        return TOPCITY_SET.contains(topCitySetKey);
    }

    /**
     * Matches when the trimmed first argument plus the country's lower-cased getIso3Name equals a
     * stored key, and initialize builds those keys from the id column. A null country throws
     * NullPointerException inside getTopCityKey; that is caught, printed and reported as false.
     */
    public boolean isTopCity( ACCountry country, String cityName)
    {
    try {
        return TOPCITY_MAPPER.containsKey(getTopCityKey(cityName, country));
    } catch (NullPointerException e) {
        System.out.println("Can't get infor for : "+country+":"+cityName);
        return false;
    }
    }

    /**
     * Needs exactly eight cells after StringUtils.split, which drops empty cells, so a row with
     * any empty column is rejected with null. Capital flags are set only for "y" or "Y".
     * NumberUtils.toInt turns a non-numeric population or name count into 0.
     */
    private static TopCityInfo parseLine(String line) {
        TopCityInfo topCityInfo = new TopCityInfo();
        String[] arr = StringUtils.split(line, "|");
        if(arr.length != 8) {
            System.out.println("Faile to add top city : "+line);
            return null;
        }
        topCityInfo.setCity(arr[INDEX_CITY]);
        String countryName = arr[INDEX_COUNTRY];
        ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryName);
        topCityInfo.setCountry(country);
        topCityInfo.setUniDbId(arr[INDEX_UNIDB_ID]);
        String order0 = arr[INDEX_IS_CAPITAL_COUNTRY];
        if("Y".equalsIgnoreCase(order0)) {
            topCityInfo.setCapitalCountry(true);
        }
        String order1 = arr[INDEX_IS_ORDER1_CAPITAL];
        if("Y".equalsIgnoreCase(order1)){
            topCityInfo.setOrder1Capital(true);
        }

        String order2 =arr[INDEX_IS_ORDER2_CAPITAL];
        if("Y".equalsIgnoreCase(order2)) {
            topCityInfo.setOrder2Capital(true);
        }
        topCityInfo.setPopulation(NumberUtils.toInt(arr[INDEX_POPULATION]));
        topCityInfo.setNameCount(NumberUtils.toInt(arr[INDEX_NAME_COUNT]));

        return topCityInfo;
    }

    /**
     * Concatenates with no separator, so id "123" and a country whose getIso3Name is "ABC" give
     * "123abc". Only the first part is trimmed, and a null first part becomes empty.
     */
    public static String getTopCityKey(String city, ACCountry country)
    {
        return StringUtils.trimToEmpty(city) + country.getIso3Name().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the live shared static map, which holds rows from every region loaded so far.
     */
    public Map<String, TopCityInfo> getTopCityMap(){
        return this.TOPCITY_MAPPER;
    }

}
