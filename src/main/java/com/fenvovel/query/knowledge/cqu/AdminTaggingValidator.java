/*
 * Decides whether tagged search terms make sense for admin search, first by rejecting candidates
 * that carry brand or street tags, then by checking that the terms together hit documents in the
 * admin index. hasMatch checks the list without its last term when there are more than two terms,
 * then checks the whole list unless the last term is unknown. The list form of checkMatch builds a
 * candidate and tries a merged exact tagged query, then an admin tagged query. Both go through the
 * shared static helper and the admin searcher. collectDocument runs a plain field tagged query and
 * loads at most ten stored documents.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedAdminQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * Do Validation on an Admin tag candidate for admin search scenario.
 */
public class AdminTaggingValidator
{

    /**
     * Upper bound on documents collectDocument loads: a request for 50 collects 10, a request for
     * 3 collects 3.
     */
    private static final int MAX_COLLECT_DOC_NUM = 10;

    /**
     * Shared by checkMatch and collectDocument to turn a FieldTaggedQuery plus the context into a
     * Lucene Query.
     */
    private static TaggedAdminQueryHelper taggedQueryHelper = new TaggedAdminQueryHelper();

    /**
     * Returns false as soon as any tag is BRAND, STREETTYPE or STREET, and true for every other
     * candidate, including one with an empty tag list.
     */
    public static boolean accept(UnifiedSearchTermCandidate candidate)
    {
        for (Tag tag : candidate.getTagList())
        {
            if (tag.getType() == TagType.BRAND)
                return false;
        }
        for (Tag tag : candidate.getTagList())
        {
            if (tag.getType() == TagType.STREETTYPE || tag.getType() == TagType.STREET)
                return false;
        }
        return true;
    }

    /**
     * With terms [A, B, C], [A, B] is checked first and a miss returns false; if C is unknown the
     * result is true without checking [A, B, C], otherwise [A, B, C] decides. With two terms the
     * shorter check is skipped; with zero or one the result is true.
     */
    public static boolean hasMatch(List<UnifiedSearchTerm> searchTerms,
	    QueryIdentifierContext ctx)
    {
		if (searchTerms.size() < 2) // single tag
			return true;

		if (searchTerms.size() > 2)
		{
			boolean isMatch = checkMatch(searchTerms.subList(0,
					searchTerms.size() - 1), ctx);
			if (!isMatch)
			{
				return false;
			}
        }

        // if the last term is unknown, the whole list is not checked
        if (searchTerms.get(searchTerms.size() - 1).isUnknown())
        {
            return true;
        }
        else
        {
	    return checkMatch(searchTerms, ctx);
        }
	}

    /**
     * Fewer than two terms counts as a match; any exception while building or running a query
     * yields false.
     */
    public static boolean checkMatch(List<UnifiedSearchTerm> searchTerms,
	    QueryIdentifierContext ctx)
    {
	try
	{
		if (searchTerms.size() < 2)
		{ // single tag
			return true;
		}

	    UnifiedSearchTermCandidate candidate = new UnifiedSearchTermCandidate(
		    searchTerms, ctx.getQuery());
	    FieldTaggedQuery fieldTaggedQuery = TaggedQueryHelper
		    .createMergedExactFieldTaggedQuery(candidate, ctx);
	    // The admin query is built and run only when the merged exact query finds no hit.
	    if (checkMatch(fieldTaggedQuery, ctx))
	    {
		return true;
	    }

	    fieldTaggedQuery = TaggedQueryHelper
		    .createAdminFieldTaggedQuery(candidate);

	    return checkMatch(fieldTaggedQuery, ctx);

	} catch (Exception e)
	{
	}
	return false;
    }

    /**
     * True when ValidatorHelper.hasHit reports a hit for the built query on the admin searcher; IO
     * and parse errors reach the caller, which the list overload turns into false.
     */
    public static boolean checkMatch(FieldTaggedQuery fieldTaggedQuery,
            QueryIdentifierContext ctx) throws IOException,
            ParseException
    {
	boolean isMatch = false;
	Query query = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery,
		ctx);
	isMatch = ValidatorHelper.hasHit(SearcherFactory.getAdminSearcher()
		.getIndexSearcher(), query);

	return isMatch;
    }

    /**
     * Uses createFieldTaggedQuery instead of the merged or admin variants. The collector is sized
     * min(numDoc, MAX_COLLECT_DOC_NUM), and each collected id is loaded as a stored Document in
     * collector order.
     */
    public static List<Document> collectDocument(UnifiedSearchTermCandidate candidate, QueryIdentifierContext ctx,
            int numDoc) throws IOException, ParseException
    {
        FieldTaggedQuery fieldTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(candidate);
        Query query = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, ctx);
        List<Document> docs = new ArrayList<Document>();
        DocIdsCollector docIdsCollector = new DocIdsCollector(Math.min(numDoc, MAX_COLLECT_DOC_NUM));
        SearcherFactory.getAdminSearcher().getIndexSearcher().search(query, docIdsCollector);
        for (Integer docId : docIdsCollector.getIds())
        {
            docs.add(SearcherFactory.getAdminSearcher().getIndexSearcher().doc(docId));
        }
        return docs;
    }
}
