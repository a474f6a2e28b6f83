/*
 * Reads a tab-separated model-to-country table from a classpath resource once, keeping only rows
 * for the current region. The private constructor runs during class initialization and fills four
 * lookups: model name to setting, country to setting, regions that have a special index, and
 * region to its countries. After that the getters only read these maps, and the maps stay
 * unchanged.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.SearchLogger;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class ModelConfig {

    private final static String CONFIG_FILE_NAME = "misc/onebox/model_country.txt";

    /**
     * The instance is created eagerly at class load, so the resource is read once. An unchecked
     * exception thrown while parsing fails class initialization.
     */
    private static ModelConfig instance = new ModelConfig();

    /**
     * When two rows list the same country, the later row wins.
     */
    private Map<ACCountry, ModelSetting> country2Setting = new HashMap<>();

    /**
     * Keys are lower-cased with Locale.ROOT, while getSettingByModelName looks up its argument
     * unchanged. Callers must therefore pass lower-case names.
     */
    private Map<String, ModelSetting> model2Setting = new HashMap<>();

    private Set<Region> specialIndexRegionSet = new HashSet<>();

    private Map<Region, Set<ACCountry>> region2Countries = new HashMap<>();

    public static ModelConfig getInstance() {
        return instance;
    }

    private ModelConfig() {
        InputStream is = SearchResourceLoader.getResourceAsStream(CONFIG_FILE_NAME);
        try {
            // The expected columns are: 0 model name, 1 comma-separated countries, 3
            // PrimaryPattern name, 4 region, 5 Y/N special-index flag, and an optional 6 old model
            // name. Column 2 is never read.
            LineIterator lineIt = new LineIterator(new InputStreamReader(is, "UTF-8"));
            while (lineIt.hasNext()) {
                String eachLine = lineIt.nextLine();
                // Only lines starting with # are skipped. Every other line needs at least six
                // tab-separated fields, or indexing the array throws.
                if (eachLine.startsWith("#")) {
                    continue;
                }
                String[] fields = eachLine.split("\t");

                String modelName = fields[0].toLowerCase(Locale.ROOT);
                // Countries and pattern are parsed before the region filter. Rows for other
                // regions must therefore still carry a valid PrimaryPattern name, because valueOf
                // throws IllegalArgumentException otherwise.
                List<ACCountry> countries = createCountryList(fields[1]);
                ModelSetting.PrimaryPattern primaryPattern = ModelSetting.PrimaryPattern.valueOf(fields[3]);
                String regionStr = fields[4];
                Region region = Region.parse(regionStr);

                // Because other regions' rows are skipped here, every map holds only
                // current-region data.
                if(Region.getCurrentRegion() != region){
                    continue;
                }

                boolean hasSpecialIndex = fields[5].equalsIgnoreCase("Y");
                if (hasSpecialIndex) {
                    specialIndexRegionSet.add(region);
                }

                ModelSetting ms = new ModelSetting();
                ms.setModelName(modelName);
                ms.setCountryList(countries);
                ms.setPrimaryPattern(primaryPattern);
                ms.setRegion(regionStr);
                ms.setHasSpecialIndex(hasSpecialIndex);
                if (fields.length > 6) {
                    ms.setOldModelName(fields[6]);
                }

                Set<ACCountry> countrySet  = region2Countries.get(region);
                if(countrySet == null){
                    countrySet = new HashSet<>();
                    region2Countries.put(region,countrySet);
                }

                countrySet.addAll(countries);

                model2Setting.put(modelName, ms);
                for (ACCountry country: countries) {
                    country2Setting.put(country, ms);
                }
            }
        } catch (UnsupportedEncodingException e) {
            SearchLogger.error(e.getMessage());
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Splits on commas and trims each entry, so "A, B" yields two countries in that order.
     */
    private static List<ACCountry> createCountryList(String fieldStr) {
        List<ACCountry> countryList = new ArrayList<ACCountry>();
        String[] cs = fieldStr.split(",");
        for (String c : cs) {
            countryList.add(KnowledgeUtil.getInstance().parseACCountry(c.trim()));
        }
        return countryList;
    }

    public ModelSetting getSettingByModelName(String modelName) {
        if (StringUtils.isEmpty(modelName)) return null;
        return model2Setting.get(modelName);
    }

    public ModelSetting getSettingByCountry(ACCountry country) {
        if (country == null) return null;
        return country2Setting.get(country);
    }

    /**
     * Returns the map's live values view rather than a copy.
     */
    public Collection<ModelSetting> getSettings(){
        return model2Setting.values();
    }

    public boolean hasSpecialIndexForRegion(Region region) {
        return specialIndexRegionSet.contains(region);
    }

    /**
     * Returns null for any region without loaded rows, which includes every region except the
     * current one.
     */
    public Set<ACCountry> getCountryListByRegion(Region region) {
        return region2Countries.get(region);
    }

}
