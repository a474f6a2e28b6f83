/*
 * Maps a user's place query to POI categories by searching a category index whose fields hold
 * aliases per language. identifyCategory first runs an exact term lookup on the ALIAS_<lang>
 * fields and falls back to a fuzzy lookup only when that finds nothing. Each lookup retries once
 * with filler words such as "near me" stripped out. Exact hits score 0.95, preferred-alias hits
 * score 1.0, and fuzzy hits keep their best edit-distance similarity if it reaches FUZZY_DISTANCE.
 * Outside the CN region, getLangs adds ENG to the languages searched. All lookups go through the
 * shared category searcher from SearcherFactory, and the match methods return empty lists when it
 * is null.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class CategoryLabelUnderstander implements QueryUnderstandable<CategoryConfidence>
{
    /**
     * Minimum similarity, on a 0 to 1 scale where higher is closer, that some alias must reach for
     * matchFuzzyCategoryLabel to keep its category.
     */
    private static float FUZZY_DISTANCE = 0.85f;
    /**
     * Filler words that normalizeCategoryQuery removes as whole words before the retry lookup; the
     * pattern is case-sensitive, so only these lowercase forms are removed.
     */
    private static final Set<String> IGNORABLE_TOKENS = new HashSet<String>();

    static {
        IGNORABLE_TOKENS.addAll(Arrays.asList("all", "any", "anywhere", "around", "here", "nearby", "near me"));
    }
    /**
     * The pattern is an alternation such as "\b(all)\b|\b(any)\b|...", in the iteration order of the
     * HashSet.
     */
    static final Pattern ignorablePattern = Pattern.compile(combineToken(IGNORABLE_TOKENS));

    /**
     * Any exception from the lookups, including IOException from the searcher, becomes a null
     * result rather than an empty map, so callers must handle both null and empty.
     */
    @Override
    public Map<String, CategoryConfidence> understandQuery(PlaceSearchRequest request, PlaceSearchContext context)
    {
        try {
            return identifyCategoryId(request, context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * identify the category which might be the POI category of user inputted.
     */
    public List<CategoryConfidence> identifyCategory(PlaceSearchRequest request, PlaceSearchContext context) throws Exception{
        // Languages are widened here, with ENG added outside CN, before the match methods run, so
        // their isInvalid check sees a non-empty list even when the context had none (except in
        // the CN region).
        Collection<String> queryLangs = getLangs(context.getQueryLangs());
        List<CategoryConfidence> exactMatchCate = matchExactCategoryLabel(request.getQuery(), queryLangs);
        // Fuzzy matching runs only when the exact lookup returned nothing, so an exact hit in any
        // language hides all fuzzy candidates.
        if(CollectionUtils.isNotEmpty(exactMatchCate)) {
            return exactMatchCate;
        }
        return matchFuzzyCategoryLabel(request.getQuery(), queryLangs);
    }

    public Map<String, CategoryConfidence> identifyCategoryId(PlaceSearchRequest request, PlaceSearchContext context) throws Exception{
        List<CategoryConfidence> categories = identifyCategory(request, context);
        if(categories != null && !categories.isEmpty()){
            // Keyed by the category id as a string; if two confidences share an id, the later one
            // in the list replaces the earlier.
            Map<String, CategoryConfidence> categoryIds = new HashMap<String, CategoryConfidence>();
            for(CategoryConfidence category : categories){
                categoryIds.put(String.valueOf(category.getCategory().getCategoryId()), category);
            }
            return categoryIds;
        }
        return Collections.emptyMap();
    }

    /**
     * Callers run this on their own language list before getLangs adds ENG, so a null or empty
     * list returns empty even outside CN.
     */
    private boolean isInvalid(String catLabel, Collection<String> langCodes) {
        return SearcherFactory.getCategorySearcher() == null
                || StringUtils.isBlank(catLabel)
                || CollectionUtils.isEmpty(langCodes);
    }

    /**
     * match exactly the preferred category label from the user query
     */
    public List<CategoryConfidence> matchPreferredCategoryLabel(String catLabel, Collection<String> langCodes) throws IOException {
        if(isInvalid(catLabel,langCodes)) {
            return Collections.emptyList();
        }
        langCodes = getLangs(langCodes);
        Query query = buildPreferredExactMatchQuery(catLabel, langCodes);

        List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(query);

        if (CollectionUtils.isEmpty(categories)) {
            // The second attempt strips filler words, e.g. "pharmacy near me" becomes "pharmacy",
            // and is tried only when the raw label found nothing.
            query = buildPreferredExactMatchQuery(normalizeCategoryQuery(catLabel), langCodes);
            categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(query);
        }

        if (CollectionUtils.isNotEmpty(categories)) {
            List<CategoryConfidence> confidences = new ArrayList<CategoryConfidence>(categories.size());
            for (Category category : categories) {
                // Preferred-alias hits get confidence 1.0 with both flags set, against 0.95 for
                // plain exact hits in matchExactCategoryLabel.
                CategoryConfidence confidence = new CategoryConfidence(category, 1.0d);
                confidence.isExactMatch = true;
                confidence.isPreferred = true;
                confidences.add(confidence);
            }
            return confidences;
        }
        return Collections.emptyList();
    }

    /**
     * match exactly from the user query
     */
    public List<CategoryConfidence> matchExactCategoryLabel(String catLabel, Collection<String> langCodes) throws IOException {
        //for invalid situation, return empty list, don't return null.
        if(isInvalid(catLabel,langCodes)) {
            return Collections.emptyList();
        }
        langCodes = getLangs(langCodes);
        Query query = buildExactMatchQuery(catLabel, langCodes);

        List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(query);

        if (CollectionUtils.isEmpty(categories)) {
            query = buildExactMatchQuery(normalizeCategoryQuery(catLabel), langCodes);
            categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(query);
        }

        if (CollectionUtils.isNotEmpty(categories)) {
            List<CategoryConfidence> confidences = new ArrayList<CategoryConfidence>(categories.size());
            for (Category category : categories) {
                // Same flow as matchPreferredCategoryLabel, but against the ALIAS_<lang> fields,
                // with confidence 0.95 and isPreferred false.
                CategoryConfidence confidence = new CategoryConfidence(category, 0.95d);
                confidence.isExactMatch = true;
                confidence.isPreferred = false;
                confidences.add(confidence);
            }
            return confidences;
        }
        return Collections.emptyList();
    }


    /**
     * add query lang ENG
     */
    private Collection<String> getLangs(Collection<String> langCodes) {
        // In the CN region the languages pass through unchanged, including null; elsewhere a new
        // list is built, so the caller's collection is not modified.
        if(!Region.is(Region.CN)) {
            List<String> langs = new ArrayList<String>();
            if(CollectionUtils.isNotEmpty(langCodes)) {
                langs.addAll(langCodes);
            }
            if(!langs.contains("ENG")) {
                langs.add("ENG");
            }
            return langs;
        }
        return langCodes;
    }

    public List<CategoryConfidence> matchFuzzyCategoryLabel(String catLabel, Collection<String> langCodes) throws IOException
    {
        // Labels that StringFuncs.hasQueryTermNumeric flags as containing numeric terms never get
        // fuzzy matches.
        if(isInvalid(catLabel,langCodes)||StringFuncs.hasQueryTermNumeric(catLabel)) {
            return Collections.emptyList();
        }
        langCodes = getLangs(langCodes);
        Query query = buildFuzzyMatchQuery(catLabel, langCodes);
        // Null means the normalized label has 4 characters or fewer; such short labels are left to
        // exact matching.
        if(query==null){
            return Collections.emptyList();
        }
        List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(query, langCodes);

        if(CollectionUtils.isEmpty(categories)){
            // catLabel is overwritten here, so when this retry runs, the prefix filter and the
            // edit distances below use the filler-stripped label.
            catLabel = normalizeCategoryQuery(catLabel);
            query = buildFuzzyMatchQuery(catLabel, langCodes);
            if(query==null){
                return Collections.emptyList();
            }
            categories= SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(query, langCodes);
        }

        if (CollectionUtils.isEmpty(categories)) {
            return Collections.emptyList();
        }

        List<CategoryConfidence> confidences = new LinkedList<CategoryConfidence>();
        CustomizedEditDistance editDistance = new CustomizedEditDistance();
        String normalizdQuery = CategorySearcher.normalizeCategoryQuery(catLabel);
        //for short name, just use exact match
        if(normalizdQuery.length()<=4){
            return Collections.emptyList();
        }

        for(Category category: categories) {
            double maxDist = 0;
            for (String langCode : langCodes) {
                Set<Category.CategoryAlias> set = category.getAliases(langCode);
                if (CollectionUtils.isNotEmpty(set)) {
                    for (Category.CategoryAlias alias : set) {
                        //filter the category name starts with different with query
                        if (!KnowledgeNormalizer.getICUFoldedString(alias.term)
                                .startsWith(normalizdQuery.substring(0, 2))) {
                            continue;
                        }
                        double dist = editDistance.getDistance(alias.term, catLabel);

                        //both longer than 6, increase the score a little bit
                        if (catLabel.length() > 6 && alias.term.length() > 6) {
                            dist = Math.min(1.0, dist * 1.05);
                        }

                        // maxDist stays 0 unless some alias reaches FUZZY_DISTANCE, so a category
                        // with no close alias in any language is dropped below. The distance
                        // compares the raw alias term with the label that was searched, not the
                        // normalized forms.
                        if (dist >= FUZZY_DISTANCE && maxDist < dist) {
                            maxDist = dist;
                        }
                    }
                }
            }
            if (maxDist >= FUZZY_DISTANCE) {
                confidences.add(new CategoryConfidence(category, maxDist));
            }
        }
        return confidences;
    }


    /**
     * Adds one SHOULD TermQuery per language on ALIAS_<lang>, so a document matches if its alias
     * term equals the normalized input in any listed language. Normalization here uses
     * CategorySearcher.normalizeCategoryQuery, not this class's private filler-word stripper.
     */
    private Query buildExactMatchQuery(String input, Collection<String> langCodes) throws IOException {
        BooleanQuery query = new BooleanQuery();
        input = CategorySearcher.normalizeCategoryQuery(input);
        for(String lang: langCodes) {
            query.add(new TermQuery(new Term("ALIAS_" + lang, input)), BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /**
     * Like buildExactMatchQuery, but on the PREFERRED_ALIAS_<lang> fields.
     */
    private Query buildPreferredExactMatchQuery(String input, Collection<String> langCodes) throws IOException {
        BooleanQuery query = new BooleanQuery();
        input = CategorySearcher.normalizeCategoryQuery(input);

        for(String lang: langCodes) {
            query.add(new TermQuery(new Term("PREFERRED_ALIAS_" + lang, input)), BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /**
     * Each language adds a FuzzyQuery allowing one edit, with a transposition counted as one edit
     * and at most 5 term expansions.
     */
    private Query buildFuzzyMatchQuery(String catLabel, Collection<String> langCodes) throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        catLabel = CategorySearcher.normalizeCategoryQuery(catLabel);
        //for short name, just use exact match
        if(catLabel.length()<=4){
            return null;
        }
        int prefixLength = 2;
        int editDistance = 1;
        // Labels of 5 or 6 characters need a longer exact prefix of length/2+1, so 5 gives 3 and 6
        // gives 4; from 7 characters on, the prefix stays 2.
        if (catLabel.length() <= 6) {
            prefixLength = catLabel.length()/2+1;
        }
        for(String lang : langCodes) {
            query.add(new FuzzyQuery(new Term("ALIAS_" + lang, catLabel),
                                     editDistance, prefixLength, 5, true),
                      BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /**
     * Builds one set per language keyed ALIAS_WORDGRAM_<lang>, filled with each input analyzed as
     * field NAME_WORDGRAM_<lang> by the region's "poi.<region>" query analyzer; an empty language
     * list gives an empty map.
     */
    private Map<String, Set<String>> getNormalizedInputByLang(List<String> inputs, Collection<String> langCodes) throws IOException {
        if (CollectionUtils.isEmpty(langCodes)) {
            return Collections.emptyMap();
        }

        Analyzer analyzer = UnifiedAnalyzerHelper
                .getQueryAnalyzer("poi."
                        + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT));
        Map<String, Set<String>> inputsByLang = new HashMap<String, Set<String>>();

        for(String langCode: langCodes) {
            Set<String> normalizedInput = new HashSet<String>();
            inputsByLang.put("ALIAS_WORDGRAM_" + langCode, normalizedInput);
        }

        for(String input: inputs) {
            for(String langCode: langCodes) {
                inputsByLang.get("ALIAS_WORDGRAM_" + langCode).add(
                        getAnalyzedInput("NAME_WORDGRAM_" + langCode, input, analyzer));
            }
        }
        
        return inputsByLang;
        
    }
    /**
     * Joins the analyzer tokens, putting a space before a token only when the previous token spans
     * more than one input character; tokens that follow single-character tokens are glued on.
     * Example: "a"(0-1), "b"(1-2), "cafe"(3-7), "x"(8-9) give "abcafe x"; no tokens give "".
     */
    public static String getAnalyzedInput(String field, String inputValue, Analyzer analyzer) throws IOException {
        List<Token> tokens = TokenUtility.getStructuredTokens(field, inputValue, analyzer);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++) {
            if (i == 0) {
                buffer.append(tokens.get(0).term);
            } else {
                if (tokens.get(i - 1).end - tokens.get(i - 1).start > 1) {
                    buffer.append(" ").append(tokens.get(i).term);
                } else {
                    if (tokens.get(i - 1).end - tokens.get(i - 1).start <= 1) {
                        buffer.append(tokens.get(i).term);
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Removes each filler word matched by ignorablePattern, then collapses whitespace runs and
     * trims, so "all cafes nearby" becomes "cafes".
     */
    private String normalizeCategoryQuery(String name){
        return ignorablePattern.matcher(name).replaceAll("").replaceAll("\\s+"," ").trim();
    }

    private static String combineToken(Set<String> tokens) {
        StringBuffer buf = new StringBuffer();
        for (String token: tokens) {
            buf.append("\\b(").append(token).append(")\\b|");
        }

        if (buf.length() > 0) {
            // Drops the trailing "|"; an empty set yields an empty pattern.
            buf.setLength(buf.length() - 1);
        }

        return buf.toString();
    }

}
