package com.fenvovel.address.common.standardization;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Common initialization and pattern helpers for street standardizers.
 */
public abstract class ComponentStreetStandardizer {
    // knowledge meta data for one specified country
    protected KnowledgeRepository knowledgeRepository = null;
    /**
     * Only set through resetLocale; initialize leaves it untouched.
     */
    protected Locale locale = null;
    // if the this object is initialized complete.
    protected boolean init = false;
    // attached street suffix aliases, with and without punctuation
    protected Set<String> attachedAliases;

    // something basic and common operations
    public static final String PATTERN_SEPARATOR_MUST = "([\\s-,]+)";
    /**
     * Matches at most one separator character. The MUST variant requires one or more.
     */
    public static final String PATTERN_SEPARATOR_MAY = "([\\s-,]?)";

    // alternation pattern of all direction roots and aliases
    public String PATTERN_DIRECTION = "";

    /***
     * To normalize a component
     *
     * @param value a component value, e.g. street component "toms road"
     * @param needCleanup whether the input value should be cleaned up
     * @return the tuple with original input, decomposed value, standard name, others
     */
    public abstract NormalizeName standardize(String value, boolean needCleanup);

    /**
     * Delegates to {@link #standardize(String, boolean)} by default.
     *
     * @param value input
     * @param needCleanup whether the input value should be cleaned up
     * @param output extra flag for subclasses, ignored here
     */
    public NormalizeName standardize(String value, boolean needCleanup, boolean output) {
        // The output flag is dropped here. Subclasses may override this overload to use it.
        return standardize(value, needCleanup);
    }

    /***
     * Generate patterns for both street names and street suffix
     * @param patternPath
     */
    public abstract void generateStreetPatterns(String patternPath);

    /***
     * Object initialization, only do initialization once.
     */
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String patternPath) {
        // Only the first call's repository is used. Later calls return true and change nothing.
        // patternPath is not read here.
        if (!init) {
            this.knowledgeRepository = knowledgeRepository;
            // The repository must be non-null on the first call.
            if (!CollectionUtils.isEmpty(knowledgeRepository.getDirectionList())) {
                PATTERN_DIRECTION = createPatternFromAliasContainers(knowledgeRepository.getDirectionList());
            } else {
                // "()" matches only the empty string, so patterns that embed PATTERN_DIRECTION
                // still compile when there are no directions.
                PATTERN_DIRECTION = "()";
            }

            // Filters per alias, not per container. Each attached alias is stored both raw and
            // with punctuation removed, so either spelling is found.
            attachedAliases = new HashSet<String>();
            List<RootAliasContainer> streetSuffixList = knowledgeRepository.getStreetSuffixList();
            if (CollectionUtils.isNotEmpty(streetSuffixList)) {
                for (RootAliasContainer aliasContainer : streetSuffixList) {
                    for (Alias alias : aliasContainer.getAliasList()) {
                        if (alias.isAttached()) {
                            attachedAliases.add(alias.getAliasName());
                            attachedAliases.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));
                        }
                    }
                }
            }
            init = true;
        }
        return true;
    }

    /**
     * 1. remove punctuation; 2. remove space before and after.
     */
    protected String cleanUp(String value) {
        String rtn = StringHelper.cleanUp(value);
        if (rtn.isEmpty()) {
            // if after clean up, no character left
            // keep original value
            rtn = value;
        }

        return rtn;
    }

    public void resetLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * concatenate this list of strings with "|" separator, longest first, escaping regex symbols
     *
     * @param terms
     * @return e.g. (pigeon-egg|apple|pan|dog)
     */
    protected String createPattern(List<String> terms) {
        // longer strings first, equal lengths in reverse lexicographic order
        Collections.sort(terms, new Comparator<String>() {

            // Longest first, because regex alternation takes the first alternative that matches.
            // "mtn" must come before "mt". Equal lengths sort in reverse order, e.g. "pan" before
            // "dog".
            public int compare(String arg0, String arg1) {
                if (arg1.length() != arg0.length()) {
                    // Both lengths are non-negative, so this subtraction cannot overflow.
                    return arg1.length() - arg0.length();
                } else {
                    return arg1.compareTo(arg0);
                }
            }
        });

        // An empty list joins to "", which yields "()".
        String pattern = StringUtils.join(terms.iterator(), "|");
        // Lowercased after sorting, so the sort compares the original case.
        pattern = pattern.toLowerCase();

        // Only these nine symbols are escaped. Terms must not contain other regex metacharacters
        // such as '+', '^', '$', '\\' or '|'.
        String[] symbols = { ".", "*", "[", "]", "(", ")", "?", "{", "}" };
        for (String symbol : symbols) {
            pattern = pattern.replace(symbol, "\\" + symbol);
        }

        return "(" + pattern + ")";
    }

    /**
     * Build a pattern from all the aliases and roots (no duplicate) of the containers, e.g.
     * {mt:[mount,mout, mtn,mt]}
     *
     * @param rootAliasContainers
     * @return e.g. (mount|mout|mtn|mt)
     */
    protected String createPatternFromAliasContainers(List<RootAliasContainer> rootAliasContainers) {
        // The set removes duplicates. Its order does not matter because createPattern sorts.
        Set<String> patternList = new HashSet<String>();
        for (RootAliasContainer rootAliasContainer : rootAliasContainers) {
            patternList.add(rootAliasContainer.getRoot());
            patternList.add(StringHelper.removeConditionPunctuation(rootAliasContainer.getRoot()));
            for (Alias alias : rootAliasContainer.getAliasList()) {
                patternList.add(alias.getAliasName());
                patternList.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));
            }
        }

        return createPattern(new ArrayList<String>(patternList));
    }

    protected String createPatternFromAttchedAliases(Set<String> attachedAliases) {
        // Copied into a list because createPattern sorts in place. The given set is left
        // unchanged.
        return createPattern(new ArrayList<String>(attachedAliases));
    }

}
