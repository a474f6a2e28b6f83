/*
 * Expands a raw query into a set of search variants. rewrite first runs three preprocessors in
 * turn. It then adds possessive forms of a plural-looking first word, and finally adds forms with
 * articles and within-POI prepositions removed for the given countries and POIs. It returns the
 * union with the original, and each stage reads the whole set built so far.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.analyzers.preprocess.CoSESpecialCharacterPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.Preprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.SynonymsPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.Text2NumberPreprocessor;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class QueryRewriter {
    private static Set<String> COMMON_ARTICLE = new HashSet<String>(Arrays.asList("the", "of"));

    public static Set<String> commonRewrite(Collection<String> queries){
        // Starts from the inputs so they stay in the result. Each preprocessor runs over every
        // string so far, including outputs of earlier preprocessors, and its own outputs are
        // merged in after its pass.
        Set<String> set = new HashSet<String>(queries);
        for (Preprocessor preprocessor : Arrays.<Preprocessor>asList(new Text2NumberPreprocessor(),
                new SynonymsPreprocessor(), new CoSESpecialCharacterPreprocessor())) {
            Set<String> temp = new HashSet<String>();
            for(String query : set) {
                temp.addAll(preprocessor.preprocess(query));
            }
            set.addAll(temp);
        }
        return set;
    }


    public static Collection<String> getWordGramExpendedQueries(
            Collection<String> queries) {
        List<String> expendedQueryList = new ArrayList<String>();
        for (String query : queries) {
            StringBuffer modifyQuery = new StringBuffer();
            String[] tokens = StringUtils.split(query);
            // Only a first token ending in s but not in 's is rewritten: "jacks pizza" becomes
            // "jack's pizza". Other queries add nothing, so the result holds just the new forms,
            // rejoined with single spaces.
            if (tokens.length > 0 && tokens[0].endsWith("s")
                    && !tokens[0].endsWith("'s")) {
                modifyQuery
                        .append(tokens[0].substring(0, tokens[0].length() - 1)
                                + "'s").append(" ");
                for (int idx = 1; idx < tokens.length; idx++) {
                    modifyQuery.append(tokens[idx]).append(" ");
                }
                String text = modifyQuery.toString();
                expendedQueryList.add(StringUtils.trim(text));
            }
        }
        return expendedQueryList;
    }

    public static Collection<String> rewrite(String query, Collection<ACCountry> countries, Collection<String> pois){
    	Set<String> set = commonRewrite(Arrays.asList(query));
        // Possessive forms are derived from the preprocessed set, and article removal then runs
        // over those forms too.
        set.addAll(getWordGramExpendedQueries(set));

        set.addAll(getArticleNormalizedQueries(set, countries, pois));
        return set;
    }

    public static Collection<String> getArticleNormalizedQueries(
            Collection<String> queries, Collection<ACCountry> countries, Collection<String> pois) {
        // No countries means no rewrites at all, even when POIs are given.
        if (CollectionUtils.isEmpty(countries)) {
            return Collections.emptyList();
        }

        Set<String> rewriteQueryList = new LinkedHashSet<String>();

        for (String query : queries) {
            StringBuffer sb = new StringBuffer();
            String[] tokens = StringUtils.split(query);

            for (String token : tokens) {
                // "the" and "of" are matched case-sensitively here. Other tokens are dropped if
                // any country's knowledge repository has an article root for them, or if any POI's
                // within-POI prepositions contain them.
                if (!COMMON_ARTICLE.contains(token)) {
                    boolean needToRemove = false;
                    for (ACCountry country : countries) {
                        if (KnowledgeRepositoryFactory
                                .getKnowledgeRepository(country.getIso3Name())
                                .getArticleWordRoot(token) != null) {
                            needToRemove = true;
                            break;
                        }
                    }
                    if (!needToRemove) {
                        for (String poi : pois) {
                            WithinEntityPrepositionRepository wepr = WithinEntityPrepositionRepository
                                    .getInstance();
                            if (wepr.getWithinPOIPrepostion(poi).contains(token)) {
                                needToRemove = true;
                                break;
                            }
                        }
                        if (!needToRemove) {
                            sb.append(token + " ");
                        }
                    }
                }
            }
            // Every query adds one entry, whether it changed or not. The linked set keeps
            // first-seen order and drops duplicates. Example: "the tower of london" with no other
            // removals gives "tower london".
            rewriteQueryList.add(StringUtils.trim(sb.toString()));
        }
        return rewriteQueryList;
    }

}
