/*
 * Splits auto-suggest query text on whitespace into postal-like terms (any term not made only of
 * letters) and alphabetic name terms, and builds a Lucene query for the postal part.
 * getMultiTermPostalCode and getQuerySansPostalCode are complements: one keeps the non-alphabetic
 * terms and the other the alphabetic ones, each rejoined with single spaces.
 * hasMultiTermPostalCode decides whether a postal code spans adjacent terms. getPostalCodeQuery
 * matches the joined postal terms in one field, either as a whole term or as a prefix.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;

public class AutoSuggestUtils {
  public static String getMultiTermPostalCode(String queryStr) {
    List<String> posTermList = new ArrayList<String>();
    // For "London SW1A 1AA" the kept terms are SW1A and 1AA, returned as "SW1A 1AA";
    // getQuerySansPostalCode returns "London" for the same input.
    List<String> terms = Arrays.asList(queryStr.split("\\s+"));
    ListIterator<String> termsIter = terms.listIterator();
    while (termsIter.hasNext()) {
      String term = termsIter.next();
      if (!StringUtils.isAlpha(term)) {
        posTermList.add(term);
      }
    }
    return StringUtils.join(posTermList, ' ');
  }

  public static String getQuerySansPostalCode(String queryStr) {
    List<String> terms = Arrays.asList(queryStr.split("\\s+"));
    List<String> airGapFreeTermsList = new ArrayList<String>();

    ListIterator<String> termsIter = terms.listIterator();
    while (termsIter.hasNext()) {
      String term = termsIter.next();
      if (StringUtils.isAlpha(term)) {
        airGapFreeTermsList.add(term);
      }
    }
    return StringUtils.join(airGapFreeTermsList, ' ');
  }

  public static boolean hasMultiTermPostalCode(String queryStr) {

    // In the NA and CN regions the answer is false whatever the query holds.
    if (Region.getCurrentRegion() == Region.NA || Region.getCurrentRegion() == Region.CN) {
      return false;
    }
    boolean hasMultiTermPostalcode = false;
    List<String> terms = Arrays.asList(queryStr.split("\\s+"));
    // -1 stands for "no postal term seen yet". A term of two or more characters scores while this
    // is still -1, and a term right after the last postal term scores. "SW1A 1AA" scores 2, so
    // the result is true.
    int prevPosTermIndex = -1;
    int currentTermIndex = 0;
    int postalTermCount = 0;
    for (String term : terms) {
      if (!StringUtils.isAlpha(term)) {
        if (prevPosTermIndex == -1 && StringUtils.length(term) >= 2) {
          postalTermCount++;
        }
        // Postal terms separated by a word do not chain: "SW1A London 1AA" scores only for SW1A,
        // giving 1 and false; a lone one-character term such as "5" scores nothing.
        if (prevPosTermIndex >= 0 && currentTermIndex == prevPosTermIndex + 1) {
          postalTermCount++;
        }
        prevPosTermIndex = currentTermIndex;
      }
      currentTermIndex++;
    }
    if (postalTermCount > 1) {
      hasMultiTermPostalcode = true;
    }
    return hasMultiTermPostalcode;
  }

  public static Query getPostalCodeQuery(String postalCode, String field) throws IOException {
    BooleanQuery postalCodeTcQuery = new BooleanQuery();
    String multiTermPostalCode = getMultiTermPostalCode(postalCode);
    BooleanQuery multiTermQuery = new BooleanQuery();
    // Both clauses are SHOULD inside one MUST group, so a hit needs the joined postal text as a
    // whole term or as a prefix. Only the non-alphabetic terms of postalCode reach the query, so
    // an all-letter input leaves an empty search text.
    Query termQuery = LuceneQueryHelper.createTermQuery(multiTermPostalCode, field);
    PrefixQuery prefixQuery = new PrefixQuery(new Term(field, multiTermPostalCode));
    multiTermQuery.add(termQuery, BooleanClause.Occur.SHOULD);
    multiTermQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
    postalCodeTcQuery.add(multiTermQuery, BooleanClause.Occur.MUST);
    return postalCodeTcQuery;
  }
}
