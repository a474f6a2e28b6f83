/*
 * Loads the region's Creator.xml once, in the static initializer, into static lookup tables that
 * index-building code queries by dataset, country and state. For each Country node whose name and
 * dataset both parse, it records whether counties or a city hierarchy are needed. It then reads
 * each State node's file list, PF file list and aliases into StateConfig objects. States marked
 * create go into a list per dataset and country, and every state also goes into a flat map keyed
 * by dataset, country and state name. Nothing changes the tables after loading.
 */
package com.fenvovel.onboard.index.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.index.address.datatype.StateConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CreatorConfigHelper {
    private static final Logger logger = Logger.getLogger(CreatorConfigHelper.class);

    private static final String creatorConfig = "Creator.xml";
    private static final String countryKey = "Country";
    private static final String stateKey = "State";
    private static final String aliasNameKey = "Alias";
    private static final String fileKey = "File";
    private static final String pfFileKey = "PF";

    private static final String ATTR_CITY_HIERARCHY = "[@cityHierarchy]";

    /**
     * Overwritten for each country node whose name parses, so after loading it holds the last such
     * node's dataset, or null if that dataset did not parse; getDataSet returns this value.
     */
    private static DataSet dataset;
    /**
     * Keyed by the string forms of dataset and country joined with an underscore; holds only
     * states with create set, in file order, and a pair with no such state has no entry.
     */
    private static final Map<String, List<StateConfig>> StateConfigMap = new HashMap<>();
    /**
     * Keyed by dataset, country and state name joined with underscores and upper-cased, so lookups
     * ignore case; holds every state, created or not, built without the alias list, and a later
     * state with the same key replaces the earlier one.
     */
    private static final Map<String, StateConfig> AllStateConfigMap = new HashMap<>();
    private static final Set<String> needCountyCountries = new HashSet<>();
    /**
     * Keyed by ISO3 name alone, so the flag holds for that country in every dataset.
     */
    private static final Set<String> needCityHierarchyCountries = new HashSet<>();

    static {
        String config = "search/" + Region.getCurrentRegion() + "/" + creatorConfig;
        try {
            XMLConfiguration xmlConfig = new XMLConfiguration();
            xmlConfig.load(CreatorConfigHelper.class.getClassLoader().getResourceAsStream(config));
            List<HierarchicalConfiguration> countryNodes = xmlConfig.configurationsAt(countryKey);
            for (HierarchicalConfiguration countryNode : countryNodes) {
                String countryName = countryNode.getString("[@name]");
                ACCountry country = ACCountry.parse(countryName);
                if (null == country) {
                    continue;
                }
                String datasetName = countryNode.getString("[@dataset]");
                dataset = DataSet.parse(datasetName);
                // A dataset that does not parse skips the node and its states, but only after the
                // shared dataset field has been set to null.
                if (null == dataset) {
                    continue;
                }
                if (countryNode.getBoolean("[@county]", false)) {
                    needCountyCountries.add(dataset + "_" + country);
                }

				if (countryNode.getBoolean(ATTR_CITY_HIERARCHY, false)) {
					needCityHierarchyCountries.add(country.getIso3Name());
				}

				List<HierarchicalConfiguration> stateNodes = countryNode.configurationsAt(stateKey);
                for (HierarchicalConfiguration stateNode : stateNodes) {
                    String stateName = stateNode.getString("[@name]");
                    boolean createState = stateNode.getBoolean("[@create]", false);
                    // index has no default, so a State node without it throws, which ends loading
                    // through the catch below.
                    int stateIndex = stateNode.getInt("[@index]");
                    List<HierarchicalConfiguration> files = stateNode.configurationsAt(fileKey);
                    Set<String> fileNames = new HashSet<>();
                    for (HierarchicalConfiguration file : files) {
                        String fileName = file.getString("[@value]");
                        // Blank file values are dropped and duplicates collapse in the set;
                        // aliases below keep order and duplicates.
                        if (StringUtils.isNotBlank(fileName)) {
                            fileNames.add(fileName);
                        }
                    }
                    List<HierarchicalConfiguration> pfFiles = stateNode.configurationsAt(pfFileKey);
                    Set<String> pfFileNames = new HashSet<>();
                    if (pfFiles != null) {
                        for (HierarchicalConfiguration file : pfFiles) {
                            String fileName = file.getString("[@value]");
                            if (StringUtils.isNotBlank(fileName)) {
                                pfFileNames.add(fileName);
                            }
                        }
                    }
                    List<HierarchicalConfiguration> aliasNodes = stateNode.configurationsAt(aliasNameKey);
                    List<String> alias = new ArrayList<>();
                    if (aliasNodes != null) {
                        for (HierarchicalConfiguration aliasNode : aliasNodes) {
                            alias.add(aliasNode.getString("[@name]"));
                        }
                    }
                    //construct states in current state dataset
                    if (createState) {
                        // The list for a key is created on its first created state and appended to
                        // afterwards.
                        List<StateConfig> configList = StateConfigMap.get(dataset + "_" + country);
                        if (null == configList) {
                            configList = new ArrayList<StateConfig>();
                            StateConfigMap.put(dataset + "_" + country, configList);
                        }
                        configList.add(new StateConfig(stateName, createState, fileNames, pfFileNames, stateIndex, alias));
                    }
                    //construct states with all dataset
                    AllStateConfigMap.put((dataset + "_" + country + "_" + stateName).toUpperCase(), new StateConfig(stateName, createState, fileNames, pfFileNames, stateIndex));
                }
            }
        } catch (Exception e) {
            // The failure is logged and swallowed; entries added before it stay, so lookups may
            // return partial results or null instead of failing.
            logger.error("Load Creator config for " + Region.getCurrentRegion() + " failed, please check whether it is critical", e);
        }
    }

    public static boolean needCounty(DataSet dataset, ACCountry acCountry) {

        return needCountyCountries.contains(dataset + "_" + acCountry);
    }

    public static boolean needCityHierarchy(ACCountry acCountry) {
        return needCityHierarchyCountries.contains(acCountry.getIso3Name());
    }

    /**
     * Returns null when no created state was configured for the pair.
     */
    public static List<StateConfig> getConfig(DataSet dataSet, ACCountry acCountry) {

        return StateConfigMap.get(dataSet + "_" + acCountry);
    }

    /**
     * Both sides of the key are upper-cased, so state names match regardless of case; an unknown
     * state gives null.
     */
    public static StateConfig getConfig(DataSet dataset, ACCountry acCountry, String state) {
        return AllStateConfigMap.get((dataset + "_" + acCountry + "_" + state).toUpperCase());
    }

    public static DataSet getDataSet() {
        return dataset;
    }
}
