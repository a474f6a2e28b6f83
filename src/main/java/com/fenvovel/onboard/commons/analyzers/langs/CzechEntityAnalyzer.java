/*
 * Provides one shared Czech analyzer pair: an index analyzer and a query analyzer, each an
 * EntityAnalyzer assembled from four Czech sub-analyzers for admin names, admin bodies, POI names
 * and addresses. Every sub-analyzer lowercases, applies Czech stemming and then ICU folding. The
 * admin and address analyzers differ between index and query only in the body-pack filter they
 * pick from their AnalyzerUseType. The singleton is built eagerly when the class loads.
 */
package com.fenvovel.onboard.commons.analyzers.langs;

import com.fenvovel.address.common.analyzer.filter.BodyPackIndexFilterFactory;
import com.fenvovel.address.common.analyzer.filter.BodyPackQueryFilterFactory;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUseType;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class CzechEntityAnalyzer extends QueryIndexAnalyzer {

	/**
	 * Created during class initialization, and the private constructor makes this the only
	 * instance.
	 */
	private static CzechEntityAnalyzer instance = new CzechEntityAnalyzer();

	public static CzechEntityAnalyzer getInstance() {
		return instance;
	}

	private CzechEntityAnalyzer() {
		Analyzer czechAdminBody = new CzechAdminBodyAnalyzer();
		Analyzer czechPoiName = new CzechPoiNameAnalyzer();
		Analyzer czechAddressIndexer = new CzechAddressAnalyzer( AnalyzerUseType.Index );
		Analyzer czechAdminINdexer = new CzechAdminAnalyzer( AnalyzerUseType.Index );
		// The index side uses the Index-type admin and address analyzers.
		indexAnalyzer = new EntityAnalyzer( czechAdminINdexer, czechAdminBody, czechPoiName, czechAddressIndexer );
		Analyzer czechAddressQuerier = new CzechAddressAnalyzer( AnalyzerUseType.Query );
		Analyzer czechAdminQuerier = new CzechAdminAnalyzer( AnalyzerUseType.Query );
		// The admin-body and POI-name analyzers are the same objects on both sides; only the admin
		// and address analyzers differ.
		queryAnalyzer = new EntityAnalyzer( czechAdminQuerier, czechAdminBody, czechPoiName, czechAddressQuerier );
	}

	public static class CzechPoiNameAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			// Stemming runs after lowercasing and before folding because the Czech stemmer expects
			// lowercase text that still carries diacritics; folding first would strip the marks
			// its suffix rules rely on.
			filter = new CzechStemFilter( filter );
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class CzechAdminBodyAnalyzer extends Analyzer {

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			filter = new CzechStemFilter( filter );
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			// Uses the query-side body-pack filter whichever side it serves, then strips
			// punctuation.
			filter = new BodyPackQueryFilterFactory( CommonAnalyzer.EMPTY_ARGS ).create( filter );
			filter = new PuncRemoverFilter( filter );
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class CzechAdminAnalyzer extends Analyzer {

		/**
		 * Fixed at construction; decides which body-pack filter createComponents adds.
		 */
		AnalyzerUseType useType;

		public CzechAdminAnalyzer( AnalyzerUseType useType ) {
			this.useType = useType;
		}

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			Tokenizer source = new StandardTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			filter = new CzechStemFilter( filter );
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			// Any use type other than Index, including null, takes the query branch.
			if ( AnalyzerUseType.Index == useType ) {
				filter = new BodyPackIndexFilterFactory( CommonAnalyzer.EMPTY_ARGS ).create( filter );
			}
			else {
				filter = new BodyPackQueryFilterFactory( CommonAnalyzer.EMPTY_ARGS ).create( filter );
			}
			return new TokenStreamComponents( source, filter );
		}
	}

	public static class CzechAddressAnalyzer extends Analyzer {

		AnalyzerUseType useType;

		public CzechAddressAnalyzer( AnalyzerUseType useType ) {
			this.useType = useType;
		}

		@Override
		protected TokenStreamComponents createComponents( String fieldName, Reader reader ) {
			// Whitespace tokenizing keeps punctuation attached to its word, unlike the
			// StandardTokenizer used by the other Czech analyzers.
			Tokenizer source = new WhitespaceTokenizer( Version.LUCENE_45, reader );
			TokenStream filter = new LowerCaseFilter( Version.LUCENE_45, source );
			filter = new CzechStemFilter( filter );
			filter = AnalyzerUtil.getICUFoldingFilter( filter );
			// currently only support body pack and body unpack
			if ( AnalyzerUseType.Index == useType ) {
				filter = new BodyPackIndexFilterFactory( CommonAnalyzer.EMPTY_ARGS ).create( filter );
			}
			else {
				filter = new BodyPackQueryFilterFactory( CommonAnalyzer.EMPTY_ARGS ).create( filter );
			}
			return new TokenStreamComponents( source, filter );
		}
	}
}
