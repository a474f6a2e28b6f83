/*
 * Recognizes categories named by a place query by searching the category index's alias fields with
 * Lucene queries. identifyCategory first tries an exact term match of the normalized query on the
 * ALIAS_<lang> fields, and falls back to fuzzy matching only when that finds nothing.
 * identifyCategoryId keys the result by category id, and understandQuery wraps it. Exact and
 * preferred matches get fixed confidences, while fuzzy candidates are re-scored with a customized
 * edit distance against each alias and kept only above a threshold. Outside the CN region the
 * language list always gains "ENG".
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.Category;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Identify category by querying the category alias sub index
 * to detect exactly-matched or fuzzily-matched categories.
 *
 */
public class CategoryLabelUnderstander implements QueryUnderstandable<CategoryConfidence> {

  /**
   * Minimum similarity a fuzzy alias must reach for its category to be kept; it is therefore also
   * the lowest confidence a fuzzy match can have.
   */
  private static float FUZZY_DISTANCE = 0.85f;


  @Override
  public Map<String, CategoryConfidence> understandQuery(PlaceSearchRequest request, PlaceSearchContext context) {
    try {
      return identifyCategoryId(request, context);
    } catch (Exception e) {
    }
    // Null signals that an exception was thrown; when nothing matches, the caller gets an empty
    // map instead.
    return null;
  }

  public List<CategoryConfidence> identifyCategory(PlaceSearchRequest request, PlaceSearchContext context) throws Exception {

    // The match methods widen the languages again, but getLangs adds "ENG" only when it is absent,
    // so repeating it changes nothing.
    Collection<String> queryLangs = getLangs(context.getQueryLangs());

    String query = request.getQuery();
    List<CategoryConfidence> confidences = matchExactCategoryLabel(query, queryLangs);
    if(CollectionUtils.isNotEmpty(confidences)) {
      return confidences;
    } else {
      return matchFuzzyCategoryLabel(query, queryLangs);
    }
  }

  public Map<String, CategoryConfidence> identifyCategoryId(PlaceSearchRequest request, PlaceSearchContext context) throws Exception {
    List<CategoryConfidence> confidences = identifyCategory(request, context);
    if(confidences != null && !confidences.isEmpty()) {
      Map<String, CategoryConfidence> confMap = new HashMap<String, CategoryConfidence>();
      for (CategoryConfidence confidence : confidences) {
        // Ids are stringified as keys; if two confidences share a category id, the later one
        // replaces the earlier.
        confMap.put(String.valueOf(confidence.getCategory().getCategoryId()), confidence);
      }
      return confMap;
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Checked before getLangs, so an empty language list gives an empty result even outside CN,
   * where "ENG" would otherwise be added.
   */
  private boolean isInvalid(String query, Collection<String> langs) {
    return SearcherFactory.getCategorySearcher() == null || StringUtils.isBlank(query)
      || CollectionUtils.isEmpty(langs) ;
  }

  /**
   * Matches the normalized query against the PREFERRED_ALIAS_<lang> fields; each hit gets
   * confidence 1.0 with both flags set.
   */
  public List<CategoryConfidence> matchPreferredCategoryLabel(String query, Collection<String> langs) throws IOException {

    if(isInvalid(query, langs)) {
      return Collections.emptyList();
    }

    langs = getLangs(langs);

    Query filter = buildPreferredExactMatchQuery(query, langs);

    List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(filter);

    if(CollectionUtils.isNotEmpty(categories)) {
      List<CategoryConfidence> confidences = new ArrayList<CategoryConfidence>(categories.size());
      for (Category category : categories) {
        CategoryConfidence confidence = new CategoryConfidence(category, 1.0);
        confidence.isExactMatch = true;
        confidence.isPreferred = true;
        confidences.add(confidence);
      }
      return confidences;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Works like matchPreferredCategoryLabel but on the ALIAS_<lang> fields, with confidence 0.95
   * and isPreferred false, so a preferred match scores above a plain exact one.
   */
  public List<CategoryConfidence> matchExactCategoryLabel(String query, Collection<String> langs) throws IOException {

    if(isInvalid(query, langs)) {
      return Collections.emptyList();
    }

    Collection<String> queryLangs = getLangs(langs);

    Query filter = buildExactMatchQuery(query, queryLangs);

    List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(filter);

    if(CollectionUtils.isNotEmpty(categories)) {
      List<CategoryConfidence> confidences = new ArrayList<CategoryConfidence>(categories.size());
      for (Category category : categories) {
          CategoryConfidence confidence = new CategoryConfidence(category, 0.95);
          confidence.isExactMatch = true;
          confidence.isPreferred = false;
          confidences.add(confidence);
      }
      return confidences;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Outside CN it returns a new list that copies langs and appends "ENG" if missing: ["FRE"]
   * becomes ["FRE","ENG"] and null becomes ["ENG"]. In CN, langs is returned as is.
   */
  private Collection<String> getLangs(Collection<String> langs) {
    if(!Region.is(Region.CN)) {
      List<String> queryLangs = new ArrayList<String>();
      if(CollectionUtils.isNotEmpty(langs)) {
        queryLangs.addAll(langs);
      }

      if(!queryLangs.contains("ENG")) {
        queryLangs.add("ENG");
      }
      return queryLangs;
    } else {
      return langs;
    }
  }

  /**
   * Match categories whose aliases are close to the query by edit distance.
   */
  public List<CategoryConfidence> matchFuzzyCategoryLabel(String query, Collection<String> langs) throws IOException {

    if(isInvalid(query, langs)) {
      return Collections.emptyList();
    }

    langs = getLangs(langs);

    Query filter = buildFuzzyMatchQuery(query, langs);
    if(filter == null) {
      return Collections.emptyList();
    }

    // Unlike the exact matchers, this search also receives the language list.
    List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByLuceneQuery(filter, langs);

    if(CollectionUtils.isEmpty(categories)) {
      return Collections.emptyList();
    }

    List<CategoryConfidence> confidences = new LinkedList<CategoryConfidence>();
    CustomizedEditDistance distance = new CustomizedEditDistance();

    String strippedQuery = CategorySearcher.normalizeCategoryQuery(query);
    // Normalized queries of four characters or fewer are never fuzzy-scored.
    if(strippedQuery.length() <= 4) {
      return Collections.emptyList();
    }
    
    // Only aliases whose ICU-folded form starts with the first two normalized query characters are
    // scored; for the query "restaurnt", only aliases starting with "re" are compared.
    String queryPrefix = strippedQuery.substring(0, 2);
    for (Category category : categories) {
      double max = 0;
      for (String lang : langs) {
        Set<Category.CategoryAlias> aliases = category.getAliases(lang);
        if(CollectionUtils.isNotEmpty(aliases)) {
          for (Category.CategoryAlias alias : aliases) {
            String foldedTerm = KnowledgeNormalizer.getICUFoldedString(alias.term);
            if(foldedTerm.startsWith(queryPrefix)) {
              String labelInLang = alias.term;
              double boost = 1;
              // The distance compares the raw alias term with the raw query, not the folded or
              // normalized forms used for the prefix test.
              double val = distance.getDistance(labelInLang, query);
              // When both strings are longer than six characters, the similarity is raised by 5%
              // and capped at 1: 0.82 becomes 0.861 and passes 0.85, and 0.96 becomes 1.0.
              if(query.length() > 6 && labelInLang.length() > 6) {
                boost = 1.05;
                val = Math.min(1, val * boost);
              }
              // max keeps the best similarity over every alias in every language of this category.
              if (val >= FUZZY_DISTANCE && max < val) {
                max = val;
              }
            }
          }
        }
      }
      // The category's confidence is its best alias similarity; the exact and preferred flags stay
      // false.
      if(max >= FUZZY_DISTANCE) {
        CategoryConfidence confidence = new CategoryConfidence(category, max);
        confidences.add(confidence);
      }
    }

    return confidences;
  }

  /**
   * Assemble query terms for category alias field.
   */
  private Query buildExactMatchQuery(String query, Collection<String> langs) throws IOException {
    // Each language adds one SHOULD clause, so a hit in any ALIAS_<lang> field is enough; langs
    // [FRE, ENG] give ALIAS_FRE:q OR ALIAS_ENG:q.
    BooleanQuery filter = new BooleanQuery();
    String strippedQuery = CategorySearcher.normalizeCategoryQuery(query);
    
    for (String lang : langs) {
      TermQuery termQuery = new TermQuery(new Term("ALIAS_" + lang, strippedQuery));
      filter.add(termQuery, BooleanClause.Occur.SHOULD);
    }

    return filter;
  }

  private Query buildPreferredExactMatchQuery(String query, Collection<String> langs) throws IOException {
    BooleanQuery filter = new BooleanQuery();
    String strippedQuery = CategorySearcher.normalizeCategoryQuery(query);
    for (String lang : langs) {
      TermQuery termQuery = new TermQuery(new Term("PREFERRED_ALIAS_" + lang, strippedQuery));
      filter.add(termQuery, BooleanClause.Occur.SHOULD);
    }

    return filter;
  }

  /**
   * Returns null for normalized queries of four characters or fewer, which matchFuzzyCategoryLabel
   * turns into an empty list.
   */
  private Query buildFuzzyMatchQuery(String query, Collection<String> langs) throws IOException {
    BooleanQuery filter = new BooleanQuery();
    String strippedQuery = CategorySearcher.normalizeCategoryQuery(query);
    if(strippedQuery.length() <= 4) {
      return null;
    }
    
    // One edit is allowed, and the first prefixLength characters must match exactly. Lengths 5 and
    // 6 give prefixes of 3 and 4, and longer queries keep 2.
    int maxEdits = 1;
    int prefixLength = 2;
    if(strippedQuery.length() <= 6) {
      prefixLength = strippedQuery.length() / 2 + 1;
    }
    for (String lang : langs) {
      // Each language's fuzzy query expands to at most 5 terms, and a transposition counts as a
      // single edit.
      FuzzyQuery fuzzyQuery = new FuzzyQuery(new Term("ALIAS_" + lang, strippedQuery), maxEdits, prefixLength, 5, true);
      filter.add(fuzzyQuery, BooleanClause.Occur.SHOULD);
    }

    return filter;
  }

  /**
   * Builds, for each language, the set of analyzed forms of all terms under the key
   * "ALIAS_WORDGRAM_<lang>". Analysis uses the field "NAME_WORDGRAM_<lang>" and the analyzer named
   * "poi." plus the lower-cased region; empty langs give an empty map.
   */
  private Map<String, Set<String>> getNormalizedInputByLang(List<String> terms, Collection<String> langs) throws IOException {
    if(CollectionUtils.isEmpty(langs)) {
      return Collections.emptyMap();
    }

    Analyzer queryAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer("poi." + Region.getCurrentRegion().name().toLowerCase());
    Map<String, Set<String>> queryTermsByLang = new HashMap<String, Set<String>>();
    for (String lang : langs) {
      queryTermsByLang.put("ALIAS_WORDGRAM_" + lang, new HashSet<String>());
    }

    for (String term : terms) {
      for (String lang : langs) {
        // Every key was created in the loop above, so get never returns null here.
        queryTermsByLang.get("ALIAS_WORDGRAM_" + lang).add(getAnalyzedInput("NAME_WORDGRAM_" + lang, term, queryAnalyzer));
      }
    }

    return queryTermsByLang;
  }

  /**
   * Turn a tokenized query into a concatenated query while adding space as segment.
   */
  public static String getAnalyzedInput(String fieldName, String queryTerm, Analyzer analyzer) throws IOException {
    // Joins token terms and adds a space before a token only when the previous token spans more
    // than one character. Tokens "ab"(0-2), "c"(2-3), "d"(3-4) give "ab cd", and no tokens give
    // "".
    List<Token> tokens = TokenUtility.getStructuredTokens(fieldName, queryTerm, analyzer);

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < tokens.size(); i++) {
      if(i == 0) {
        buf.append(tokens.get(0).term);
      } else {
        if (tokens.get(i - 1).end - tokens.get(i - 1).start > 1) {
          buf.append(" ").append(tokens.get(i).term);
        } else if (tokens.get(i - 1).end - tokens.get(i - 1).start <= 1) {
          buf.append(tokens.get(i).term);
        }
      }
    }

    return buf.toString();
  }


}
