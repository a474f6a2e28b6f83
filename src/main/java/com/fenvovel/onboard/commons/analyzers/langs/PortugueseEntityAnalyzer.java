/*
 * Builds one shared index/query analyzer pair for Portuguese entity text. The private constructor
 * runs once at class load. It stores two EntityAnalyzers, each made from an admin, admin-body,
 * POI-name and address analyzer. Admin-body and POI instances are shared by both sides. Admin and
 * address instances differ by AnalyzerUseType, which picks the index-side or query-side BodyPack
 * filter. The admin, body and address chains lower-case, apply Lucene's light Portuguese stemmer,
 * and ICU-fold. The POI chain uses the minimal stemmer and has no BodyPack step.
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
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.pt.PortugueseMinimalStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class PortugueseEntityAnalyzer extends QueryIndexAnalyzer {

  /**
   * Created eagerly during class initialisation, so there is exactly one instance, and getInstance
   * never returns null.
   */
  private static PortugueseEntityAnalyzer instance = new PortugueseEntityAnalyzer();

  public static PortugueseEntityAnalyzer getInstance(){
    return instance;
  }

  private PortugueseEntityAnalyzer() {
    // create index analyzer
    PortugueseAdminBodyAnalyzer adminBodyAnalyzer = new PortugueseAdminBodyAnalyzer();
    // Neither shared analyzer depends on a use type, so reusing the same objects on the index and
    // query sides gives both the same token output.
    PortuguesePoiNameAnalyzer poiNameAnalyzer = new PortuguesePoiNameAnalyzer();
    PortugueseAddressAnalyzer addressIndexAnalyzer = new PortugueseAddressAnalyzer(AnalyzerUseType.Index);
    PortugueseAdminAnalyzer adminIndexAnalyzer = new PortugueseAdminAnalyzer(AnalyzerUseType.Index);
    this.indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);

    // create query analyzer
    PortugueseAddressAnalyzer addressQueryAnalyzer = new PortugueseAddressAnalyzer(AnalyzerUseType.Query);
    PortugueseAdminAnalyzer adminQueryAnalyzer = new PortugueseAdminAnalyzer(AnalyzerUseType.Query);
    this.queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressQueryAnalyzer);
  }

  public static class PortugueseAdminBodyAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      // The stemmer follows lower-casing because Lucene's light stemmers expect lower-case input.
      // It comes before folding, so it still sees accented suffixes.
      PortugueseLightStemFilter stemFilter = new PortugueseLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stemFilter);
      TokenStream filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      // Runs last, after the query-side BodyPack filter, which this analyzer uses for both sides.
      // The admin and address analyzers have no PuncRemoverFilter.
      PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(filter);
      return new TokenStreamComponents(tokenizer, puncRemoverFilter);
    }
  }

  public static class PortugueseAdminAnalyzer extends Analyzer {
    AnalyzerUseType useType;

    public PortugueseAdminAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      PortugueseLightStemFilter stemFilter = new PortugueseLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stemFilter);
      TokenStream filter;
      // Only Index picks the index-side filter. Query and null both reach the else branch.
      if (AnalyzerUseType.Index == useType) {
        filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      } else {
        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      }
      return new TokenStreamComponents(tokenizer, filter);
    }
  }

  public static class PortugueseAddressAnalyzer extends Analyzer {
    AnalyzerUseType useType;

    public PortugueseAddressAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      // Whitespace splitting keeps punctuation attached. For example, "n.º" stays one token before
      // stemming and folding, where StandardTokenizer would split or drop its pieces.
      Tokenizer tokenizer = new WhitespaceTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      PortugueseLightStemFilter stemFilter = new PortugueseLightStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stemFilter);
      TokenStream filter;
      if (AnalyzerUseType.Index == useType) {
        filter = new BodyPackIndexFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      } else {
        filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);
      }
      return new TokenStreamComponents(tokenizer, filter);
    }
  }

  public static class PortuguesePoiNameAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      // The minimal stemmer strips fewer endings than the light stemmer used by the other three
      // analyzers, so POI names keep more of their original word forms.
      PortugueseMinimalStemFilter stemFilter = new PortugueseMinimalStemFilter(lowerCaseFilter);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(stemFilter);
      return new TokenStreamComponents(tokenizer, foldingFilter);
    }
  }

}
