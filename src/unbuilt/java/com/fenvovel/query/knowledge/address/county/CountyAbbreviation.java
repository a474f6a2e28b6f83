/*
 * Loads a tab-separated county abbreviation table once, when the class is initialised, and serves
 * it through one shared instance. The static block reads the resource for the current region and
 * builds one entity per non-comment line. It files each entity in two maps: one keyed by the
 * country's ISO3 name plus the normalised county name, the other grouping entities by id. Callers
 * reach both maps through the getters, and any lookup must build its key the same way getUniqueKey
 * does.
 */
package com.fenvovel.query.knowledge.address.county;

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

public class CountyAbbreviation {

    private static CountyAbbreviation countyAbbreviation = new CountyAbbreviation();
    private CountyAbbreviation(){}

    public static CountyAbbreviation getInstance(){
        return countyAbbreviation ;
    }

    /**
     * Keyed by getUniqueKey; a later line with the same country and normalised name replaces the
     * earlier entity.
     */
    private static Map<String, CountyAbbreviationEntity> abbrMapper =
            new HashMap<String, CountyAbbreviationEntity>();

    /**
     * Groups the entities sharing an id in file order, so every name of one county can be reached
     * from any one of them.
     */
    private static Map<String, List<CountyAbbreviationEntity>> idMapper =
            new HashMap<String, List<CountyAbbreviationEntity>>();

    static {
        LineIterator lineReader;
        // Declared outside the try so the finally block can close it; it stays null when no
        // resource is found.
        InputStreamReader reader = null;
        try {
            InputStream inputStream =
                    KnowledgeUtil
                            .getInstance()
                            .loadMiscResource(
                                    "ABBR_REGION_ROOT" + Region.getCurrentRegion() + "/",
                                    "county-abbreviation.txt");
            // A missing resource leaves both maps empty instead of failing class initialisation.
            if (inputStream == null) {
                System.out.println("No county-abbreviation config file found");
            } else {
                reader = new InputStreamReader(inputStream, "utf-8");
                lineReader = new LineIterator(reader);
                while (lineReader.hasNext()) {
                    String record = lineReader.nextLine();
                    if (StringUtils.isEmpty(record) || StringUtils.startsWith(record, "#")) {
                        continue;
                    }

                    // tab-separated: country, county name, language, abbreviation, name type, id
                    String[] tokens = StringUtils.split(record, CountyAbbreviationUtil.SPLITER_TAB);
                    // StringUtils.split merges adjacent tabs, so an empty field shifts the later
                    // fields left. A record with fewer than six fields throws here, and the catch
                    // below ends the load, keeping the entries read so far.
                    String countryStr = tokens[0];
                    String countyName = tokens[1];
                    String languageCode = tokens[2];
                    // The literal text null, in any case, marks a county with no abbreviation.
                    String abbrName =
                            StringUtils.equalsIgnoreCase(tokens[3], "null") ? null : tokens[3];
                    String nameType = tokens[4];
                    String id = tokens[5];
                    String key = getUniqueKey(countryStr, countyName);

                    CountyAbbreviationEntity abbreviationEntity =
                            new CountyAbbreviationEntity(countryStr, languageCode, countyName, abbrName,
                                    nameType, id);
                    abbrMapper.put(key, abbreviationEntity);

                    List<CountyAbbreviationEntity> countyAbbreviationEntityList = idMapper.get(id);
                    // Creates the list the first time an id is seen; later entities with that id
                    // are appended to the same list.
                    if (CollectionUtils.isEmpty(countyAbbreviationEntityList)) {
                        countyAbbreviationEntityList = new ArrayList<CountyAbbreviationEntity>();
                        idMapper.put(id,countyAbbreviationEntityList);
                    }
                    countyAbbreviationEntityList.add(abbreviationEntity);
                }
            }
        } catch (Exception e) {
            // Any exception is only printed, so the class still loads with whatever was read
            // before it.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Trims and lowercases the name so lookups ignore case and surrounding spaces; for a country
     * whose ISO3 name is GBR and the name " Kent ", the key is GBR@kent.
     */
    private static String getUniqueKey(String countryStr, String name) {
        return ACCountry.parse(countryStr).getIso3Name() + CountyAbbreviationUtil.SPLITER_AT
                + StringUtils.lowerCase(StringUtils.trim(name));
    }

    /**
     * Returns the static map itself, so every caller sees the same entries.
     */
    public Map<String, CountyAbbreviationEntity> getCountyAbbreviationMapper(){
        return  abbrMapper;
    }

    public Map<String, List<CountyAbbreviationEntity>> getIDMapper(){
        return  idMapper;
    }
}
