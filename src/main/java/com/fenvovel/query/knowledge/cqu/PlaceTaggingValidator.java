/*
 * Checks whether a combination of tagged query terms exists in the place (POI) index, and fetches
 * documents for a candidate. A term list or candidate is turned into a FieldTaggedQuery, the
 * shared verify helper converts it to a Lucene query, and the POI searcher from SearcherFactory
 * runs it as a hit test or as a capped document fetch. Lists with fewer than two terms or tags are
 * accepted without searching. In the boolean checks a search failure counts as no match. The
 * country-aware steps run only when QueryIdentifierHelper.needsCountryFilter() is true.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedPlaceQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Place query tagging validate helper.
 */
public class PlaceTaggingValidator
{
    /**
     * Upper bound on documents fetched by one collectDocument call; a larger maxNum from a caller
     * is cut down, e.g. maxNum 25 fetches at most 10.
     */
    private static final int MAX_COLLECT_DOC_NUM = 10;
    /**
     * One helper instance shared by every static method here, so all place queries are built the
     * same way.
     */
    private static TaggedPlaceQueryHelper taggedQueryHelper = TaggedPlaceQueryHelper.getVerifyQueryHelper();

    /**
     * Validates a growing term list prefix by prefix. With three or more terms, the list without
     * its last term must already hit. The full list is then searched unless its last term is
     * unknown. Example: for A,B,C with C unknown, only A,B is searched, and the method returns
     * true if that hits. Two terms whose last term is unknown return true with no search at all.
     */
    public static boolean hasMatch(List<UnifiedSearchTerm> termList, QueryIdentifierContext context)
    {
        if (termList.size() < 2) return true;
        if (termList.size() > 2)
        {
            // no way for 3 term no hit
            if (!checkMatch(termList.subList(0, termList.size() - 1), context)) return false;
        }
        if (termList.get(termList.size() - 1).isUnknown()) return true;
        return checkMatch(termList, context);
    }

    public static boolean checkMatch(List<UnifiedSearchTerm> termList, QueryIdentifierContext context)
    {
        return checkMatch(termList, context, null);
    }

    /**
     * Builds a candidate from the terms and returns true without searching if it has fewer than
     * two tags. Otherwise it tests for any hit, limited to indexAreas when that collection is
     * non-empty. Any exception, including one thrown while building the query, yields false.
     */
    public static boolean checkMatch(List<UnifiedSearchTerm> termList, QueryIdentifierContext context,
            Collection<IndexArea> indexAreas)
    {
        if (termList.size() < 2) return true;
        try
        {
            UnifiedSearchTermCandidate candidate = createCheckCandidate(termList, context);
            if (candidate.getTagList().size() < 2) return true;
            FieldTaggedQuery fieldTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(candidate);

            Query query = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context);
            if (CollectionUtils.isNotEmpty(indexAreas))
            {
                return getPlaceIndexSearcher().hasHit(indexAreas, query);
            } else
            {
                return getPlaceIndexSearcher().hasHit(query);
            }
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Sets the candidate's local type. It is CURRENT_COUNTRY when country filtering is off, or
     * when the tagged query hits inside the current-country geo query built from the location and
     * the nearby countries; otherwise it is FARAWAY_COUNTRY. A candidate with fewer than two
     * search terms, or any exception, leaves the local type as it was.
     */
    public static void checkTagCandidateStatus(UnifiedSearchTermCandidate candidate, QueryIdentifierContext context)
    {
        if (candidate.getSearchTermList().size() < 2) return;

        try
        {
            if (!QueryIdentifierHelper.needsCountryFilter())
            {
                candidate.setLocalType(LocalType.CURRENT_COUNTRY);
                return;
            }

            FieldTaggedQuery fieldTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(candidate);
            Query query = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context);

            // check current country hit
            Query countryQuery = PlaceGeoQueryHelper.getCurrentCountryGeoQuery(context.getLocationContext(), context.getNearbyCountries());
            // Both clauses are MUST, so a hit needs a document that matches the tags and also lies
            // in the current-country area.
            BooleanQuery retQuery = new BooleanQuery();
            retQuery.add(query, BooleanClause.Occur.MUST);
            retQuery.add(countryQuery, BooleanClause.Occur.MUST);
            if (getPlaceIndexSearcher().hasHit(retQuery))
            {
                candidate.setLocalType(LocalType.CURRENT_COUNTRY);
            } else
            {
                candidate.setLocalType(LocalType.FARAWAY_COUNTRY);
            }

        } catch (Exception e)
        {
            // current we do nothing
        }
    }

    /**
     * Hit test for a tagged query that is already built, as used by checkAdminMatch; any exception
     * gives false.
     */
    public static boolean checkMatch(FieldTaggedQuery fieldTaggedQuery, QueryIdentifierContext context)
    {
        try
        {
            Query query = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context);
            return getPlaceIndexSearcher().hasHit(query);
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Copies the terms into a new list. If at least two terms remain after an unknown last term is
     * discounted, the candidate is built on the copy; otherwise it is built on the caller's list.
     * Example: three terms ending in an unknown one give expLength 2, so the copy is used, while
     * two such terms give 1 and the original list is used. termList must be non-empty, because its
     * last element is read.
     */
    public static UnifiedSearchTermCandidate createCheckCandidate(List<UnifiedSearchTerm> termList,
            QueryIdentifierContext context)
    {
        List<UnifiedSearchTerm> searchTermList = new ArrayList<UnifiedSearchTerm>();
        for (UnifiedSearchTerm term : termList)
        {
            searchTermList.add(term);
        }

        int expLength = searchTermList.size();
        if (termList.get(termList.size() - 1).isUnknown())
        {
            // don't count the last unknown
            expLength -= 1;
        }

        if (expLength >= 2)
        {
            return new UnifiedSearchTermCandidate(searchTermList, context.getQuery());
        } else
        {
            return new UnifiedSearchTermCandidate(termList, context.getQuery());
        }
    }

    private static POISearcher getPlaceIndexSearcher()
    {
        return SearcherFactory.getPoiSearcher();
    }

    /**
     * Returns up to min(maxNum, 10) documents for the candidate. Without country filtering, the
     * first unrestricted fetch is returned. Otherwise that fetch is kept if any document's COUNTRY
     * parses to the user's country. If none does, the query is rerun limited to the user's country
     * and then to each nearby country in order, and the first fetch that is not null is returned.
     */
    public static List<Document> collectPreferredDocument(UnifiedSearchTermCandidate candidate, QueryIdentifierContext context,
            int maxNum) throws IOException, ParseException
    {
        // try to collect local first
        FieldTaggedQuery fieldTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(candidate);
        Query query = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context);
        List<Document> docs = collectDocument(query, maxNum);
        if (!QueryIdentifierHelper.needsCountryFilter()) return docs;

        // Insertion order puts the user's country first, and the set drops a nearby country that
        // equals it.
        LinkedHashSet<ACCountry> countrySet = new LinkedHashSet<ACCountry>();
        if (context.getLocationContext() != null && context.getLocationContext().getAcCountry() != null)
        {
            ACCountry acCountry = context.getLocationContext().getAcCountry();
            for (Document doc : docs)
            {
                String c = doc.get("COUNTRY");
                if (StringUtils.isNotEmpty(c) && ACCountry.parseBasicCountry(c) == acCountry) return docs;
            }
            countrySet.add(acCountry);
        }

        countrySet.addAll(context.getNearbyCountries());
        for (ACCountry country : countrySet)
        {
            docs = collectDocument(query, country, maxNum);
            if (docs != null) return docs;
        }
        return docs;
    }

    private static List<Document> collectDocument(Query query, ACCountry currentCountry, int maxNum) throws IOException
    {
        // restrict to the given country
        BooleanQuery retQuery = new BooleanQuery();
        retQuery.add(query, BooleanClause.Occur.MUST);
        // The country term is the ISO3 name upper-cased with Locale.ROOT, so the term does not
        // depend on the default locale.
        retQuery.add(new TermQuery(new Term("COUNTRY", currentCountry.getIso3Name().toUpperCase(
                Locale.ROOT))), BooleanClause.Occur.MUST);
        return collectDocument(retQuery, maxNum);
    }

    private static List<Document> collectDocument(Query query, int maxNum) throws IOException
    {
        DocIdsCollector docIdCollector = new DocIdsCollector(Math.min(maxNum, MAX_COLLECT_DOC_NUM));
        return getPlaceIndexSearcher().retrieveDocs(query, docIdCollector);
    }

    /**
     * Keeps only the admin tags of the candidate built from the terms and searches for them
     * together. Fewer than two terms, or fewer than two admin tags, count as a match.
     */
    public static boolean checkAdminMatch(List<UnifiedSearchTerm> termList, QueryIdentifierContext context)
    {
        if (termList.size() < 2) return true;
        UnifiedSearchTermCandidate candidate = new UnifiedSearchTermCandidate(termList, context.getQuery());
        List tagList = UnifiedCandidateHelper.getAdminTagList(candidate.getTagList());
        if (tagList.size() < 2)
            return true;
        else
        {
            return checkMatch(TaggedQueryHelper.createFieldTaggedQuery(tagList), context);
        }
    }
}
