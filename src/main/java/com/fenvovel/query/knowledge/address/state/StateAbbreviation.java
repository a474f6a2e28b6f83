/*
 * Loads a tab-separated state resource for the current region once, when the class is first
 * initialized, and indexes each row as a StateAbbreviationEntity in four static maps: by country
 * plus state name, by country plus abbreviation, by bare name or abbreviation, and by id. The maps
 * are filled only in the static block. The getters of the eagerly built singleton hand out the
 * live maps themselves. If the resource is missing, nothing is loaded and a message is printed. If
 * any line throws, reading stops, the stack trace is printed, and the maps keep the rows added
 * before it.
 */
package com.fenvovel.query.knowledge.address.state;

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

/*
* This class provides methods to get the state abbreviations from a txt file.
*/
public class StateAbbreviation
{
    /**
     * Created before the maps below are assigned, which does no harm because the constructor
     * touches none of them.
     */
    private static StateAbbreviation stateAbbreviation = new StateAbbreviation();
    /**
     * Key is ISO3 name, "@", lowercased trimmed state name; the value is a list because several
     * rows, for example one per language, can share a name.
     */
    private static Map<String, List<StateAbbreviationEntity>> COUNTRY_STATE_MAPPER = new HashMap<String, List<StateAbbreviationEntity>>();
    /**
     * Key is ISO3 name, "@", lowercased trimmed abbreviation; only one entity per key is kept, so
     * a later row with the same key replaces an earlier one.
     */
    private static Map<String, StateAbbreviationEntity> COUNTRY_ABBR_MAPPER = new HashMap<String, StateAbbreviationEntity>();

    /**
     * Keyed by lowercased trimmed name or abbreviation with no country, so rows from different
     * countries that share a name or abbreviation end up in one list.
     */
    private static Map<String, List<StateAbbreviationEntity>> STATE_ABBR_MAPPER = new HashMap<String, List<StateAbbreviationEntity>>();
    /**
     * Groups every row with the same id column, used as written with no trimming or lowercasing.
     */
    private static Map<String, List<StateAbbreviationEntity>> ID_MAPPER = new HashMap<String, List<StateAbbreviationEntity>>();

    static
    {
        LineIterator it = null;
        InputStreamReader reader = null;
        try 
        {
            // The region prefix picks a per-region copy of the file under the root named by the
            // first argument.
            InputStream stream = KnowledgeUtil.getInstance().loadMiscResource("ABBR_REGION_ROOT", 
                                                                              Region.getCurrentRegion() + "/state-abbreviation.txt");
            if(stream == null)
            {
                System.out.println("No state-abbreviation config file found");
            }
            else
            {
                reader = new InputStreamReader(stream, "utf-8");
                it = new LineIterator(reader);
                String line = null;
                while(it.hasNext()) 
                {
                    line = it.nextLine();
                    // Blank lines and lines starting with "#" are skipped as comments.
                    if (!StringUtils.isEmpty(line) && !StringUtils.startsWith(line, "#"))
                    {                                                    
                        // Expects at least six columns: country, state name, language code,
                        // abbreviation, name type, id. Commons split merges adjacent tabs, so an
                        // empty column shifts later columns left. A short line throws
                        // ArrayIndexOutOfBoundsException, which ends the whole load.
                        String[] prop = StringUtils.split(line, "\t");
                        String country = prop[0];
                        String stateName = prop[1];
                        String languageCode = prop[2];
                        // The literal "null", in any case, means the row has no abbreviation, and
                        // the abbreviation-keyed maps are skipped for it.
                        String stateAbbr = StringUtils.equalsIgnoreCase(prop[3], "null") ? null : prop[3];
                        String nameType = prop[4];
                        String id = prop[5];
                        
                        // Example: country parsing to ISO3 "USA" with state " California " gives
                        // key "USA@california".
                        String key = getUniqueKey(country, stateName);
                        StateAbbreviationEntity entity = new StateAbbreviationEntity(country, languageCode, stateName, stateAbbr, nameType, id);
                        
                        // isEmpty treats both a missing key and an empty list as absent, so a
                        // fresh list is created and stored.
                        List<StateAbbreviationEntity> stateEntities = COUNTRY_STATE_MAPPER.get(key);
                        if(CollectionUtils.isEmpty(stateEntities))
                        {
                            stateEntities = new ArrayList<>();
                            COUNTRY_STATE_MAPPER.put(key, stateEntities);
                        }
                        stateEntities.add(entity);

                        stateEntities = STATE_ABBR_MAPPER.get(getStateUniqueKey(stateName));
                        if(CollectionUtils.isEmpty(stateEntities))
                        {
                            stateEntities = new ArrayList<>();
                            STATE_ABBR_MAPPER.put(getStateUniqueKey(stateName), stateEntities);
                        }
                        stateEntities.add(entity);
                        
                        if(StringUtils.isNotEmpty(stateAbbr))
                        {
                            // The same entity is also filed under its abbreviation; if name and
                            // abbreviation lowercase to the same text, it is added twice to one
                            // list.
                            stateEntities = STATE_ABBR_MAPPER.get(getStateUniqueKey(stateAbbr));
                            if (CollectionUtils.isEmpty(stateEntities))
                            {
                                stateEntities = new ArrayList<>();
                                STATE_ABBR_MAPPER.put(getStateUniqueKey(stateAbbr), stateEntities);
                            }
                            stateEntities.add(entity);
                        }                        
                        
                        if(StringUtils.isNotEmpty(stateAbbr))
                        {
                            COUNTRY_ABBR_MAPPER.put(getUniqueKey(country, stateAbbr), entity);
                        }
                        
                        stateEntities = ID_MAPPER.get(id);
                        if(CollectionUtils.isEmpty(stateEntities))
                        {
                            stateEntities = new ArrayList<>();
                            ID_MAPPER.put(id, stateEntities);
                        }
                        stateEntities.add(entity);
                    }
               }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the reader also closes the underlying stream; reader stays null when the
            // resource was missing or the failure came before it was built.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }


    /*
    * Constructor
    */
    private StateAbbreviation()
    {
        super();
    }

    /*
    * Get the single instance of this class.
    */
    public static StateAbbreviation getInstance()
    {
        return stateAbbreviation;
    }

    /**
     * Builds the same key shape that StateAbbreviationUtil assembles inline, so both sides must
     * change together.
     */
    public static String getUniqueKey(String country, String stateName)
    {
        return KnowledgeUtil.getInstance().parseACCountry(country).getIso3Name() + StateAbbreviationUtil.SPLITER_AT + 
               StringUtils.lowerCase(StringUtils.trim(stateName));
    }
    
    public static String getStateUniqueKey(String name)
    {
        return StringUtils.lowerCase(StringUtils.trim(name));
    }

    /**
     * Returns the live map, not a copy, so changes by callers affect every later lookup.
     */
    public Map<String, List<StateAbbreviationEntity>> getStateAbbreviationMapper()
    {
        return COUNTRY_STATE_MAPPER;
    }

    public Map<String, StateAbbreviationEntity> getStateAbbreviationEntityByCountryAbbr()
    {
        return COUNTRY_ABBR_MAPPER;
    }

    public Map<String, List<StateAbbreviationEntity>> getStateAbbreviationEntityByState()
    {
        return STATE_ABBR_MAPPER;
    } 
    
    public Map<String, List<StateAbbreviationEntity>> getIDMapper()
    {
        return ID_MAPPER;
    }     
}
