/*
 * Splits a query into segments and marks those that name categories. It walks the tokens right to
 * left and grows a candidate phrase while the extended phrase still resolves to category ids
 * through recognizeCategory. When an extension fails, the pending phrase is emitted with its ids
 * and the current token is retried alone. Segments are inserted at the front, so the output reads
 * in query order. When "CHI" is among the languages, a variant joins tokens without spaces and
 * places every token in some segment.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.commands.SpecialCategoryLogic;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class CategoryTokenUnderstander {

  /**
   * Shared marker for "no category pending"; the shown code only tests it with isEmpty and never
   * adds to it.
   */
  private static final Set<Integer> EMPTY_CATEGORY = new HashSet<Integer>();

  
  /**
   * Each token gets a trailing space, so ["coffee","shop"] gives "coffee shop " and callers trim
   * the result.
   */
  private static String getCandidate(List<String> candidate) {
    StringBuffer buf = new StringBuffer();
    for (String tk : candidate) {
      buf.append(tk).append(" ");
    }
    return buf.toString();
  }

  public static List<QueryTokenUnderstanding> recognizeCategoryToken(String query, Collection<String> langs) {

    if(langs.contains("CHI")) {
      return recognizeChineseCategoryToken(query, langs);
    }

    List<String> tokens = tokenize(query);

    QueryTokenUnderstanding qt = null;
    List<String> candidate = new LinkedList<String>();
    Set<Integer> preCategoryList = EMPTY_CATEGORY;
    List<QueryTokenUnderstanding> candidateList = new ArrayList<QueryTokenUnderstanding>();
    // Example: tokens [best, coffee, shop], where "coffee shop" and "shop" are categories. "shop"
    // matches, then "coffee shop" matches, then "best coffee shop" fails, so "coffee shop" is
    // emitted with its ids and "best" is retried alone and emitted without ids, giving [best,
    // coffee shop].
    for(int i = tokens.size() - 1; i >= 0; i --) {
      String tk = tokens.get(i);
      String can = getCandidate(candidate);
      Set<Integer> curCategoryList = recognizeCategory(tk + " " + can, langs);
      if(curCategoryList.isEmpty()) {
        if(!preCategoryList.isEmpty()) {
          qt = new QueryTokenUnderstanding();
          qt.token = can.trim();
          qt.categoryIdList = preCategoryList;
          candidateList.add(0, qt);
          preCategoryList = EMPTY_CATEGORY;
          candidate.clear();
        }

        //if assuming the token is isolated
        Set<Integer> minorList = recognizeCategory(tk, langs);
        if(minorList.isEmpty()) {
          qt = new QueryTokenUnderstanding();
          qt.token = tk;
          candidateList.add(0, qt);
        } else {
          preCategoryList = minorList;
          candidate.add(0, tk);
        }
      } else {
        //always prefer longer segment
        preCategoryList = curCategoryList;
        candidate.add(0, tk);
      }
    }

    //last item
    if(!preCategoryList.isEmpty()) {
      qt = new QueryTokenUnderstanding();
      qt.token = getCandidate(candidate).trim();
      qt.categoryIdList = preCategoryList;
      candidateList.add(0, qt);
      preCategoryList = EMPTY_CATEGORY;
    }

    return candidateList;
  }


  public static List<QueryTokenUnderstanding> recognizeChineseCategoryToken(String query, Collection<String> langs) {

    List<String> tokens = tokenize(query);

    QueryTokenUnderstanding qt = null;
    StringBuilder candidate = new StringBuilder();
    Set<Integer> preCategoryList = EMPTY_CATEGORY;
    List<QueryTokenUnderstanding> candidateList = new ArrayList<QueryTokenUnderstanding>();
    for(int i = tokens.size() - 1; i >= 0; i --) {
      String tk = tokens.get(i);
      String can = candidate.toString();

      // Chinese tokens are joined with no separator when the extended phrase is looked up.
      Set<Integer> curCategoryList = recognizeCategory(tk + can, langs);
      if(curCategoryList.isEmpty()) {
        //finishing a former ngram matching
        if(!preCategoryList.isEmpty()) {
          qt = new QueryTokenUnderstanding();
          qt.token = can.trim();
          qt.categoryIdList = preCategoryList;
          candidateList.add(0, qt);
          preCategoryList = EMPTY_CATEGORY;
          candidate.setLength(0);
        }

        //if assuming the token is isolated
        Set<Integer> minorList = recognizeCategory(tk, langs);
        // Pending text at this point holds only tokens that matched nothing, since a flush would
        // have cleared it, so it is emitted before the new category starts.
        if(!minorList.isEmpty()) {
          if(candidate.length() > 0) {
            qt = new QueryTokenUnderstanding();
            qt.token = can.trim();
            if(!preCategoryList.isEmpty()) {
              qt.categoryIdList = preCategoryList;
            }
            candidateList.add(0, qt);
            candidate.setLength(0);
          }
          //switch to new category
          preCategoryList = minorList;
        }
      } else {
        //always prefer longer segment
        preCategoryList = curCategoryList;
      }

      //ensure each token is allocated in an output candidate
      candidate.insert(0, tk);
    }


    // The remaining text becomes the first segment, with ids only when a category is still
    // pending.
    if(preCategoryList.isEmpty()) {
      qt = new QueryTokenUnderstanding();
      qt.token = candidate.toString().trim();
      candidateList.add(0, qt);
    } else {
      //last item
      qt = new QueryTokenUnderstanding();
      qt.token = candidate.toString().trim();
      qt.categoryIdList = preCategoryList;
      candidateList.add(0, qt);
    }

    return candidateList;
  }

  /**
   * Finds categories whose alias equals label in the given languages, passes them through
   * SpecialCategoryLogic at confidence 1.0, and returns the remaining category ids, also recording
   * them in the STimer trace. No hit or any exception gives an empty set.
   */
  public static Set<Integer> recognizeCategory(String label, Collection<String> langs) {
    try {
      List<Category> categories = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm(label, langs);
      if(CollectionUtils.isNotEmpty(categories)) {
        SpecialCategoryLogic specialCategoryLogic = new SpecialCategoryLogic();
        List<CategoryConfidence> confidences = new ArrayList<CategoryConfidence>();
        for (Category category : categories) {
          CategoryConfidence confidence = new CategoryConfidence(category, 1.0);
          confidences.add(confidence);
        }

        confidences = specialCategoryLogic.processSpecialCategory(confidences);

        List<Category> newCategories = new ArrayList<Category>();
        for (CategoryConfidence confidence : confidences) {
          newCategories.add(confidence.getCategory());
        }
        
        Set<Integer> categoryIds = new HashSet<Integer>();
        for (Category category : newCategories) {
          categoryIds.add(category.getCategoryId());
        }
        STimer.put("recognized categories", Arrays.toString(categoryIds.toArray()));
        return categoryIds;
      }
    } catch (Exception e) {
    }
    return Collections.emptySet();
  }

  private static List<String> tokenize(String query) {
    // Lower-cases the query first. The CN region uses the Chinese name analyzer on the ALIAS field
    // and other regions use Lucene's StandardTokenizer; an IOException yields no tokens.
    query = query.toLowerCase();
    
    List<String> tokens = null;
    try {
      if(Region.is(Region.CN)) {
        tokens = TokenUtility.getTokens("ALIAS", query, ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
      } else {
        tokens = TokenUtility.getTokens(new StandardTokenizer(Version.LUCENE_45, new StringReader(query)));
      }
    } catch (IOException e) {
      tokens = Collections.emptyList();
    }
    return tokens;
  }

  /**
   * Returns the id of the first category with the English alias "bus station", or 0 when none is
   * found or the lookup throws.
   */
  public static int getBusStationCategoryId() {
    List<Category> categories = null;
    try {
      categories = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm("bus station", Arrays.asList("ENG"));
    } catch (Exception e) {
    }
    if(CollectionUtils.isNotEmpty(categories)) {
      return categories.get(0).getCategoryId();
    }
    return 0;
  }

}
