/*
 * Finds alias names for a state from three sources. The first is a tab-separated alias file for
 * the current region, loaded once into a static map. The second is a prefix rule for Polish
 * states. The third is a knowledge repository that lists aliases of a direction word inside the
 * state name. Each call gathers its results into a new set through the single shared instance.
 */
package com.fenvovel.onboard.index.knowledge.statealias;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeTerm;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.TermType;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class StateAlias {

    private static StateAlias stateAlias = new StateAlias();

    /**
     * Maps "<two-letter country code>@<lower-cased trimmed state>" to the alias names listed for
     * that state, in file order.
     */
    private static Map<String, List<String> > stateMapper = new HashMap<>();

    static {
        InputStreamReader inputStreamReader = null;

        try {
            // The file path depends on Region.getCurrentRegion() when the class loads; a missing
            // file leaves the map empty.
            InputStream inputStream = SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/state_alias.txt");
            if(inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                LineIterator lineIterator = new LineIterator(inputStreamReader);
                while(lineIterator.hasNext()) {
                    String line = lineIterator.nextLine();
                    // Blank lines and lines starting with # are skipped, and the rest are split on
                    // tabs into country, state and alias. An exception on any line, such as a line
                    // with fewer than three fields, stops reading, and the entries added so far
                    // stay in the map.
                    if(!StringUtils.isEmpty(line) && !StringUtils.startsWith(line, "#")) {
                        String [] content = StringUtils.split(line, "\t");
                        String country = content[0];
                        String state = content[1];
                        String aliasState = content[2];
                        String key = getUniqueKey(country, state);
                        List<String> aliasStates = stateMapper.get(key);
                        // A state listed on several lines gathers the aliases from all of them
                        // under one key.
                        if(CollectionUtils.isEmpty(aliasStates)) {
                            aliasStates = new LinkedList<>();
                            stateMapper.put(key, aliasStates);
                        }
                        aliasStates.add(aliasState);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    private StateAlias() {
    }

    public static StateAlias getInstance() {
        return stateAlias;
    }

    private static String getUniqueKey(String country, String state) {
        // The country text is parsed to its two-letter code, and the state is trimmed and
        // lower-cased, so " Ohio " keys as "<code>@ohio".
        return KnowledgeUtil.getInstance().parseACCountry(country).getIso2Name()+"@"+StringUtils.lowerCase(StringUtils.trim(state));
    }

    public Set<String> getStateAlias(ACCountry country, String state) {
        Set<String> result = new HashSet<>();
        String polandPrefix = "Woj.";
        // A Polish state name starting with "Woj." in any case gets the rest of its name, trimmed,
        // as an alias: "Woj. X" yields "X".
        if(ACCountry.POLAND == country && StringUtils.startsWithIgnoreCase(state, polandPrefix)) {
            result.add(StringUtils.trim(StringUtils.substring(state, polandPrefix.length())));
        }
        String key = getUniqueKey(country.getIso2Name(), state);
        List<String> aliasList = stateMapper.get(key);
        if(CollectionUtils.isNotEmpty(aliasList)) {
            result.addAll(aliasList);
        }
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        // Standardizes the state name through the region cache for the country's first listed
        // language.
        Admin stateAdmin = StdCacheManager.getRegionCache(country, (ACLanguage) country.getLanguages().get(0)).getStdAdmin(state);
        // With no standardized admin, no direction in it, or no repository, only the file and
        // prefix aliases are returned.
        if (stateAdmin == null || StringUtils.isEmpty(stateAdmin.getDirection()) || knowledgeRepository == null) {
            return result;
        }
        NormalizeTerm directionTerm = (NormalizeTerm) stateAdmin.getNormalizeTerms().get(TermType.DIRECTION);
        if(directionTerm == null) {
            return result;
        }
        RootAliasContainer aliasContainer = knowledgeRepository.getDirectionRoot(directionTerm.getNormalizeValue());
        if (aliasContainer == null || CollectionUtils.isEmpty(aliasContainer.getAliasList())) {
            return result;
        }
        List<Alias> aliases = aliasContainer.getAliasList();
        if(CollectionUtils.isNotEmpty(aliases)) {
            // replace the direction part of the state name with each of its aliases
            for(Alias alias : aliases) {
                StringBuffer sb = new StringBuffer();
                // Position and offset locate the direction inside the state name. With position 0
                // and offset 5, state "north dakota" and alias "n" give "" + "n" + " dakota" = "n
                // dakota".
                sb.append(StringUtils.substring(state, 0, directionTerm.getPosition()));
                sb.append(alias.getAliasName());
                sb.append(StringUtils.substring(state, directionTerm.getPosition() + directionTerm.getOffset()));
                result.add(sb.toString());
            }
        }
        return result;
    }

    public static void main(String[] args) {
        System.out.println(StateAlias.getInstance().getStateAlias(ACCountry.US,"california"));
    }
}
