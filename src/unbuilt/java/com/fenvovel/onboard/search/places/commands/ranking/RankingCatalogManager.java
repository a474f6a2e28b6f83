/*
 * Keeps one eagerly created, shared catalog of distance-band scorers built from the
 * distance_band.properties resource. The constructor loads the properties with delimiter parsing
 * off. It then builds and configures one PersonalizedDistanceBandScorer for each module key, and
 * maps each category key under the ranking-type prefix to a module name. getScorer resolves a
 * category through those two maps and falls back to the default category's module.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class RankingCatalogManager {

    private Configuration configuration;

    private Map<String, String> rankingTypeCatalog;
    private Map<String, DistanceBandScorer> rankingModuleCatalog;

    private static RankingCatalogManager instance = new RankingCatalogManager();

    public static RankingCatalogManager getInstance(){
        return instance;
    }


    private RankingCatalogManager() {
        PropertiesConfiguration config = new PropertiesConfiguration();
        // With delimiter parsing off, commas in property values are kept as part of a single
        // string instead of splitting the value into a list.
        config.setDelimiterParsingDisabled(true);
        InputStream input = SearchResourceLoader.getResourceAsStream("search/ranking/distance_band.properties");
        System.out.println(input);
        // A load failure prints a stack trace and construction continues with whatever keys were
        // loaded, so the catalogs may be empty and lookups may return null.
        try {
            config.load(input);  //load file
        } catch (ConfigurationException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.configuration = config;
        this.rankingModuleCatalog = new HashMap<>();
        this.rankingTypeCatalog = new HashMap<>();
        this.initializeCatalog();
    }

    private void initializeCatalog() {
        // A key such as a.module yields module a, and repeated module names are kept only once
        // because they are collected in a set.
        Set<String> moduleSets = getNames(this.configuration, RankingConfigConstants.MODULE_SUFFIX);
        for (String module : moduleSets) {
            DistanceBandScorer model = this.createModel(module);
            rankingModuleCatalog.put(module, model);
        }

        // The subset drops the ranking.type. prefix, so ranking.type.cat.gas=a is stored as
        // cat.gas mapped to a.
        Configuration subset = this.configuration.subset(RankingConfigConstants.RANKTYPE);
        Iterator iterator = subset.getKeys();
        while (iterator.hasNext()) {
            String category = (String)iterator.next();
            String type = subset.getString(category);
            rankingTypeCatalog.put(category, type);
        }
    }

    private DistanceBandScorer createModel(String module) {
        // Every module gets the same scorer class, configured under its own module name.
        DistanceBandScorer scorer = new PersonalizedDistanceBandScorer();
        scorer.configure(this.configuration, module);
        return scorer;
    }

    /**
     * Returns null for an unknown module name.
     */
    public DistanceBandScorer getRankingModel(String configType) {
        return rankingModuleCatalog.get(configType);
    }

    public DistanceBandScorer getScorer(String category) {
        // Only a missing or empty type falls back to cat.default. If that is also unmapped, the
        // result is null.
        String rankingType = this.getRankingType("cat." + category);
        if (StringUtils.isEmpty(rankingType)) {
            rankingType = this.getRankingType("cat." + RankingConfigConstants.DEFAULT);
        }

        return this.getRankingModel(rankingType);
    }

    public String getRankingType(String category) {
        return rankingTypeCatalog.get(category);
    }

    /**
     * Strips only the last occurrence of the suffix from each matching key.
     */
    private Set<String> getNames(Configuration configuration, String suffix) {
        Set<String> names = new HashSet<String>();
        Iterator keys = configuration.getKeys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            if (key.endsWith(suffix)) {
                names.add(StringUtils.substringBeforeLast(key, suffix));
            }
        }
        return names;
    }

}
