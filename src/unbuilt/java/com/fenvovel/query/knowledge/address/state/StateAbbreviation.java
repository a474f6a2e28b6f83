/*
 * Builds four lookup tables of state names and abbreviations once, at class load, from a
 * region-specific tab-separated resource. Each row becomes one entity, indexed by country plus
 * name, by bare name and bare abbreviation, by country plus abbreviation, and by an id column that
 * groups rows. The tables are static and are filled before getInstance can return. The accessors
 * hand out the live maps. If a row fails, loading stops, and the tables keep whatever was added
 * before that point.
 */
package com.fenvovel.query.knowledge.address.state;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class StateAbbreviation
{
    /*
     * Singleton
     */
    private StateAbbreviation()
    {

    }

    public static StateAbbreviation getInstance()
    {
        return stateAbbreviation;
    }

    private static StateAbbreviation stateAbbreviation = new StateAbbreviation();

    /**
     * The key is the country's ISO3 name, "@", and the trimmed, lower-cased state name, as built
     * by getUniqueKey.
     */
    private static Map<String, List<StateAbbreviationEntity>> COUNTRY_STATE_MAPPER = new HashMap<String, List<StateAbbreviationEntity>>();
    /**
     * Holds one entity per key, so a later row with the same country and abbreviation replaces the
     * earlier one.
     */
    private static Map<String, StateAbbreviationEntity> COUNTRY_ABBR_MAPPER = new HashMap<String, StateAbbreviationEntity>();
    /**
     * Uses both full names and abbreviations as keys without a country, so one key can collect
     * entities from several countries.
     */
    private static Map<String, List<StateAbbreviationEntity>> STATE_ABBR_MAPPER = new HashMap<String, List<StateAbbreviationEntity>>();
    /**
     * Groups the rows that share a value in the id column, in file order.
     */
    private static Map<String, List<StateAbbreviationEntity>> ID_MAPPER = new HashMap<String, List<StateAbbreviationEntity>>();

    static
    {
        InputStreamReader reader = null;
        try
        {
            InputStream is = KnowledgeUtil
                    .getInstance()
                    .loadMiscResource(
                            "ABBR_REGION_ROOT",
                            Region.getCurrentRegion() + "/" + "state-abbreviation.txt");

            // A missing resource leaves every table empty instead of failing class loading.
            if (is == null)
            {
                System.out.println("No state-abbreviation config file found");
            }
            else
            {
                reader = new InputStreamReader(is, "utf-8");
                LineIterator lineReader = new LineIterator(reader);
                while (lineReader.hasNext())
                {
                    String record = lineReader.nextLine();
                    if (StringUtils.isEmpty(record) || StringUtils.startsWith(record, "#"))
                    {
                        continue;
                    }

                    // StringUtils.split merges adjacent tabs, so an empty column shifts later
                    // fields left. A row with fewer than six tokens throws here, which ends
                    // loading through the catch below.
                    String[] tokens = StringUtils.split(record, StateAbbreviationUtil.SPLITER_TAB);
                    String countryStr = tokens[0];
                    String stateName = tokens[1];
                    String languageCode = tokens[2];
                    String abbrName =
                            StringUtils.equalsIgnoreCase(tokens[3], "null") ? null : tokens[3];
                    String nameType = tokens[4];
                    String id = tokens[5];
                    String key = getUniqueKey(countryStr, stateName);

                    StateAbbreviationEntity stateAbbreviationEntity = new StateAbbreviationEntity(
                            countryStr, languageCode, stateName, abbrName, nameType, id);

                    List<StateAbbreviationEntity> values = COUNTRY_STATE_MAPPER.get(key);
                    // A list is created for a key on its first row and appended to afterwards,
                    // which keeps file order.
                    if (CollectionUtils.isEmpty(values))
                    {
                        values = new ArrayList<StateAbbreviationEntity>();
                        COUNTRY_STATE_MAPPER.put(key, values);
                    }

                    values.add(stateAbbreviationEntity);

                    // mapping state
                    List<StateAbbreviationEntity> stateValues =
                            STATE_ABBR_MAPPER.get(getStateUniqueKey(stateName));
                    if (CollectionUtils.isEmpty(stateValues))
                    {
                        stateValues = new ArrayList<StateAbbreviationEntity>();
                        STATE_ABBR_MAPPER.put(getStateUniqueKey(stateName), stateValues);
                    }

                    stateValues.add(stateAbbreviationEntity);

                    // mapping abbr
                    if (StringUtils.isNotEmpty(abbrName))
                    {
                        List<StateAbbreviationEntity> stateAbbrValues =
                                STATE_ABBR_MAPPER.get(getStateUniqueKey(abbrName));
                        if (CollectionUtils.isEmpty(stateAbbrValues))
                        {
                            stateAbbrValues = new ArrayList<StateAbbreviationEntity>();
                            STATE_ABBR_MAPPER.put(getStateUniqueKey(abbrName), stateAbbrValues);
                        }

                        stateAbbrValues.add(stateAbbreviationEntity);
                    }

                    // mapping to obj
                    if (StringUtils.isNotEmpty(abbrName))
                    {
                        COUNTRY_ABBR_MAPPER.put(getUniqueKey(countryStr, abbrName),
                                stateAbbreviationEntity);
                    }

                    List<StateAbbreviationEntity> stateAbbreviationEntityList =
                            ID_MAPPER.get(id);
                    if (CollectionUtils.isEmpty(stateAbbreviationEntityList))
                    {
                        stateAbbreviationEntityList = new ArrayList<StateAbbreviationEntity>();
                        ID_MAPPER.put(id, stateAbbreviationEntityList);
                    }

                    stateAbbreviationEntityList.add(stateAbbreviationEntity);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure ends the whole load, and the tables keep the rows added before it.
            e.printStackTrace();
        }
        finally
        {
            if (null != reader)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getUniqueKey(String countryStr, String stateName)
    {
        // ACCountry.parse runs on the raw country column. The name part is trimmed and
        // lower-cased, so " Texas" and "texas" share a key.
        return ACCountry.parse(countryStr).getIso3Name() + StateAbbreviationUtil.SPLITER_AT
                + StringUtils.lowerCase(StringUtils.trim(stateName));
    }

    public static String getStateUniqueKey(String stateName)
    {
        return StringUtils.lowerCase(StringUtils.trim(stateName));
    }

    /**
     * Returns the live map, so any change made by a caller affects every later lookup.
     */
    public Map<String, List<StateAbbreviationEntity>> getStateAbbreviationMapper(){
        return COUNTRY_STATE_MAPPER;
    }

    public Map<String, StateAbbreviationEntity> getStateAbbreviationEntityByCountryAbbr(){
        return COUNTRY_ABBR_MAPPER;
    }

    public Map<String, List<StateAbbreviationEntity>> getStateAbbreviationEntityByState(){
        return STATE_ABBR_MAPPER;
    }

    public Map<String, List<StateAbbreviationEntity>> getIDMapper()
    {
        return ID_MAPPER;
    }
}
