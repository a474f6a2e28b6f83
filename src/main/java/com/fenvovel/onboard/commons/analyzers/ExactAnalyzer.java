/*
 * Builds an analyzer that keeps the whole input as one token. It folds the token to ASCII,
 * lowercases it, filters it by region, trims it, and can optionally stem it with KStem. The region
 * check runs each time createComponents builds a chain, so the current region at that moment
 * decides the chain.
 */
package com.fenvovel.onboard.commons.analyzers;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.filters.NonAlphaNumberFilter;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.TrimFilter;
import org.apache.lucene.util.Version;

public class ExactAnalyzer extends Analyzer
{

	/**
	 * Whether KStemFilter is added as the last stage. Both the field initializer and the
	 * no-argument constructor set it to true.
	 */
	private boolean	withStemming	= true;

	public ExactAnalyzer()
	{
		withStemming = true;
	}

	public ExactAnalyzer(final boolean withStemming)
	{
		this.withStemming = withStemming;
	}

	/**
	 * @see org.apache.lucene.analysis.Analyzer#createComponents(java.lang.String,
	 *      java.io.Reader)
	 */
	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader)
	{
		final KeywordTokenizer tokenSte = new KeywordTokenizer(reader);
		final ASCIIFoldingFilter ascii = new ASCIIFoldingFilter(tokenSte);
		final LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(Version.LUCENE_45, ascii);
		TokenStream filter = lowerCaseFilter;
		// When Region.is reports neither CN nor TW, NonAlphaNumberFilter is added after
		// lowercasing. For CN and TW, the lowercased token goes straight to trimming.
		if (!Region.is(Region.CN) && !Region.is(Region.TW))
		{
			filter = new NonAlphaNumberFilter(lowerCaseFilter);
		}
		final TrimFilter streetfilter = new TrimFilter(Version.LUCENE_45, filter);
		// Stemming runs after trimming, on the single whole-input token.
		if (withStemming)
		{
			return new TokenStreamComponents(tokenSte, new KStemFilter(streetfilter));
		}
		else
		{
			return new TokenStreamComponents(tokenSte, streetfilter);
		}
	}

}
