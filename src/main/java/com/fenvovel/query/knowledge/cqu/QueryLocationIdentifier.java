/*
 * Finds a street index area in which the street part of the query can be tagged, for local search.
 * It first tries the street areas of a limited country named in the query. Next it derives admin
 * candidates from the terms, searches the admin index for them, and tries the street areas of the
 * states of the matching admin documents. Each try narrows the context's index area list to one
 * area, runs dictionary tagging through checkIndexArea, and then restores the global list, so the
 * context is shared mutable state for the whole call. The first area that yields tagging
 * candidates is returned; if none does, the result is empty.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedAdminQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * For local start, need to identify the search location(admin+street) from query. We will use the admin term to retrieve collect the possible
 * street index area, then check it using Place local query
 */
public class QueryLocationIdentifier
{
    /**
     * Lower bounds of the two quantized-priority ranges that favour popular cities; both ranges
     * end, exclusive, at CITY_POPULARITY_BOOST_MAX.
     */
    private static final float CITY_POPULARITY_BOOST_LEVEL1 = 0.1f;
    private static final float CITY_POPULARITY_BOOST_LEVEL2 = 1f;
    private static final float CITY_POPULARITY_BOOST_MAX = 50f;

    /**
     * An admin search with more total hits than this is treated as too ambiguous, and its street
     * areas are not tried.
     */
    private static final int AMBIGUITY_ADMIN_COUNT = 50;
    /**
     * Cap on the size of hasCheckedIndexArea, checked after each failed area. Once the cap is
     * reached, each later admin candidate tries at most one more area.
     */
    private static final int NEW_STREET_REGION_MAX_TRY = 3;

    private static final int MAX_ADMIN_CANDIDATE_EMBEDDED = 3;
    /**
     * Number of top admin documents fetched for each candidate search.
     */
    private static final int MAX_ADMIN_CANDIDATE_CLOUD = 5;

    /**
     * Single shared helper that builds admin queries and maps field tags to an address schema
     * type.
     */
    private static TaggedAdminQueryHelper taggedQueryHelper = new TaggedAdminQueryHelper();

    // query segment just search "sm 10 santa rd canton" or "30 older way canton mississippi" , the first street part will be determined from
    // whole query
    public static QueryLocationIdentifyResult identifyQueryLocation(String query, List<UnifiedSearchTerm> unifiedSearchTermList,
            QueryIdentifierContext context)
    {
        // Street areas already tried. Phase one adds an area before checking it; the admin phase
        // adds one only after it fails. Both phases share the one size cap.
        LinkedHashSet<IndexArea> hasCheckedIndexArea = new LinkedHashSet<IndexArea>();

        // first, handle global
        List<IndexArea> globalIndexAreas = context.getIndexAreaList();
        // Only the first term with a COUNTRY tag is examined. Other terms are skipped with
        // continue, and the loop breaks after that first term whether or not its country has
        // limited index areas.
        for (UnifiedSearchTerm term : unifiedSearchTermList)
        {
            if (!UnifiedSearchTermHelper.containsType(term, Tag.TagType.COUNTRY)) continue;
            ACCountry country = KnowledgeUtil.getInstance().parseACCountry(term.getTerm());
            if (IndexAreaConfigHelper.isLimitedIndexAreas(country))
            {
                // only handle limited country
                List<IndexArea> streetIndexAreas = IndexAreaUtil.getInstance().getStreetIndexAreas(country, null);
                if (CollectionUtils.isNotEmpty(streetIndexAreas))
                {
                    for (IndexArea streetIndexArea : streetIndexAreas)
                    {
                        // check curretn index areas
                        if (context.getIndexAreaList().contains(streetIndexArea)) continue;

                        // The context's index area list is narrowed to this one area for the check
                        // and set back to the saved global list right after, so later steps see
                        // the original list.
                        context.setIndexAreaList(Arrays.asList(streetIndexArea));
                        hasCheckedIndexArea.add(streetIndexArea);
                        DictBasedTaggingResult result = checkIndexArea(context);
                        context.setIndexAreaList(globalIndexAreas);
                        if (result != null && CollectionUtils.isNotEmpty(result.getTaggingCandidates()))
                        {
                            // detect the index area
                            List<IdentifiedLocation> locations = new ArrayList<IdentifiedLocation>();
                            locations.add(new IdentifiedLocation(streetIndexArea));
                            return new QueryLocationIdentifyResult(locations);
                        }
                    }
                }
            }
            break;
        }

        List<UnifiedSearchTerm> adminSearchTermList = new ArrayList<UnifiedSearchTerm>();
        // Only terms with an admin role, plus the final term, get past the first filter. Each one
        // is processed as a new UnifiedSearchTerm built from the input term before its tag
        // confidences are rewritten.
        for (int index = 0; index < unifiedSearchTermList.size(); index++)
        {
            UnifiedSearchTerm term = new UnifiedSearchTerm(unifiedSearchTermList.get(index));
            if (!((index >= unifiedSearchTermList.size() - 1) || term.hasAdminRole()))
            {
                // only check admin role
                continue;
            }

            // if house number detected, just skip adminSearchTermList
            if (UnifiedSearchTermHelper.isAssignedType(term, Tag.TagType.DOOR)
                    && !UnifiedSearchTermHelper.isAssignedType(term, Tag.TagType.POSTALCODE) && !term.isPrefix())
            {
                // A DOOR-tagged term that is neither a postal code nor a prefix, and reaches this
                // point by being the last term or having an admin role, discards every admin term
                // collected before it.
                adminSearchTermList.clear();
                continue;
            }

            if (term.hasAdminRole())
            {
                // add unknown candidate
                List<TagConfidence> adminTagConfList = TagConfidenceHelper.getAdminTagConfList(term.getTagConfidenceList());
                // Restricts the term to its admin tags plus an UNKNOWN option at 0.2 and
                // renormalizes them, so an expanded candidate may leave this term untagged.
                adminTagConfList.add(new TagConfidence(Tag.TagType.UNKNOWN, 0.2));
                term.getTagConfidenceList().clear();
                term.getTagConfidenceList().addAll(adminTagConfList);
                TagConfidenceNormalizer.normalizeTagConfidence(term);

                adminSearchTermList.add(term);
            }
        }

        List<UnifiedSearchTermCandidate> candidateList = new ArrayList<UnifiedSearchTermCandidate>();
        // Expands suffixes, starting with the whole list. A suffix that yields no candidates drops
        // its leading term and the next suffix is tried. The loop stops after the first suffix
        // that yields any.
        for (int i = 0; i < adminSearchTermList.size(); i++)
        {
            List<UnifiedSearchTerm> lastAdminSearchTermList = adminSearchTermList.subList(i, adminSearchTermList.size());
            SearchCandidateExpander expander = new SearchCandidateExpander(context.getQuery(), lastAdminSearchTermList, context);
            expander.setValidateMatch(true);
            List<UnifiedSearchTermCandidate> tempCandidateList = expander.expandCandidate();
            Collections.sort(tempCandidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            if (!CollectionUtils.isNotEmpty(tempCandidateList)) continue;

            for (UnifiedSearchTermCandidate tempCandidate : tempCandidateList)
            {
                // Candidates with more than one tag are kept. A single-tag candidate is kept only
                // if one of its terms is assigned CITY, POSTALCODE or COUNTY.
                if (tempCandidate.getTagList().size() > 1)
                {
                    candidateList.add(tempCandidate);
                    continue;
                }

                for (UnifiedSearchTerm tempTerm : tempCandidate.getSearchTermList())
                {
                    if (UnifiedSearchTermHelper.isAssignedType(tempTerm, Tag.TagType.CITY)
                            || UnifiedSearchTermHelper.isAssignedType(tempTerm, Tag.TagType.POSTALCODE)
                            || UnifiedSearchTermHelper.isAssignedType(tempTerm, Tag.TagType.COUNTY))
                    {
                        candidateList.add(tempCandidate);
                        break;
                    }
                }
            }
            break;
        }
        Collections.sort(candidateList, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);

        // only top KnowledgeHelper.getDetectMaxAdminCandidate() will be checked
        int maxCandidateIndex = 1;
        int maxCheck = KnowledgeHelper.getDetectMaxAdminCandidate();
        for (UnifiedSearchTermCandidate candidate : candidateList)
        {
            // The post-increment counts from 1, so exactly the first maxCheck candidates are
            // searched; with maxCheck 3, the fourth candidate sees 4 > 3 and the loop ends.
            if (maxCandidateIndex++ > maxCheck) break;
            FieldTaggedQuery fTaggedQuery = TaggedQueryHelper.createAdminFieldTaggedQuery(candidate);
            // Candidates with no admin field tags, or with no schema type the helper can resolve,
            // are skipped.
            if (CollectionUtils.isEmpty(fTaggedQuery.getFieldTagList())) continue;

            AddressSchema type = taggedQueryHelper.getType(fTaggedQuery.getFieldTagList());
            if (type == null) continue;

            BooleanQuery localQuery = new BooleanQuery();
            // An IOException or ParseException while building or running this search drops the
            // candidate, and the loop moves on to the next one.
            try
            {

                localQuery.add(taggedQueryHelper.getTaggedSearchQuery(fTaggedQuery, context), BooleanClause.Occur.MUST);

                // add type
                Query typeQuery = null;
                // Postal codes are matched with the rich zip query; every other type uses the
                // helper's type query.
                if (type.equals(AddressSchema.STR_TYPE_POSTALCODE)) { // post code
                    typeQuery = GeocoderSuggestionQueryHelper.buildRichZipAndRichZipLatQuery();
                } else {
                    typeQuery = taggedQueryHelper.getTypeQuery(type, null);
                }

                localQuery.add(typeQuery, BooleanClause.Occur.MUST);

                if (type.equals(AddressSchema.STR_TYPE_CITY))
                {
                    // for CITY, prefer cities whose quantized priority is in [0.1, 50) or [1.0, 50)
                    BooleanQuery cityPriorityQuery = new BooleanQuery();
                    // A city with priority 2.0 meets both SHOULD ranges and scores above one with
                    // priority 0.5, which meets only the first. Because the outer clause is SHOULD
                    // beside MUST clauses, it changes ranking but not which cities match.
                    cityPriorityQuery.add(NumericRangeQuery.newFloatRange(AddressSchema.STR_QUANTIZED_PRIORITY.getField(),
                            Integer.MAX_VALUE, CITY_POPULARITY_BOOST_LEVEL1, CITY_POPULARITY_BOOST_MAX, true, false), BooleanClause.Occur.SHOULD);
                    cityPriorityQuery.add(NumericRangeQuery.newFloatRange(AddressSchema.STR_QUANTIZED_PRIORITY.getField(),
                            Integer.MAX_VALUE, CITY_POPULARITY_BOOST_LEVEL2, CITY_POPULARITY_BOOST_MAX, true, false), BooleanClause.Occur.SHOULD);
                    localQuery.add(cityPriorityQuery, BooleanClause.Occur.SHOULD);

                }

                // here we just collect 5 candidate here
                TopDocs td = SearcherFactory.getAdminSearcher().getIndexSearcher().search(localQuery, MAX_ADMIN_CANDIDATE_CLOUD);

                // gather the street index areas of all hit admins, skip if the admin is too ambiguous
                LinkedHashSet<IndexArea> streetIndexAreas = new LinkedHashSet<IndexArea>();
                // Requires between 1 and 50 total hits, but only the top five returned documents
                // are turned into street areas.
                if (td.totalHits > 0 && td.totalHits <= AMBIGUITY_ADMIN_COUNT)
                {
                    for (ScoreDoc doc : td.scoreDocs)
                    {
                        Document indexDoc = SearcherFactory.getAdminSearcher().getIndexSearcher().doc(doc.doc);
                        // Each admin document's country and short state name select street areas.
                        // The linked set drops repeats and keeps the areas in hit order.
                        String country = indexDoc.get("country");
                        String state = Doc2GeocodedAddressHelper.getShortStateName(indexDoc, null);
                        List<IndexArea> indexAreas = IndexAreaUtil.getInstance().getStreetIndexAreas(
                                KnowledgeUtil.getInstance().parseACCountry(country), state);
                        if (CollectionUtils.isNotEmpty(indexAreas))
                        {
                            streetIndexAreas.addAll(indexAreas);
                        }
                    }

                    for (IndexArea streetIndexArea : streetIndexAreas)
                    {
                        context.setIndexAreaList(Arrays.asList(streetIndexArea));
                        DictBasedTaggingResult result = checkIndexArea(context);
                        context.setIndexAreaList(globalIndexAreas);
                        if (result != null && CollectionUtils.isNotEmpty(result.getTaggingCandidates()))
                        {
                            // detect the index area
                            List<IdentifiedLocation> locations = new ArrayList<IdentifiedLocation>();
                            locations.add(new IdentifiedLocation(streetIndexArea));
                            return new QueryLocationIdentifyResult(locations);
                        } else
                        {
                            // The break leaves only this candidate's area loop; the outer loop
                            // still goes on to the next candidate.
                            hasCheckedIndexArea.add(streetIndexArea);
                            if (hasCheckedIndexArea.size() >= NEW_STREET_REGION_MAX_TRY) break;
                        }
                    }

                }
            } catch (IOException e)
            {
            } catch (ParseException e)
            {
            }
        }

        // No tried area produced tagging candidates, so the result holds an empty list.
        return new QueryLocationIdentifyResult();
    }

    /**
     * Identifies term roles in context.getQuery() without spell check, using the context's current
     * country and index areas. It then strips the BRAND tag confidences from each term and runs
     * lightweight tagging. An IOException returns a new empty DictBasedTaggingResult.
     */
    public static DictBasedTaggingResult checkIndexArea(QueryIdentifierContext context)
    {
        // tag the query against the index areas currently set in the context
        DictBasedQueryParser parser = new DictBasedQueryParser();
        try
        {
            List<UnifiedSearchTerm> termList = parser.identifySearchTermRole(context.getQuery(), context.getCurrentCountry(), context,
                    QueryIdentifierPolicy.NOT_SPELL_CHECK);
            for (UnifiedSearchTerm term : termList)
            {
                // remove brand on purpose, so it just focus on admin + store
                List<TagConfidence> brandTagConfList = TagConfidenceHelper.getRemovedTypeList(term.getTagConfidenceList(),
                        Tag.TagType.BRAND);
                term.getTagConfidenceList().clear();
                term.addTagConfidenceList(brandTagConfList);
            }

            return parser.lightWeightedTagging(context, termList);
        } catch (IOException e)
        {
            return new DictBasedTaggingResult();
        }
    }

}
