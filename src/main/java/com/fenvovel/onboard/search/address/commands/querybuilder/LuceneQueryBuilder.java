/*
 * Turns a field name and free text into a Lucene query in one of four matching modes, each an
 * anonymous implementation held in a static field of this interface. The exact, prefix and fuzzy
 * modes run the text through UnifiedAnalyzerHelper for the target field and build one term-level
 * query per token. They then join those queries with MUST through QueryUtil. In the multi-language
 * form, each language's group becomes a SHOULD clause of an outer BooleanQuery. The partial mode
 * skips the analyzer and splits on whitespace instead.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public interface LuceneQueryBuilder
{
	/**
	 * Multi-language form: each language gives its own field, the field name joined with the
	 * language. The text is analyzed separately for each such field. All tokens of one field must
	 * match, and any one field matching is enough.
	 */
	Query build(String field, String text, List<String> languages, String schemaName);

	/**
	 * Single-field form: the text is analyzed for the field exactly as given, with no language
	 * suffix, and all resulting tokens are required.
	 */
	Query build(String field, String text, String schemaName);

	/**
	 * Exact Search for the request
	 */
	public static LuceneQueryBuilder exactBuilder = new LuceneQueryBuilder()
	{
		@Override
		public Query build(String field, String text, List<String> languages, String schemaName)
		{
			// Stays an empty BooleanQuery when the language list is empty or analysis fails for
			// every language.
			BooleanQuery result = new BooleanQuery();
			for (String language : languages)
			{
				List<String> queryTokens = null;
				try
				{
					queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName,
							AddressSchema.getFieldName(field, language), text);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					// An IOException drops only this language; the remaining languages still add
					// their clauses.
					continue;
				}
				List<Query> queries = new ArrayList<>();
				// A null or empty token list leaves queries empty, and the combined result is
				// still added below as this language's SHOULD clause.
				if (queryTokens != null && !queryTokens.isEmpty())
				{
					for (String key : queryTokens)
					{
						queries.add(new TermQuery(
								new Term(AddressSchema.getFieldName(field, language), key)));
					}
				}
				// Example: languages [en, fr] and tokens "main", "st" give (en-field:main AND
				// en-field:st) OR (fr-field:main AND fr-field:st), with the field names coming
				// from AddressSchema.getFieldName.
				result.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
						BooleanClause.Occur.SHOULD);
			}
			return result;
		}

		@Override
		public Query build(String field, String text, String schemaName)
		{
			List<String> queryTokens = null;
			try
			{
				queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName, field, text);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// On analyzer failure an empty BooleanQuery is returned rather than null, so
				// callers always get a query object.
				return new BooleanQuery();
			}
			List<Query> queries = new ArrayList<>();
			if (queryTokens != null && !queryTokens.isEmpty())
			{
				for (String key : queryTokens)
				{
					queries.add(new TermQuery(new Term(field, key)));
				}
			}
			return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries);
		}

	};

	/**
	 * Prefix Search for the request
	 */
	public static LuceneQueryBuilder prefixBuilder = new LuceneQueryBuilder()
	{
		@Override
		public Query build(String field, String text, List<String> languages, String schemaName)
		{
			BooleanQuery result = new BooleanQuery();
			for (String language : languages)
			{
				List<String> queryTokens = null;
				try
				{
					queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName,
							AddressSchema.getFieldName(field, language), text);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					continue;
				}
				List<Query> queries = new ArrayList<>();
				if (queryTokens != null && !queryTokens.isEmpty())
				{
					// Each token matches any indexed term that starts with it; for example, "ma"
					// matches "main".
					for (String key : queryTokens)
						queries.add(new PrefixQuery(
								new Term(AddressSchema.getFieldName(field, language), key)));
				}
				result.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
						BooleanClause.Occur.SHOULD);
			}
			return result;
		}

		@Override
		public Query build(String field, String text, String schemaName)
		{
			List<String> queryTokens = null;
			try
			{
				queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName, field, text);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return new BooleanQuery();
			}
			List<Query> queries = new ArrayList<>();
			if (queryTokens != null && !queryTokens.isEmpty())
			{
				for (String key : queryTokens)
					queries.add(new PrefixQuery(new Term(field, key)));
			}
			return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries);
		}
	};

	/**
	 * Fuzzy Search with distance <= 1 for the request
	 */
	public static LuceneQueryBuilder fuzzyBuilder = new LuceneQueryBuilder()
	{
		@Override
		public Query build(String field, String text, List<String> languages, String schemaName)
		{
			BooleanQuery result = new BooleanQuery();
			for (String language : languages)
			{
				List<String> queryTokens = null;
				try
				{
					queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName,
							AddressSchema.getFieldName(field, language), text);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					continue;
				}
				List<Query> queries = new ArrayList<>();
				if (queryTokens != null && !queryTokens.isEmpty())
				{
					for (String key : queryTokens)
					{
						// Maximum edit distance 1: the token "maim" matches the indexed term
						// "main" (one substitution), but "mam" does not match "mains".
						queries.add(new FuzzyQuery(
								new Term(AddressSchema.getFieldName(field, language), key), 1));
					}
				}
				result.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
						BooleanClause.Occur.SHOULD);
			}
			return result;
		}

		@Override
		public Query build(String field, String text, String schemaName)
		{
			List<String> queryTokens = null;
			try
			{
				queryTokens = UnifiedAnalyzerHelper.extractQueryTokens(schemaName, field, text);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return new BooleanQuery();
			}
			List<Query> queries = new ArrayList<>();
			if (queryTokens != null && !queryTokens.isEmpty())
			{
				for (String key : queryTokens)
				{
					queries.add(new FuzzyQuery(new Term(field, key), 1));
				}
			}
			return QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries);
		}

	};

	/** search the field of each language by splitting the text on whitespace; last term is matched as prefix */
	public static LuceneQueryBuilder partialBuilder = new LuceneQueryBuilder()
	{

		@Override
		public Query build(String field, String text, List<String> languages, String schemaName)
		{
			BooleanQuery result = new BooleanQuery();
			for (String language : languages)
			{
				// StringUtils.split breaks on whitespace and drops empty pieces, so blank text
				// yields no terms and an empty languageQuery for this language.
				String[] terms = StringUtils.split(text);
				BooleanQuery languageQuery = new BooleanQuery();
				for (int j = 0; j < terms.length; j++)
				{
					// Only the last word is matched as a prefix. For example, "12 main st"
					// requires the terms 12 and main exactly and any term starting with st, all in
					// the same language field.
					if (j == terms.length - 1)
					{
						// Words are mapped through LuceneQueryHelper.getValueByLanguage instead of
						// the analyzer that the other modes use.
						languageQuery.add(new PrefixQuery(new Term(AddressSchema.getFieldName(field, language),
								LuceneQueryHelper.getValueByLanguage(field, terms[j], language, schemaName))),
								BooleanClause.Occur.MUST);
					}
					else
					{
						languageQuery.add(new TermQuery(new Term(AddressSchema.getFieldName(field, language),
								LuceneQueryHelper.getValueByLanguage(field, terms[j], language, schemaName))),
								BooleanClause.Occur.MUST);
					}
				}
				result.add(languageQuery, BooleanClause.Occur.SHOULD);
			}
			return result;
		}

		@Override
		public Query build(String field, String text, String schemaName)
		{
			// Partial mode has no single-field behaviour: this form always returns an empty
			// BooleanQuery.
			return new BooleanQuery();
		}
	};
}
