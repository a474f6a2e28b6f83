/*
 * Decides whether a dashed street name looks German, using street types loaded from knowledge data
 * when the singleton is built. The constructor fills the German street types in the EU region and
 * a set of Chinese street suffixes in the CN region; both sets are only written there.
 * dashStreetInGerman reads the German set and the German honorific tags to accept or reject a
 * name.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.query.knowledge.honorific.HonorificTags;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RuleBasedStreetVerifier {
    /**
     * Built at class load, so the region setting and the knowledge repositories must be ready
     * before first use.
     */
    private static RuleBasedStreetVerifier instance = new RuleBasedStreetVerifier();
    private static final String STREET_IN_GERMAN = "strasse";


    /**
     * Lowercased, trimmed alias names under the "strasse" root; stays empty outside the EU region
     * or when that root is missing.
     */
    private Set<String> streetTypesInGerman = new HashSet<String>();
    /**
     * Reverse-ordered, so iteration runs in descending string order and a suffix comes before any
     * shorter suffix that is its prefix, for example "ab" before "a".
     */
    private Set<String> streetSuffixesInChina = new TreeSet<String>(Collections.<String> reverseOrder());

    private RuleBasedStreetVerifier() {
        if (Region.is(Region.EU)) {
            KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(ACCountry.GERMANY.getIso3Name());
            if (knowledgeRepository != null) {
                RootAliasContainer rootContainer = knowledgeRepository.getStreetSuffixRoot(STREET_IN_GERMAN);
                // This return leaves the whole constructor, so the CN block below is skipped too
                // when this path is taken.
                if (rootContainer == null || rootContainer.getAliasList() == null) {
                    return;
                }
                for (Alias a : rootContainer.getAliasList()) {
                    String type = a.getAliasName();
                    type = StringUtils.lowerCase(type).trim();
                    if (StringUtils.isNotEmpty(type)) {
                        streetTypesInGerman.add(type);
                    }
                }
            }
        }

        if (Region.is(Region.CN)) {
            KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory
                    .getKnowledgeRepositoryByRegion(Region.CN.name(), Language.CHINESE.getAbbrName());
            if (knowledgeRepository != null) {
                List<RootAliasContainer> rootAliasContainers = knowledgeRepository.getStreetSuffixList();
                if (rootAliasContainers != null) {
                    for (RootAliasContainer rootAliasContainer : rootAliasContainers) {
                        List<Alias> aliases = rootAliasContainer.getAliasList();
                        for (Alias alias : aliases) {
                            String suffix = alias.getAliasName();
                            suffix = StringUtils.lowerCase(suffix).trim();
                            if (StringUtils.isNotEmpty(suffix)) {
                                streetSuffixesInChina.add(suffix);
                            }
                        }
                    }
                }
            }
        }
    }

    public static RuleBasedStreetVerifier getInstance() {
        return instance;
    }

    /**
     * Checks a street name that contains "-".
     * Return true if
     * 1) a partition of the path is German
     * 2) the piece after the last dash is a known German street type
     * 3) the pieces between the first and the last dash contain no spaces
     * 4) the piece before the first dash is a single word, or two words where the first one is
     * a German honorific or "st.", "st", "sankt"
     */
    public boolean dashStreetInGerman(ParsedPath streetRegion, String part) {
        List<Partition> partitions = streetRegion.getPartitions();
        if (CollectionUtils.isEmpty(partitions)) {
            return false;
        }

        boolean isGermanLang = false;
        for (Partition partition : partitions) {
            if (partition.getLang() == ACLanguage.GERMAN) {
                isGermanLang = true;
                break;
            }
        }

        if (!isGermanLang) {
            return false;
        }

        // Part must be non-null, since the trimmed result is lowercased directly; lowercasing here
        // lets the literal "st", "st." and "sankt" checks below match any case.
        part = StringUtils.trim(part).toLowerCase(Locale.ROOT);
        // StringUtils.split drops empty pieces, so "a--weg" yields two pieces and a leading dash
        // is ignored; a part with no dash yields one piece and ends in false. Example:
        // "Karl-Marx-Weg" gives [karl, marx, weg] and is true if "weg" is a loaded type.
        String[] split = StringUtils.split(part, "-");
        if (split != null && split.length > 1) {
            String lastAfterDush = StringUtils.trim(split[split.length - 1]);
            if (!streetTypesInGerman.contains(lastAfterDush)) {
                return false;
            }

            for (int i = 1; i < split.length - 1; i++) {
                if (StringUtils.contains(StringUtils.trim(split[i]), " ")) {
                    return false;
                }
            }

            String firstBeforeDush = StringUtils.trim(split[0]);
            // A single-word head is accepted at once, with no check on the word itself.
            if (!StringUtils.contains(firstBeforeDush, " ")) {
                return true;
            }
            // Splitting on spaces drops empty pieces, so repeated spaces count once; three or more
            // words are rejected.
            String[] splitBySpace = StringUtils.split(firstBeforeDush, " ");
            if (splitBySpace.length > 2) {
                return false;
            } else {
                String firstToken = StringUtils.trim(splitBySpace[0]);
                RootAliasContainer honorific = HonorificTags.getInstance()
                        .getRootAliasContainer(firstToken, ACLanguage.GERMAN);
                // Only the first of the two words is tested, against German honorifics and the
                // literal forms; the second word is not checked.
                if (honorific != null
                        || StringUtils.equals(firstToken, "st.") || StringUtils.equals(firstToken, "st")
                        || StringUtils.equals(firstToken, "sankt")) {
                    return true;
                }
            }
        }
        return false;
    }


}
