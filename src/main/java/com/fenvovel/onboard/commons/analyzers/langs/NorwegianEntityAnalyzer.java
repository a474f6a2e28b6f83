/*
 * Builds one shared index/query analyzer pair for Norwegian entity text, with the same layout as
 * the other language classes. A private constructor, run once at class load, puts an
 * EntityAnalyzer into each inherited field. Each EntityAnalyzer uses an admin, admin-body,
 * POI-name and address analyzer. Body and POI analyzers are shared between the two sides. Admin
 * and address analyzers differ only in whether their last step is the index-side or query-side
 * BodyPack filter. Every chain lower-cases, applies Lucene's light Norwegian stemmer, and then
 * ICU-folds.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.no.NorwegianLightStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class NorwegianEntityAnalyzer extends QueryIndexAnalyzer {

  /**
   * Created during class initialisation, so all callers share one instance and its analyzers.
   */
  private static NorwegianEntityAnalyzer instance = new NorwegianEntityAnalyzer();

  public static NorwegianEntityAnalyzer getInstance(){
    return instance;
  }
  /**
   * The admin-body and POI analyzers carry no use type, so the same objects serve both
   * EntityAnalyzers. Only admin and address are instantiated per side.
   */
  private NorwegianEntityAnalyzer() {
    // create index analyzer
    NorwegianAdminBodyAnalyzer adminBodyAnalyzer = new NorwegianAdminBodyAnalyzer();
    NorwegianPoiNameAnalyzer poiNameAnalyzer = new NorwegianPoiNameAnalyzer();
    NorwegianAddressAnalyzer addressIndexAnalyzer = new NorwegianAddressAnalyzer(AnalyzerUseType.Index);
    NorwegianAdminAnalyzer adminIndexAnalyzer = new NorwegianAdminAnalyzer(AnalyzerUseType.Index);
    this.indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);

    // create query analyzer
    NorwegianAddressAnalyzer addressQueryAnalyzer = new NorwegianAddressAnalyzer(AnalyzerUseType.Query);
    NorwegianAdminAnalyzer adminQueryAnalyzer = new NorwegianAdminAnalyzer(AnalyzerUseType.Query);
    this.queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressQueryAnalyzer);
  }

  /**
   * Always uses the query-side BodyPack filter, whichever EntityAnalyzer holds it.
   * PuncRemoverFilter wraps the stream last, so it sees tokens after stemming, folding and
   * BodyPack processing. The admin and address chains have no such step.
   */
  public static class NorwegianAdminBodyAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      // Lower-casing comes first because Lucene's light stemmers expect lower-case input. Folding
      // comes after stemming, so the stemmer still sees the unfolded Norwegian letters.
      NorwegianLightStemFilter norwegianLightStemFilter = new NorwegianLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(norwegianLightStemFilter);
      TokenStream filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(filter);
      return new TokenStreamComponents(tokenizer, puncRemoverFilter);
    }
  }

  public static class NorwegianAdminAnalyzer extends Analyzer {
    /**
     * Fixed at construction. Only Index selects the index-side filter; Query or null falls through
     * to the query-side one.
     */
    AnalyzerUseType useType;

    public NorwegianAdminAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      NorwegianLightStemFilter norwegianLightStemFilter = new NorwegianLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(norwegianLightStemFilter);
      TokenStream filter;
      if (AnalyzerUseType.Index == useType) {
        filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      } else {
        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      }
      return new TokenStreamComponents(tokenizer, filter);
    }
  }

  public static class NorwegianAddressAnalyzer extends Analyzer {
    AnalyzerUseType useType;

    public NorwegianAddressAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      // Whitespace splitting keeps punctuation inside tokens, so an address token like "7a,"
      // reaches the stemmer and BodyPack filter with its comma attached.
      Tokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      NorwegianLightStemFilter norwegianLightStemFilter = new NorwegianLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(norwegianLightStemFilter);
      TokenStream filter;
      if (AnalyzerUseType.Index == useType) {
        filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      } else {
        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      }
      return new TokenStreamComponents(tokenizer, filter);
    }
  }

  /**
   * Unlike the admin and address analyzers, no BodyPack filter is applied. Tokens end after
   * folding, so index and query sides produce the same output for the same text.
   */
  public static class NorwegianPoiNameAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      NorwegianLightStemFilter norwegianLightStemFilter = new NorwegianLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(norwegianLightStemFilter);
      return new TokenStreamComponents(tokenizer, foldingFilter);
    }
  }



}
