/*
 * Reads a tab-separated model/country resource once, when the class is initialized, into a
 * singleton. Each line becomes a ModelSetting indexed by model name and by each of its countries.
 * Each line also adds its countries to its region's set and, when flagged, marks the region as
 * having a special index. The getters only read these maps afterwards.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class ModelConfig {

    private static final String CONFIG_FILE_NAME = "misc/onebox/model_country.txt";

    /**
     * The instance is built during class initialization. A missing resource or malformed line
     * therefore surfaces as an initialization error on first use of the class.
     */
    private static ModelConfig instance = new ModelConfig();

    private Map<ACCountry, ModelSetting> country2Setting = new HashMap<ACCountry, ModelSetting>();

    private Map<String, ModelSetting> model2Setting = new HashMap<String, ModelSetting>();

    private Set<Region> specialIndexRegionSet = new HashSet<Region>();

    private Map<Region, Set<ACCountry>> region2Countries = new HashMap<Region, Set<ACCountry>>();

    public static ModelConfig getInstance() {
        return instance;
    }

    private ModelConfig() {
        InputStream in = SearchResourceLoader.getResourceAsStream(CONFIG_FILE_NAME);
        LineIterator li = new LineIterator(new InputStreamReader(in));
        try {

        while (li.hasNext()) {

            String line = li.nextLine();

            // Only lines starting with # are skipped. Every other line must have at least six
            // tab-separated fields.
            if (line.startsWith("#")) {
                continue;
            }

            String[] segs = line.split("\t");
            // Names are stored lowercased, but getSettingByModelName does not lowercase its
            // argument. Lookups must therefore already use lowercase names.
            String modelName = segs[0].toLowerCase();
            List<ACCountry> countryList = createCountryList(segs[1]);
            // valueOf needs the exact constant name, such as AdminFirst; anything else throws
            // IllegalArgumentException.
            ModelSetting.PrimaryPattern primaryPattern = ModelSetting.PrimaryPattern.valueOf(segs[3]);
            String regionText = segs[4];
            Region region = Region.parse(regionText);
            // The flag is Y in either case; any other value means no special index.
            boolean hasSpecialIndex = segs[5].equalsIgnoreCase("Y");
            if (hasSpecialIndex) {
                specialIndexRegionSet.add(region);
            }

            ModelSetting setting = new ModelSetting();
            setting.setModelName(modelName);
            setting.setCountryList(countryList);
            setting.setPrimaryPattern(primaryPattern);
            setting.setRegion(regionText);
            setting.setHasSpecialIndex(hasSpecialIndex);

            // A region's set accumulates the countries of every model line that names that region.
            Set<ACCountry> countryListOfRegion = region2Countries.get(region);
            if (countryListOfRegion == null) {
                countryListOfRegion = new HashSet<ACCountry>();
                region2Countries.put(region, countryListOfRegion);
            }
            countryListOfRegion.addAll(countryList);

            // A repeated model name replaces the earlier setting. A country listed by two lines
            // maps to the setting from the later line.
            model2Setting.put(modelName, setting);
            for (ACCountry country : countryList) {
                country2Setting.put(country, setting);
            }
        }
        } finally {
            // Runs in finally so the reader is closed even when a line fails to parse.
            LineIterator.closeQuietly(li);
        }
    }

    private static List<ACCountry> createCountryList(String countryListText) {
        List<ACCountry> countryList = new ArrayList<ACCountry>();
        // Countries are comma-separated and trimmed, so "A, B" yields two entries, each parsed
        // with ACCountry.parse.
        String[] countryText = countryListText.split(",");
        for (String seg : countryText) {
            countryList.add(ACCountry.parse(seg.trim()));
        }

        return countryList;
    }

    public ModelSetting getSettingByModelName(String modelName) {
        // A null or empty name returns null without touching the map.
        if (StringUtils.isEmpty(modelName)) {
            return null;
        }

        return model2Setting.get(modelName);
    }

    public ModelSetting getSettingByCountry(ACCountry country) {
        if (country == null) {
            return null;
        }

        return country2Setting.get(country);
    }

    public Collection<ModelSetting> getSettings() {
        // Returns the map's live values view, not a copy.
        return model2Setting.values();
    }

    public boolean hasSpecialIndexForRegion(Region region) {
        return specialIndexRegionSet.contains(region);
    }

    public Set<ACCountry> getCountryListByRegion(Region region) {
        // Returns the stored set itself, or null for a region that no line names.
        return region2Countries.get(region);
    }
}
