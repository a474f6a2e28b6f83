/*
 * Answers whether an input token exists in a Lucene index as an exact term or as the start of some
 * term. Admin names are looked up in the admin index, street names in each street index listed by
 * the context, and brands in the POI searcher. The TagType overloads map a tag type to a field
 * through the matching tagged query helper and then delegate to these checks. Exact checks use
 * docFreq, and prefix checks walk a PrefixTermsEnum over the field's merged term dictionary.
 * Lookup failures come back as false or an empty list instead of an exception.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.searchers.AddressAdminSearcher;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedAdminQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedPlaceQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedStreetQueryHelper;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.SearchTermRoleIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixTermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Dictionary based query identifier
 * 
 * @see #isAdminExact(String, String)
 * @see #isAdminPrefix(String, String)
 * @see #isStreetExact(String, String, com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext)
 * @see #isStreetPrefix(String, String, QueryIdentifierContext)
 */
public class DictBasedQueryIdentifier
{

	/**
	 * Eagerly created single instance; the private constructor leaves getInstance as the way to
	 * reach it.
	 */
	private static DictBasedQueryIdentifier instance = new DictBasedQueryIdentifier();
	private TaggedAdminQueryHelper taggedAdminQueryHelper = new TaggedAdminQueryHelper();
	private TaggedStreetQueryHelper taggedStreetQueryHelper = new TaggedStreetQueryHelper();
	private TaggedPlaceQueryHelper taggedPlaceQueryHelper = new TaggedPlaceQueryHelper();
	/**
	 * Fetched once when the singleton is built and reused by every admin lookup.
	 */
	private AddressAdminSearcher adminSearcher = SearcherFactory.getAdminSearcher();

	public static DictBasedQueryIdentifier getInstance()
	{
		return instance;
	}

	private DictBasedQueryIdentifier()
	{
		super();
	}

	/**
	 * to check whether the input admin search term is a prefix of some state/country/city...
	 */
	public boolean isAdminPrefix(String fieldName, String inputToken)
	{
        Term term;
        try
        {
            // The prefix check runs on the field and text of the term built by getAdminTerm, not
            // on the raw arguments.
            term = SearchTermRoleIdentifier.getAdminTerm(fieldName, inputToken);
            return checkIsPrefix(adminSearcher.getIndexSearcher(), term.field(), term.text());
        }
        catch (IOException e)
        {
            return false;
        }
    }

	/**
	 * to check whether the input street search term is a prefix of some street name
	 */
	public boolean isStreetPrefix(String fieldName, String inputToken, QueryIdentifierContext ctx)
	{
		try
		{
			Term term;
			// Areas are tried in list order and areas without a street searcher are skipped. The
			// first area that has the prefix returns true; a null or empty area list gives false.
			if (CollectionUtils.isNotEmpty(ctx.getIndexAreaList()))
			{
				for (IndexArea indexArea : ctx.getIndexAreaList())
				{
					IndexSearcher curStreetSearcher = AreaStreetSearcher.getSearcher(indexArea);
					if (curStreetSearcher == null)
					{
						continue;
					}
					term = UnifiedSearchTermRoleIdentifier.getTermInStreetIndex(fieldName, inputToken);
					// Passes fieldName as given together with the converted term text.
					if (checkIsPrefix(curStreetSearcher, fieldName, Arrays.asList(term.text())))
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Brand prefix lookup through the POI searcher; an IOException is printed and reported as
	 * false.
	 */
	private boolean isPlacePrefix(String fieldName, String inputToken, QueryIdentifierContext ctx)
	{
		Term term;
		try
		{
			term = SearchTermRoleIdentifier.getPlaceTerm(fieldName, inputToken);
			return SearcherFactory.getPoiSearcher().isPrefix(fieldName, Arrays.asList(term.text()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * check the inputToken is the exact value of some admin name
	 */
	public boolean isAdminExact(String fieldName, String inputToken)
	{
		Term term;
		try
		{
			term = SearchTermRoleIdentifier.getAdminTerm(fieldName, inputToken);

			// Exact when at least one document in the admin index holds the converted term.
			return checkIsExact(adminSearcher.getIndexSearcher(), term);

		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * check the inputToken is the exact value of some street name in the nearby indexFiles of the current query
	 */
	public boolean isStreetExact(String fieldName, String inputToken, QueryIdentifierContext ctx)
	{
		Term term;
		try
		{
			// Same area walk as isStreetPrefix, but each area is tested for the exact converted
			// term.
			if (CollectionUtils.isNotEmpty(ctx.getIndexAreaList()))
			{
				for (IndexArea indexArea : ctx.getIndexAreaList())
				{
					IndexSearcher curStreetSearcher = AreaStreetSearcher.getSearcher(indexArea);
					if (curStreetSearcher == null)
					{
						continue;
					}
					term = UnifiedSearchTermRoleIdentifier.getTermInStreetIndex(fieldName, inputToken);
					if (checkIsExact(curStreetSearcher, term))
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private boolean isPlaceExact(String fieldName, String inputToken, QueryIdentifierContext ctx)
	{
		Term term;
		try
		{
			term = SearchTermRoleIdentifier.getPlaceTerm(fieldName, inputToken);

			// Brand exactness is decided by the POI searcher's hasHit for the converted place
			// term.
			return SearcherFactory.getPoiSearcher().hasHit(term);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public boolean isAdminPrefix(TagType tagType, String inputToken)
	{
		// The field comes from the admin helper with the flag set to true, as in every TagType
		// overload here.
		String fieldName = taggedAdminQueryHelper.getField(tagType, true);
		return isAdminPrefix(fieldName, inputToken);
	}

	public boolean isAdminExact(TagType tagType, String inputToken)
	{
		String fieldName = taggedAdminQueryHelper.getField(tagType, true);
		return isAdminExact(fieldName, inputToken);
	}

	/**
	 * STREET checks the context's street indexes and BRAND checks the POI index. Any other tag
	 * type is treated as an admin type, and the context is not used for it.
	 */
	public boolean isExactMatch(TagType tagType, String inputToken, QueryIdentifierContext ctx)
	{
		if (tagType == TagType.STREET)
		{
			String fieldName = taggedStreetQueryHelper.getField(tagType, true);
			return isStreetExact(fieldName, inputToken, ctx);
		}
		else if (tagType == TagType.BRAND)
		{
			String fieldName = taggedPlaceQueryHelper.getField(tagType, true);
			return isPlaceExact(fieldName, inputToken, ctx);
		}
		else
		{
			return isAdminExact(tagType, inputToken);
		}
	}

	public boolean isPrefixMatch(TagType tagType, String inputToken, QueryIdentifierContext ctx)
	{
		if (tagType == TagType.STREET)
		{
			String fieldName = taggedStreetQueryHelper.getField(tagType, true);
			return isStreetPrefix(fieldName, inputToken, ctx);
		}
		else if (tagType == TagType.BRAND)
		{
			String fieldName = taggedPlaceQueryHelper.getField(tagType, true);
			return isPlacePrefix(fieldName, inputToken, ctx);
		}
		else
		{
			String fieldName = taggedAdminQueryHelper.getField(tagType, true);
			return isAdminPrefix(fieldName, inputToken);
		}
	}

	public boolean checkIsExact(IndexSearcher searcher, Term term)
	{
		try
		{
			STimer.verbose("checkExact", term.field() + term.text());
			IndexReader reader = searcher.getIndexReader();
			// docFreq greater than zero means some document holds this exact field/text pair; any
			// exception, including one from the timer call, gives false.
			return reader.docFreq(term) > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean checkIsPrefix(IndexSearcher searcher, String fieldName, String inputToken)
	{
		try
		{
			TermsEnum tenum = getTermsEnum(searcher, fieldName);
			if (tenum == null)
			{
				return false;
			}
			// PrefixTermsEnum yields only terms whose bytes start with inputToken, so a non-null
			// first term proves a match; for example, "chem" matches an indexed "chemin".
			PrefixTermsEnum pte = new PrefixTermsEnum(tenum, new BytesRef(inputToken));
			return pte.next() != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Succeeds on the first token that prefixes any term in the field and stops there; a field
	 * with no terms, or an empty token collection, gives false.
	 */
	public boolean checkIsPrefix(IndexSearcher searcher, String fieldName, Collection<String> inputTokens)
	{
		try
		{
			STimer.verbose("checkPrefix", fieldName + inputTokens.toString());
			TermsEnum tenum = getTermsEnum(searcher, fieldName);
			if (tenum == null)
			{
				return false;
			}
			STimer.push("prefix:" + fieldName);
			for (String inputToken : inputTokens)
			{
				// The same TermsEnum is wrapped again for each token, so each token starts its own
				// prefix scan.
				PrefixTermsEnum pte = new PrefixTermsEnum(tenum, new BytesRef(inputToken));
				if (pte.next() != null)
				{
					STimer.pop();
					return true;
				}
			}
			STimer.pop();
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Each input is analyzed first, and the first indexed term in term order starting with the
	 * result is added. Inputs without a match add nothing, so the list is never longer than the
	 * input collection and may repeat a term.
	 */
	public List<String> getPrefixExpandedTermList(IndexSearcher searcher, String fieldName, Collection<String> inputTokens,
			Analyzer analyzer)
	{
		try
		{
			TermsEnum tenum = getTermsEnum(searcher, fieldName);
			if (tenum == null)
			{
				return Collections.emptyList();
			}
			List<String> prefixTerms = new ArrayList<String>();
			for (String inputToken : inputTokens)
			{
				Term term = getAnalyzedTerm(fieldName, inputToken, analyzer);
				PrefixTermsEnum pte = new PrefixTermsEnum(tenum, new BytesRef(term.text()));
				if (pte.next() != null)
				{
					prefixTerms.add(pte.term().utf8ToString());
				}
			}
			return prefixTerms;
		}
		catch (Exception e)
		{
			return Collections.emptyList();
		}
	}

	public TermsEnum getTermsEnum(IndexSearcher searcher, String fieldName) throws IOException
	{
		return getTermsEnum(searcher.getIndexReader(), fieldName);
	}

	public TermsEnum getTermsEnum(IndexReader reader, String fieldName) throws IOException
	{
		TermsEnum iterator = null;
		// MultiFields merges the fields of all segments; a field absent from the index gives null
		// terms, which callers treat as no match.
		Terms terms = MultiFields.getFields(reader).terms(fieldName);
		if (null == terms)
		{
			return null;
		}
		else
		{
			return terms.iterator(null);
		}
	}

    public Collection<String> getPrefixExpandedStateNameList(Collection<String> inputTokens)
    {
        try
        {
            // Expands against the exact state field, analyzing inputs with the query analyzer of
            // the admin center schema.
            Collection<String> prefixExpandedStateNameList =
                    getPrefixExpandedTermList(
                            adminSearcher.getIndexSearcher(),
                            AddressSchema.STR_INDEXED_STATE_EXACT.getField(),
                            inputTokens,
                            UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getAdminCenterSchemaName()));
            if (CollectionUtils.isNotEmpty(prefixExpandedStateNameList))
            {
                // Every expanded state name is kept once, in expansion order.
                return new LinkedHashSet<String>(prefixExpandedStateNameList);
            }
        }
        catch (Exception e)
        {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

	/**
	 * Joins the analyzed tokens with single spaces, so tokens "new" and "york" give the text "new
	 * york"; when analysis yields no tokens the original value is kept.
	 */
	public static Term getAnalyzedTerm(String field, String value, Analyzer analyzer) throws IOException
	{
		List<String> terms = TokenUtility.getTokens(field, value, analyzer);
		if (terms == null || terms.isEmpty())
		{
			return new Term(field, value);
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			for (String term : terms)
			{
				sb.append(term).append(" ");
			}
			return new Term(field, sb.toString().trim());
		}
	}

}
