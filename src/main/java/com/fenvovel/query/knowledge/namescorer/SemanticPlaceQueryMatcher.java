/*
 * Scores how well a POI's name is backed by its own document fields and by the query, giving 1.0,
 * 0.9 or 0.0. The constructor tokenizes the query twice: once into positioned search terms and
 * once into plain tokens. calSemanticNameScore builds field-token dictionaries from the POI
 * document and uses them twice: first to gate on the query terms, then to check the POI name's
 * terms. A term counts as verified when its text equals a dictionary key, ignoring case.
 */
package com.fenvovel.query.knowledge.namescorer;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.common.DocumentDictHelper;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SemanticPlaceQueryMatcher {
  /**
   * Returned when every term is verified, or when there are no terms.
   */
  private static double EXACT_MATCH_SCORE = 1.0;
  /**
   * Returned when the first unverified term sits at index 2 or later.
   */
  private static double GOOD_MATCH_SCORE = 0.9;

  String query;
  List<ExtendSearchTerm> queryTermList;
  List<String> queryTokenList = null;

  public SemanticPlaceQueryMatcher(String query) {
    this.query = query;
    this.queryTermList = this.prepareSearchTerm(query);
    this.queryTokenList = DocumentDictHelper.tokenizeName(query);
  }

  private static Map<String, TagType> addressFieldTagMap = new HashMap<>();

  static {
    addressFieldTagMap.put("CITY", TagType.CITY);
    addressFieldTagMap.put("COUNTY", TagType.COUNTY);
    addressFieldTagMap.put("BUILD_UP", TagType.LOCALITY);
    addressFieldTagMap.put("STATE", TagType.STATE);
    addressFieldTagMap.put("POSTALCODE", TagType.POSTALCODE);
    addressFieldTagMap.put("NAV_STREET", TagType.STREET);
    addressFieldTagMap.put("DIS_STREET", TagType.STREET);
  }

  private static Map<String, TagType> poiFieldTagMap = new HashMap<>();

  static {
    // Static initializers run in textual order, so addressFieldTagMap is already filled when it is
    // copied here.
    poiFieldTagMap.putAll(addressFieldTagMap);
    poiFieldTagMap.put("NAME", TagType.BRAND);
    poiFieldTagMap.put("OFFICIAL_NAME", TagType.BRAND);
  }

  /**
   * Both the first and last token index of each term are its position i; the original text is cut
   * from the raw string by the tokenizer's offsets.
   */
  private List<ExtendSearchTerm> prepareSearchTerm(String queryStr) {
    List<Token> tokens = AdminCandidateGenerateHelper.getTokens(queryStr, null);
    List<ExtendSearchTerm> nameList = new ArrayList<>();
    for (int i = 0; i < tokens.size(); i++) {
      ExtendSearchTerm extendSearchTerm = new ExtendSearchTerm(
              tokens.get(i).term,
              i,
              i,
              tokens.get(i).start,
              tokens.get(i).end);
      String originalTerm = StringUtils.substring(queryStr, tokens.get(i).start, tokens.get(i).end);
      extendSearchTerm.setOriginalTerm(originalTerm);
      nameList.add(extendSearchTerm);
    }

    return nameList;
  }

  /**
   * A missing document is not penalised. Outside medium match types, every query term must be
   * verified against name and address fields, or the result is 0.0. The POI name's terms are then
   * checked against the address fields plus the query tokens, using the matched name when present.
   */
  public double calSemanticNameScore(POI poi) {
    if (poi.getDocument() == null) {
      return EXACT_MATCH_SCORE;
    }
    Map<String, List<TagType>> poiDict = DocumentDictHelper.loadTokenDict(poi.getDocument(), poiFieldTagMap);
    if (!MatchType.isMediumMatchType(poi.getMatchType()) && this.calNameScore(queryTermList, poiDict) < EXACT_MATCH_SCORE) {
      return 0.0;
    }

    Map<String, List<TagType>> addressDict = DocumentDictHelper.loadTokenDict(poi.getDocument(), addressFieldTagMap);
    // The return value is ignored: the call adds the query tokens to addressDict in place, and the
    // final score reads that changed map.
    loadTokenDict(addressDict, queryTokenList);

    List<ExtendSearchTerm> nameList;
    if (StringUtils.isNotEmpty(poi.getMatchedName())) {
      nameList = prepareSearchTerm(poi.getMatchedName());
    } else {
      nameList = prepareSearchTerm(poi.getName());
    }

    return calNameScore(nameList, addressDict);
  }

  /**
   * The isVerified flags are set on new term objects, so the caller's terms stay unmarked;
   * queryTermList is reused on every call.
   */
  protected double calNameScore(List<ExtendSearchTerm> nameList, Map<String, List<TagType>> docDict) {
    List<ExtendSearchTerm> copyNameList = new ArrayList<>();
    for (ExtendSearchTerm extendSearchTerm : nameList) {
      copyNameList.add(new ExtendSearchTerm(extendSearchTerm));
    }
    maskVerifiedTerm(copyNameList, docDict);
    return this.calMatchedScore(copyNameList);
  }

  private void maskVerifiedTerm(List<ExtendSearchTerm> termList, Map<String, List<TagType>> docDict) {

    for (ExtendSearchTerm extendSearchTerm : termList) {
      for (String name : docDict.keySet()) {
        if (name.equalsIgnoreCase(extendSearchTerm.getTerm())) {
          extendSearchTerm.isVerified = true;
          break;
        }
      }
    }
  }

  /**
   * Example: verified flags [true, true, false] give start 2 and 0.9; [true, false] gives start 1
   * and 0.0; all true, or an empty list, keeps start at -1 and gives 1.0.
   */
  private double calMatchedScore(List<ExtendSearchTerm> termList) {

    int start = -1;
    int i = 0;
    for (ExtendSearchTerm extendSearchTerm : termList) {
      if (!extendSearchTerm.isVerified) {
        start = i;
        break;
      }
      i++;
    }

    if (start == -1) {
      return EXACT_MATCH_SCORE;
    } else if (start >= 2) {
      return GOOD_MATCH_SCORE;
    }
    return 0.0;
  }

  protected static String normalizeInput(String input) {
    return KnowledgeNormalizer.getICUFoldedString(input.toLowerCase(Locale.ROOT));
  }

  /**
   * Every query token gets BRAND at the front of its tag list in dict, and new tokens get a fresh
   * list. returnDict is a shallow copy taken before the loop, so it shares existing lists but not
   * the keys added here.
   */
  protected Map<String, List<TagType>> loadTokenDict(Map<String, List<TagType>> dict, List<String> queryTokenList) {
    Map<String, List<TagType>> returnDict = new HashMap<>(dict);
    for (String queryToken : queryTokenList) {
      List<TagType> tagTypeList = dict.get(queryToken);
      if (tagTypeList == null) {
        tagTypeList = new LinkedList<>();
        dict.put(queryToken, tagTypeList);
      }

      if (!tagTypeList.contains(TagType.BRAND)) {
        tagTypeList.add(0, TagType.BRAND);
      }
    }

    return returnDict;
  }
}
