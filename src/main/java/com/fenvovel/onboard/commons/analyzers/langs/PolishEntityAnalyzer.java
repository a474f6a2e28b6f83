/*
 * Builds one shared index/query analyzer pair for Polish entity text. The private constructor, run
 * once at class load, assigns an EntityAnalyzer to each inherited field. Each is built from admin,
 * admin-body, POI and address analyzers, in that argument order. The POI analyzer is
 * PolishPoiAnalyzer from the parent package, not a nested class. Like the admin-body analyzer, one
 * instance serves both sides. The admin and address analyzers are built once per AnalyzerUseType.
 * None of the nested chains uses a stemmer: they lower-case, ICU-fold, then apply a BodyPack
 * filter.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.PolishPoiAnalyzer;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class PolishEntityAnalyzer extends QueryIndexAnalyzer {

  /**
   * Initialised with the class, so getInstance returns the same fully built object to every
   * caller.
   */
  private static PolishEntityAnalyzer instance = new PolishEntityAnalyzer();

  public static PolishEntityAnalyzer getInstance() {
    return instance;
  }

  private PolishEntityAnalyzer() {
    // create index analyzer
    PolishAdminBodyAnalyzer adminBodyAnalyzer = new PolishAdminBodyAnalyzer();
    // One PolishPoiAnalyzer instance is handed to both EntityAnalyzers, so index and query POI
    // text go through the same analyzer.
    PolishPoiAnalyzer poiAnalyzer = new PolishPoiAnalyzer();
    PolishAddressAnalyzer addressIndexAnalyzer = new PolishAddressAnalyzer(AnalyzerUseType.Index);
    PolishAdminAnalyzer adminIndexAnalyzer = new PolishAdminAnalyzer(AnalyzerUseType.Index);
    this.indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiAnalyzer, addressIndexAnalyzer);

    // create query analyzer
    PolishAddressAnalyzer addressQueryAnalyzer = new PolishAddressAnalyzer(AnalyzerUseType.Query);
    PolishAdminAnalyzer adminQueryAnalyzer = new PolishAdminAnalyzer(AnalyzerUseType.Query);
    this.queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiAnalyzer, addressQueryAnalyzer);
  }

  /**
   * The query-side BodyPack filter is used here regardless of side. PuncRemoverFilter is applied
   * after it as the final stage, a step the admin and address chains lack.
   */
  public static class PolishAdminBodyAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(lowerCaseFilter);
      TokenStream filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(filter);
      return new TokenStreamComponents(tokenizer, puncRemoverFilter);
    }
  }

  public static class PolishAdminAnalyzer extends Analyzer {
    /**
     * Set by the constructor and read on each createComponents call. Any value but Index, null
     * included, selects the query-side filter.
     */
    AnalyzerUseType useType;

    public PolishAdminAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      // StandardTokenizer splits on Unicode word boundaries, so punctuation between words is
      // dropped before lower-casing and folding.
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(lowerCaseFilter);
      TokenStream filter;
      if (AnalyzerUseType.Index == useType) {
        filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      } else {
        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      }
      return new TokenStreamComponents(tokenizer, filter);
    }
  }

  public static class PolishAddressAnalyzer extends Analyzer {
    AnalyzerUseType useType;

    public PolishAddressAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      // Whitespace splitting keeps punctuation on tokens. For example, "ul." stays "ul." rather
      // than becoming "ul", and it is folded and lower-cased with the dot intact.
      Tokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(lowerCaseFilter);
      TokenStream filter;
      if (AnalyzerUseType.Index == useType) {
        filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      } else {
        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      }
      return new TokenStreamComponents(tokenizer, filter);
    }
  }
}
