/*
 * Builds three Lucene filters once, at class load, and shares them across all searches. Each
 * filter restricts results to documents holding one exact indexed term, and the
 * CachingWrapperFilter wrapper keeps the matching document set per index reader so repeated
 * queries skip re-evaluating the term.
 */
package com.fenvovel.onboard.search.address.commands.utils;

import com.fenvovel.lucene.core.schema.AddressSchema;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

/**
 * @brief This class is the helper for providing cached filters to the lucene query, built on TermQuery.
 */
public class GeocodingQueryCacheHelper {

  /**
   * Keeps only documents whose indexed type field holds the city type value.
   */
  public static CachingWrapperFilter CITY_FILTER = new CachingWrapperFilter(
      new QueryWrapperFilter(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
          AddressSchema.STR_TYPE_CITY.getField()))));

  /**
   * Keeps only documents whose stored top field is exactly "Y".
   */
  public static CachingWrapperFilter TOP_ADMIN_FILTER = new CachingWrapperFilter(
      new QueryWrapperFilter(new TermQuery(new Term(AddressSchema.STR_STORED_TOP.getField(), "Y"))));

  /**
   * Keeps only documents whose indexed type field holds the postal code type value.
   */
  public static CachingWrapperFilter POSTALCODE_FILTER = new CachingWrapperFilter(
      new QueryWrapperFilter(new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(),
          AddressSchema.STR_TYPE_POSTALCODE.getField()))));
}
