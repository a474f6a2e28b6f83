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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Common initialization and pattern helpers for component standardizers.
 */
public abstract class ComponentStandardizer {
    // knowledge meta data for one specified country
    protected KnowledgeRepository knowledgeRepository = null;
    /**
     * Only set through resetLocale; initialize leaves it untouched.
     */
    protected Locale locale = null;
    // If the this object is initialized complete.
    protected boolean init = false;
    // street suffix containers marked as attached
    protected List<RootAliasContainer> attachedAliasContainers;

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
     * @param value for a component, e.g. street component "toms road"
     * @param needCleanup whether the input value should be cleaned up
     * @return the tuple with original input, decomposed value, standard name, others
     */
    public abstract NormalizeName standardize(String value, boolean needCleanup);

    /***
     * Object initialization, only do initialization once.
     */
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        // Only the first call's repository is used. Later calls return true and change nothing,
        // whatever repository they pass.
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

            // Whole containers are kept only when the container itself is marked attached.
            // ComponentStreetStandardizer filters per alias instead.
            List<RootAliasContainer> attachedAliasContainers = new LinkedList<RootAliasContainer>();
            List<RootAliasContainer> streetSuffixList = knowledgeRepository.getStreetSuffixList();
            if (CollectionUtils.isNotEmpty(streetSuffixList)) {
                for (RootAliasContainer aliasContainer : streetSuffixList) {
                    if (aliasContainer.isAttached()) {
                        attachedAliasContainers.add(aliasContainer);
                    }
                }
            }
            this.attachedAliasContainers = attachedAliasContainers;

            init = true;
        }
        return true;
    }

    /**
     * 1. remove punctuation; 2. remove space before and after.
     */
    protected String cleanUp(String value) {
        String rtn = StringHelper.cleanUp(value);
        // If cleanup leaves nothing, the raw value is returned, so the result is empty only when
        // the input was.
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
            // "mtn" must come before "mt" or "mt" would match only part of "mtn". Equal lengths
            // sort in reverse order, e.g. "pan" before "dog".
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
        // The set removes duplicates, e.g. a root that is unchanged by punctuation removal. Its
        // order does not matter because createPattern sorts.
        Set<String> patternList = new HashSet<String>();
        for (RootAliasContainer rootAliasContainer : rootAliasContainers) {
            patternList.add(rootAliasContainer.getRoot());
            patternList.add(StringHelper.removeConditionPunctuation(rootAliasContainer.getRoot()));
            for (Alias alias : rootAliasContainer.getAliasList()) {
                patternList.add(alias.getAliasName());
                patternList.add(StringHelper.removeConditionPunctuation(alias.getAliasName()));
            }
        }

        // createPattern sorts in place, so it needs a mutable list.
        return createPattern(new ArrayList<String>(patternList));
    }

}
