/*
 * Loads a tab-separated county abbreviation table for the current region once, when the class
 * initializes, and serves it from two in-memory maps. Each row becomes one entity. It is appended
 * to a list keyed by the country's ISO3 name, "@" and the trimmed, lower-cased county name, and to
 * a list keyed by its id column. Rows that share a name or an id therefore accumulate rather than
 * overwrite. The single instance only hands out these maps, and nothing reloads them after class
 * initialization.
 */
package com.fenvovel.query.knowledge.address.county;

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

/**
 * Loads county abbreviations, indexed by country/name key and by id
 */
public class CountyAbbreviation {
    /**
     * Created before the maps below are initialized, which is harmless because the constructor
     * touches no state.
     */
    private static CountyAbbreviation countyAbbreviation = new CountyAbbreviation();
    /**
     * For example, a row naming " Kent " under a country whose ISO3 name is GBR is stored under
     * "GBR@kent"; each list keeps its rows in file order.
     */
    private static  Map<String, List<CountyAbbreviationEntity>> abbrMapper = new HashMap<String, List<CountyAbbreviationEntity>>();
    /**
     * Keyed by the raw id column; rows sharing an id are grouped in file order, and the util reads
     * this map to gather every name of one county.
     */
    private static Map<String, List<CountyAbbreviationEntity>> idMapper = new HashMap<String, List<CountyAbbreviationEntity>>();
    static {
        // index each entry both by country/name key and by id
        InputStreamReader reader = null;
        // A line that fails to load, such as one with fewer than six fields, is skipped and the
        // remaining rows still load.
        try {
            // The path is the current region followed by the file name, resolved under the
            // ABBR_REGION_ROOT resource root; a missing file leaves both maps empty rather than
            // failing class loading.
            InputStream ins = KnowledgeUtil.getInstance()
                    .loadMiscResource("ABBR_REGION_ROOT", Region.getCurrentRegion() + "/" + "county-abbreviation.txt");
            if (ins == null) {
                System.out.println("No county-abbreviation config file found");
            } else {
                // Decoded as UTF-8 whatever the platform default, so non-ASCII county names
                // produce the same keys everywhere.
                reader = new InputStreamReader(ins, "utf-8");
                LineIterator iterator = new LineIterator(reader);
                while (iterator.hasNext()) {
                    String line = iterator.nextLine();
                    if (StringUtils.isEmpty(line)) {
                        continue;
                    }
                    if (StringUtils.startsWith(line, "#")) {
                        continue;
                    } else {
                        try {
                        // StringUtils.split merges adjacent tabs, so an empty column shifts later
                        // fields left instead of yielding an empty string; columns beyond the
                        // sixth are ignored.
                        String[] fields = StringUtils.split(line, CountyAbbreviationUtil.SPLITER_TAB);
                        String country = fields[0];
                        String countyName = fields[1];
                        String languageCode = fields[2];
                        // The literal text null, in any case, marks a row without an abbreviation;
                        // such rows are still indexed, but both lookups drop them by emptiness.
                        String countyAbbr = StringUtils.equalsIgnoreCase(fields[3], "null") ? null : fields[3];
                        String nameType = fields[4];
                        String id = fields[5];
                        CountyAbbreviationEntity entity = new CountyAbbreviationEntity(country, languageCode, countyName, countyAbbr, nameType, id);
                        // The key is built before either map is touched, so a row that fails here
                        // leaves neither map changed.
                        String uniqueKey = getUniqueKey(country, countyName);
                        List<CountyAbbreviationEntity> entitylist = abbrMapper.get(uniqueKey);
                        // The list is created on the first sight of a key and reused afterwards,
                        // so duplicate keys append rather than replace.
                        if(CollectionUtils.isEmpty(entitylist)){
                            entitylist = new ArrayList<CountyAbbreviationEntity>();
                            abbrMapper.put(uniqueKey, entitylist);
                        }
                        entitylist.add(entity);

                        List<CountyAbbreviationEntity> idEntityList = idMapper.get(id);
                        if(CollectionUtils.isEmpty(idEntityList)){
                            idEntityList = new ArrayList<CountyAbbreviationEntity>();
                            idMapper.put(id, idEntityList);
                        }
                        idEntityList.add(entity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure outside a single row, such as a read error, stops loading but keeps the
            // rows already read, and class initialization still succeeds.
            e.printStackTrace();
        }finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private CountyAbbreviation() {
    }

    public static CountyAbbreviation getInstance(){
        return countyAbbreviation;
    }


    /**
     * Must match the key that CountyAbbreviationUtil builds inline, or its lookups miss.
     */
    private static String getUniqueKey(String country, String countyName){
        // The country column must parse to an ACCountry, or the row is skipped.
        return KnowledgeUtil.getInstance().parseACCountry(country).getIso3Name() + CountyAbbreviationUtil.SPLITER_AT + StringUtils.lowerCase(StringUtils.trim(countyName));
    }

    /**
     * Returns the live map rather than a copy, so a caller that modifies it changes what every
     * later lookup sees.
     */
    public Map<String, List<CountyAbbreviationEntity>> getCountyAbbreviationMapper() {
        return abbrMapper;
    }

    public Map<String, List<CountyAbbreviationEntity>> getIDMapper() {
        return idMapper;
    }

    /**
     * Prints the entries loaded for a sample id
     *
     * @param args
     */
    public static void main(String[] args) {
       System.out.println(CountyAbbreviation.getInstance().getIDMapper().get("191335"));
    }
}
