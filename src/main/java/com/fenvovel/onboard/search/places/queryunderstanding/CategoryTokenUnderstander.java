/*
 * Splits a place query into consecutive segments, each tagged with the category ids whose aliases
 * match it or left untagged. For CHI or CHT languages, recognizeChineseCategoryToken grows
 * category runs backwards from the end of the query. For other languages, recognizeCategoryToken
 * collects every token span that begins at a category prefix token and matches a category alias,
 * keeps the longest non-overlapping spans, and fills the gaps with single untagged tokens. Both
 * paths use tokenize, which picks its tokenizer by region rather than by language, and
 * recognizeCategory, which looks up aliases through the shared category searcher. Results come
 * back in query order.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.commands.SpecialCategoryLogic;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermRoleIdentifier;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class CategoryTokenUnderstander
{

    /**
     * Marks "no category yet" in the Chinese path; it is only tested with isEmpty and is never
     * placed in a result.
     */
    private static final Set<Integer> EMPTY_CATEGORY = new HashSet<Integer>();


    public static List<QueryTokenUnderstanding> recognizeCategoryToken(String query, Collection<String> langCode){
        if(langCode.contains("CHI")||langCode.contains("CHT")){
           return recognizeChineseCategoryToken(query, langCode);
        }else {
            List<String> tokens = tokenize(query);

            // Built from the admin, POI and category searchers; it decides which tokens may start
            // a category name.
            UnifiedSearchTermRoleIdentifier identifier = new UnifiedSearchTermRoleIdentifier(SearcherFactory.getAdminSearcher().getIndexSearcher(), SearcherFactory.getPoiSearcher(), SearcherFactory.getCategorySearcher().getSearcher());
            List<MatchTokens> matchess = new ArrayList<MatchTokens>();
            //check category which start with current toke
            for (int j = 0; j <= tokens.size() - 1; j++) {
                UnifiedSearchTerm searchTerm = new UnifiedSearchTerm(query, tokens.get(j), j, 1, 0, 0);
                boolean isStart = false;
                try {
                    // An IOException counts as "not a prefix", so that token starts no span.
                    isStart = identifier.isCategoryPrefixToken(searchTerm, langCode);
                } catch (IOException e) {

                }
                if (isStart) {
                    MatchTokens match = null;
                    // Every end index from j to the last token is tried, so all matching spans
                    // starting at j are kept, not just the longest; each candidate carries a
                    // trailing space from getCandidate.
                    for (int s = j; s <= tokens.size() - 1; s++) {
                        String token = getCandidate(tokens, j, s);
                        Set<Integer> categoryIds = recognizeCategory(token, langCode);
                        if (CollectionUtils.isNotEmpty(categoryIds)) {
                            match = new MatchTokens();
                            match.categorySet = categoryIds;
                            match.start = j;
                            match.end = s;
                            matchess.add(match);
                        }
                    }
                }
            }

            //constructor the recognized result
            List<MatchTokens> selectedTokens = new ArrayList<MatchTokens>();
            //sort the matched categories according to the order: token count down, start token index down.
            Collections.sort(matchess,new MatchTokensSizePositionComparator());

            //get every category, and find it is the best or not
            for (int i = 0; i < matchess.size(); i++) {
                MatchTokens match = matchess.get(i);
                // Spans arrive longest first, so a later span can never strictly contain a chosen
                // one, and checking its endpoints is enough to rule out overlap. Example: with
                // spans [0,2] and [1,2], [0,2] is taken and [1,2] is rejected.
                boolean isConflict = isConflict(selectedTokens, match);
                if (!isConflict) {
                    selectedTokens.add(match);
                }
            }
            //sort as the order of query
            Collections.sort(selectedTokens, new MatchTokensComparator());
            //result
            List<QueryTokenUnderstanding> results = new ArrayList<QueryTokenUnderstanding>();
            int startToken = 0;
            int index = 0;
            // Emits the tokens before the next chosen span one by one, untagged, then emits the
            // span as one phrase and jumps past it. Example: "pizza in downtown" with span [0,0]
            // gives "pizza" with its ids, then "in" and "downtown". Every pass advances startToken
            // or index, so the loop ends.
            while (startToken < tokens.size() || index < selectedTokens.size()) {
                if (index < selectedTokens.size()) {
                    MatchTokens match = selectedTokens.get(index);
                    if (startToken < match.start) {
                        //put into final result
                        results.add(nonMatchToken(tokens, startToken));
                        startToken++;
                    } else {
                        QueryTokenUnderstanding queryUnderstanding = new QueryTokenUnderstanding();
                        String token = getCandidate(tokens, match.start, match.end);
                        queryUnderstanding.token = token.trim();
                        queryUnderstanding.categoryIdList = match.categorySet;
                        //put matched into final result
                        results.add(queryUnderstanding);
                        //start a new recognize token
                        index++;
                        // end is inclusive, so the first token after the span is end + 1.
                        startToken = match.end + 1;
                    }
                } else {
                    //put into final result
                    if (startToken < tokens.size()) {
                        results.add(nonMatchToken(tokens, startToken));
                        startToken++;
                    }
                }
            }
            return results;
        }
    }

    /**
     * Builds an untagged single-token segment, with categoryIdList set to null.
     */
    private static QueryTokenUnderstanding nonMatchToken(List<String> tokens, int startToken) {
        QueryTokenUnderstanding queryUnderstanding = new QueryTokenUnderstanding();
        String token = getCandidate(tokens, startToken, startToken);
        queryUnderstanding.token = token.trim();
        queryUnderstanding.categoryIdList = null;
        return queryUnderstanding;
    }

    /**
     * A match conflicts if its start or end lies inside any chosen span; both bounds are
     * inclusive.
     */
    private static boolean isConflict(List<MatchTokens> matchesToCompare,
                                      MatchTokens match) {
        boolean isConflict = false;
        for (MatchTokens matchedToken : matchesToCompare) {
            if ((match.start >= matchedToken.start && match.start <= matchedToken.end)
                    || (match.end >= matchedToken.start && match.end <= (matchedToken.end))) {
                isConflict = true;
                break;
            }
        }
        return isConflict;
    }

    /**
     * Joins tokens start..end inclusive, each followed by a space; stored segments trim this, but
     * recognizeCategory receives it untrimmed.
     */
    private static String getCandidate(List<String> tokens, int start, int end) {
        StringBuffer buf = new StringBuffer();
        for (int i = start; i <= end; i++) {
            buf.append(tokens.get(i)).append(" ");
        }
        return buf.toString();
    }

    /**
     * Splits the query from its last token backwards into category and non-category parts.
     */
     public static List<QueryTokenUnderstanding> recognizeChineseCategoryToken(String query, Collection<String> langCode) {
        List<String> tokens = tokenize(query);
        StringBuilder single = new StringBuilder();
        Set<Integer> tokenSet = EMPTY_CATEGORY;
        List<QueryTokenUnderstanding> ret = new ArrayList<QueryTokenUnderstanding>();
        // Walking back from the last token, single holds the current segment's text and tokenSet
        // its categories, empty while the segment is untagged. Example: with tokens A, B, C where
        // "C" and "BC" are categories but "ABC" and "A" are not, C opens a run, B extends it to
        // "BC", and A fails, so "BC" is emitted and A starts an untagged segment; the result is A,
        // BC.
        for(int index = tokens.size() -1; index >= 0; index--) {
            String token = tokens.get(index);
            String cur = single.toString();
            Set<Integer> categorySet = recognizeCategory(token + cur, langCode);
            // Prefixing failed: a tagged segment is closed here. The token alone is then tested,
            // and if it is a category, any pending untagged text is emitted and the token opens a
            // new tagged run.
            if(categorySet.isEmpty()) {
                if(!tokenSet.isEmpty()) {
                    QueryTokenUnderstanding subQuery = new QueryTokenUnderstanding();
                    subQuery.token = cur.trim();
                    subQuery.categoryIdList = tokenSet;
                    // Inserting at index 0 keeps the list in query order while the walk goes
                    // backwards.
                    ret.add(0,subQuery);
                    tokenSet = EMPTY_CATEGORY;
                    single.setLength(0);
                }
                categorySet = recognizeCategory(token, langCode);
                if(!categorySet.isEmpty()) {
                    if(single.length() > 0) {
                        QueryTokenUnderstanding subQuery = new QueryTokenUnderstanding();
                        subQuery.token = cur.trim();
                        if(!tokenSet.isEmpty()) {
                            subQuery.categoryIdList = tokenSet;
                        }
                        ret.add(0,subQuery);
                        single.setLength(0);
                    }
                    tokenSet = categorySet;
                }
            }else {
                // token + cur matched, so the whole text, including any untagged text collected so
                // far, becomes one segment tagged with the new set.
                tokenSet = categorySet;
            }
            // Tokens are concatenated with no separator.
            single.insert(0,token);
        }
        // The remaining text becomes the first segment; an empty query yields one segment with an
        // empty token and no categories.
        if(tokenSet.isEmpty()) {
            QueryTokenUnderstanding subQuery = new QueryTokenUnderstanding();
            subQuery.token = single.toString().trim();
            ret.add(0,subQuery);
        }else {
            QueryTokenUnderstanding subQuery = new QueryTokenUnderstanding();
            subQuery.token = single.toString().trim();
            subQuery.categoryIdList = tokenSet;
            ret.add(0,subQuery);
        }
        return ret;
    }

    /**
     * Looks up categories by alias term in the given languages, runs them through
     * SpecialCategoryLogic.processSpecialCategory, and returns their ids. No match or any
     * exception gives an immutable empty set.
     */
    public static Set<Integer> recognizeCategory(String category, Collection<String> languages) {
        try {
            List<Category> cates = SearcherFactory.getCategorySearcher()
                    .getCategoryByAliasTerm(category, languages);
            if(CollectionUtils.isNotEmpty(cates)) {
                SpecialCategoryLogic specialCategory = new SpecialCategoryLogic();
                List<CategoryConfidence> candidates = new ArrayList<CategoryConfidence>();
                for (Category cate: cates) {
                    // Each category is wrapped with confidence 1.0 because processSpecialCategory
                    // takes and returns CategoryConfidence lists; only the categories are read
                    // back.
                    candidates.add(new CategoryConfidence(cate, 1.0));
                }
                candidates = specialCategory.processSpecialCategory(candidates);
                cates = new ArrayList<Category>();
                for (CategoryConfidence cc: candidates) {
                    cates.add(cc.getCategory());
                }
                Set<Integer> ret = new HashSet<Integer>();
                for(Category cate: cates) {
                    ret.add(cate.getCategoryId());
                }
                STimer.verbose("recognized categories", Arrays.toString(ret.toArray()));
                return ret;
            }
        } catch (Exception e) {

        }
        return Collections.emptySet();
    }

    private static List<String> tokenize(String query) {
        // Lowercased with Locale.ROOT so the result does not depend on the default locale. The CN
        // region uses the Chinese name analyzer on field ALIAS and other regions use Lucene's
        // StandardTokenizer; an IOException gives no tokens.
        String lowerCase = query.toLowerCase(Locale.ROOT);
        List<String> tokens;
        try {
            if(Region.is(Region.CN)) {
                tokens = TokenUtility.getTokens("ALIAS"
                        , lowerCase
                        , ChineseEntityAnalyzer.getChineseNameAnalyzer(true, true));
            } else {
                tokens = TokenUtility.getTokens(new StandardTokenizer(Version.LUCENE_45, new StringReader(lowerCase)));
            }
        } catch (IOException e) {
            tokens = Collections.emptyList();
        }
        return tokens;
    }
    
    /**
     * start and end are inclusive token indices, and categorySet holds the ids that span matched.
     */
    private static class MatchTokens {
        private int start;
        private int end;
        private Set<Integer> categorySet;
    }
    
    /**
     * Orders spans by start ascending; the subtraction cannot overflow for token indices.
     */
    private static class MatchTokensComparator implements Comparator<MatchTokens> {
        @Override
        public int compare(MatchTokens matchedToken1, MatchTokens matchedToken2) {
            return matchedToken1.start - matchedToken2.start;
        }
    }

    /**
     * Orders by span length descending, then by start descending, so among spans of equal length
     * the later one in the query is considered first.
     */
    private static class MatchTokensSizePositionComparator implements Comparator<MatchTokens> {
        @Override
        public int compare(MatchTokens matchedToken1, MatchTokens matchedToken2) {
            return matchedToken1.end-matchedToken1.start==matchedToken2.end-matchedToken2.start
                    ? matchedToken2.start-matchedToken1.start : (matchedToken2.end-matchedToken2.start)-(matchedToken1.end-matchedToken1.start);
        }
    }


    /**
     * Returns the id of the first category whose ENG alias term is "bus station", or 0 when none
     * is found or the lookup throws.
     */
    public static int getBusStationCategoryId(){
        List<Category> categoryList=null;
        try {
            categoryList = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm("bus station", Arrays.asList("ENG"));
        } catch (Exception e) {

        }
        if(CollectionUtils.isNotEmpty(categoryList)){
            return categoryList.get(0).getCategoryId();
        }
        return 0;
    }
}
