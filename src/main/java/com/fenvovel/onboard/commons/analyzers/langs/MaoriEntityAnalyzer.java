/*
 * Builds one shared index/query analyzer pair for Maori entity text. The private constructor runs
 * once, when the class loads. It fills the inherited indexAnalyzer and queryAnalyzer fields, each
 * with an EntityAnalyzer made from four sub-analyzers. The admin-body and POI-name analyzers are
 * the same objects on both sides. The admin and address analyzers get separate instances whose
 * AnalyzerUseType picks the index-side or query-side BodyPack filter at the end of their chain.
 * Each nested Analyzer builds its chain in createComponents: a tokenizer, then lower-casing, then
 * further filters.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class MaoriEntityAnalyzer extends QueryIndexAnalyzer {
  /**
   * Built eagerly during class initialisation, so getInstance never returns null and every caller
   * gets the same object with the same pair of analyzers.
   */
  private static MaoriEntityAnalyzer instance = new MaoriEntityAnalyzer();

  public static MaoriEntityAnalyzer getInstance(){
    return instance;
  }
  /**
   * Only the admin and address analyzers are built twice, once per use type. The body and POI
   * analyzers hold no use type, so one instance of each is passed to both EntityAnalyzers.
   */
  private MaoriEntityAnalyzer() {
    // create index analyzer
    MaoriAdminBodyAnalyzer adminBodyAnalyzer = new MaoriAdminBodyAnalyzer();
    MaoriPoiNameAnalyzer poiNameAnalyzer = new MaoriPoiNameAnalyzer();
    MaoriAddressAnalyzer addressIndexAnalyzer = new MaoriAddressAnalyzer(AnalyzerUseType.Index);
    MaoriAdminAnalyzer adminIndexAnalyzer = new MaoriAdminAnalyzer(AnalyzerUseType.Index);
    this.indexAnalyzer = new EntityAnalyzer(adminIndexAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressIndexAnalyzer);

    // create query analyzer
    MaoriAddressAnalyzer addressQueryAnalyzer = new MaoriAddressAnalyzer(AnalyzerUseType.Query);
    MaoriAdminAnalyzer adminQueryAnalyzer = new MaoriAdminAnalyzer(AnalyzerUseType.Query);
    this.queryAnalyzer = new EntityAnalyzer(adminQueryAnalyzer, adminBodyAnalyzer, poiNameAnalyzer, addressQueryAnalyzer);
  }

  /**
   * KeywordTokenizer emits the whole input as one token, so a name is matched as a single
   * lower-cased string. For example, "Te Papa Tongarewa" becomes the one token "te papa
   * tongarewa". There is no ICU folding here, so a macron survives: "Ā" becomes "ā", not "a".
   */
  public static class MaoriPoiNameAnalyzer extends Analyzer {
    // tokenizer -> lowercaseFilter
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      KeywordTokenizer tokenizer = new KeywordTokenizer(reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      // The tokenizer is the source that receives the Reader, and the last filter is the stream
      // consumers read. Returning any other pair would skip the filters.
      return new TokenStreamComponents(tokenizer, lowerCaseFilter);
    }
  }

  /**
   * Unlike the admin and address analyzers, this chain always ends with the query-side BodyPack
   * filter, so index and query text go through identical steps.
   */
  public static class MaoriAdminBodyAnalyzer extends Analyzer {
    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      Tokenizer tokenizer = new StandardTokenizer(Version.LUCENE_45, reader);
      LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, tokenizer);
      ICUFoldingFilter foldingFilter = new ICUFoldingFilter(lowerCaseFilter);
      TokenStream filter = new BodyPackQueryFilterFactory(CommonAnalyzer.EMPTY_ARGS).create(foldingFilter);

      return new TokenStreamComponents(tokenizer, filter);
    }
  }

  public static class MaoriAdminAnalyzer extends Analyzer {
    /**
     * Set once in the constructor. Any value other than Index, including null, takes the query
     * branch in createComponents.
     */
    AnalyzerUseType useType;

    public MaoriAdminAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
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

  public static class MaoriAddressAnalyzer extends Analyzer {
    AnalyzerUseType useType;

    public MaoriAddressAnalyzer(AnalyzerUseType type) {
      this.useType = type;
    }

    @Override
    protected TokenStreamComponents createComponents(String s, Reader reader) {
      // Splitting only on whitespace keeps punctuation attached to the token. For example, "12a,"
      // stays one token, lower-cased and folded to "12a,". StandardTokenizer would drop the comma.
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
