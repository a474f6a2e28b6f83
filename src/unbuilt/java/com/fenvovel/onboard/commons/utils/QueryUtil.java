/*
 * Combines optional Lucene queries under one Occur, dropping nulls and skipping the BooleanQuery
 * wrapper when fewer than two remain.
 */
package com.fenvovel.onboard.commons.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class QueryUtil {
  public static Query combineQueryTogether(BooleanClause.Occur occur,
      Query... querys) {
    List<Query> queryList = new ArrayList<Query>();
    for (Query query : querys) {
      if (query != null) {
        queryList.add(query);
      }
    }
    return combineQueryTogether(occur, queryList);
  }

  /**
   * An empty list gives null, and a single element is returned unwrapped even if it is null.
   * Larger lists become one BooleanQuery holding each non-null element with the same occur.
   */
  public static Query combineQueryTogether(BooleanClause.Occur occur,
      List<Query> querys) {
    if (querys.isEmpty()) {
      return null;
    }
    if (1 == querys.size()) {
      return querys.get(0);
    }
    BooleanQuery booleanQuery = new BooleanQuery();
    for (Query query : querys) {
      if (query != null) {
        booleanQuery.add(query, occur);
      }
    }
    return booleanQuery;
  }
}
