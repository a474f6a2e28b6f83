package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * XStreet Query Builder
 *
 *
 */
public class XStreetQueryBuilder extends StreetQueryBuilder
{
	/**
	 * Every method here reads position.getXstreet() and queries this field. Methods not
	 * redeclared, such as buildStreetGramExactQuery, are inherited and still use the main street.
	 */
	private static final AddressSchema xstreetField = AddressSchema.STR_INDEXED_XSTREET;
	
	/**
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildTermQuery(StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
        // Static methods are hidden, not overridden, so this runs only when called through
        // XStreetQueryBuilder. No context is passed, so mapped addresses are not consulted, and a
        // failure in either part throws.
        BooleanQuery bq = new BooleanQuery();
        bq.add(buildLanguageQuery(xstreetField, position.getXstreet(), langQList, position.getCountry(),
                country), BooleanClause.Occur.SHOULD);
        bq.add(buildExactQuery(xstreetField, position.getXstreet(), langQList, country), BooleanClause.Occur.SHOULD);
        return bq;
		}
	
	/**
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildFuzzyQuery(StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
		return buildFuzzyQuery(xstreetField, position.getXstreet(), langQList, position.getCountry(), country);
	}
	
	/**
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildPrefixTermQuery(StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
		return buildPrefixTermQuery(xstreetField, position.getXstreet(), langQList, country);
	}
	
	/**
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildStreetGramQuery(StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
		// Queries the cross-street field directly, with the same contract: empty for a null
		// cross-street, null when no terms came back.
		return buildStreetGramQuery(xstreetField, position.getXstreet(), langQList, position.getCountry(), country);
	}
	
	/**
	 * @param position
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildSzmPrefixTermQuery(StdAddress position, String country) throws QueryBuildFaildException
	{
		return buildSzmPrefixTermQuery(xstreetField, position.getXstreet(), country);
	}
	
	/**
	 * @param position
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildSzmExactTermQuery(StdAddress position, String country) throws QueryBuildFaildException
	{
		return buildSzmExactTermQuery(xstreetField, position.getXstreet(), country);
	}

	/**
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildLanguageQuery(StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
		return buildLanguageQuery(xstreetField, position.getXstreet(), langQList, position.getCountry(), country);
	}

	/**
	 * @param context
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildLanguageQuery(GeoCodingContext context, StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
		// With a context, mapped addresses contribute their cross-street, because
		// buildLanguageQuery checks for STR_INDEXED_XSTREET.
		return buildLanguageQuery(context, xstreetField, position.getXstreet(), langQList, position.getCountry(), country);
	}

	/**
	 * @param position
	 * @param langQList
	 * @param country
	 * @return
	 * @throws QueryBuildFaildException
	 */
	public static Query buildExactQuery(StdAddress position, List<ACLanguage> langQList, String country)
			throws QueryBuildFaildException
	{
		return buildExactQuery(xstreetField, position.getXstreet(), langQList, country);
	}

}
