/*
 * Decides whether a tagged search-term candidate reads as a plausible street query, and whether
 * its tags actually occur together in the street index. accept screens by tag types alone.
 * hasMatch and checkAdminMatch reduce the candidate to the right sublist or tag set and pass it to
 * checkMatch, which builds a FieldTaggedQuery and probes each index area's street searcher until
 * one hit is found. collectDocument runs the same kind of tagged query but returns the stored
 * documents instead of a yes or no. All searches share one static TaggedStreetQueryHelper.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedStreetQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class StreetTaggingValidator {
    /**
     * Per-area cap on collected documents. collectDocument uses min(n, 10) per area, so with three
     * areas and n = 50 up to 30 documents can come back.
     */
    private static final int MAX_COLLECT_DOC_NUM = 10;
    private static TaggedStreetQueryHelper taggedQueryHelper = new TaggedStreetQueryHelper();

    /**
     * Rejects any candidate that carries a BRAND tag, even when street tags are present. Otherwise
     * it accepts only when at least one tag is STREETTYPE or STREET.
     */
    public static boolean accept(UnifiedSearchTermCandidate candidate) {
        boolean hasBrand = false;
        for (Tag tag : candidate.getTagList()) {
            if (tag.getType() == Tag.TagType.BRAND) {
                hasBrand = true;
            }
        }

        if (hasBrand) {
            return false;
        }

        boolean streettypeOrStreet = false;
        for (Tag tag : candidate.getTagList()) {
            if (tag.getType() == Tag.TagType.STREETTYPE || tag.getType() == Tag.TagType.STREET) {
                streettypeOrStreet = true;
                break;
            }
        }

        if (!streettypeOrStreet) {
            return false;
        }

        return true;
    }

    /**
     * Lists of zero or one term pass without a search. When the last term is assigned STATE, the
     * whole list is checked at once. Otherwise, for three or more terms, the list without its last
     * term must match first; an unknown last term then passes on that prefix alone, and a known
     * one requires the whole list to match. For example, with [main st, springfield, xyz] and xyz
     * unknown, only [main st, springfield] is searched.
     */
    public static boolean hasMatch(List<UnifiedSearchTerm> candidate, QueryIdentifierContext context) {
        if (candidate.size() < 2) {
            return true;
        }

        UnifiedSearchTerm lastWord = candidate.get(candidate.size() - 1);
        if (UnifiedSearchTermHelper.isAssignedType(lastWord, Tag.TagType.STATE)) {
            return checkMatch(candidate, context);
        }

        if (candidate.size() > 2) {
            if (!checkMatch(candidate.subList(0, candidate.size() - 1), context)) {
                return false;
            }
        }

        if (lastWord.isUnknown()) {
            return true;
        }

        return checkMatch(candidate, context);
    }

    /**
     * Checks only the candidate's admin tags against each other. Fewer than two admin tags leave
     * nothing to cross-check, so the candidate passes.
     */
    public static boolean checkAdminMatch(List<UnifiedSearchTerm> candidate, QueryIdentifierContext context) {
        if (candidate.size() < 2) {
            return true;
        }

        List<Tag> adminTagList = UnifiedCandidateHelper.getAdminTagList(new UnifiedSearchTermCandidate(candidate, context.getQuery()).getTagList());
        if (adminTagList.size() < 2) {
            return true;
        }

        return checkMatch(TaggedQueryHelper.createFieldTaggedQuery(adminTagList), context);
    }

    public static boolean checkMatch(List<UnifiedSearchTerm> candidate, QueryIdentifierContext context) {
        if (candidate.size() < 2) {
            return true;
        }

        FieldTaggedQuery fieldTaggedQuery;
        // A candidate that cannot be turned into a tagged query counts as no match, and the
        // exception does not reach the caller.
        try {
            fieldTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(new UnifiedSearchTermCandidate(candidate, context.getQuery()));
        } catch (Exception e) {
            return false;
        }

        return checkMatch(fieldTaggedQuery, context);
    }

    /**
     * Returns true at the first hit. With a tagged country, index countries whose country differs
     * are skipped. Areas without a street searcher are skipped in both branches. Any exception
     * while building or running a query makes the result false.
     */
    private static boolean checkMatch(FieldTaggedQuery fieldTaggedQuery, QueryIdentifierContext context) {
        try {
            // When a country is tagged, only the index countries matching it are searched
            ACCountry assignedCountry = TaggedQueryHelper.getTaggedCountry(fieldTaggedQuery);

            for (IndexArea indexArea : context.getIndexAreaList()) {
                for (IndexCountry indexCountry : indexArea.getIndexCountryList()) {
                    if (assignedCountry != null) {
                        if (indexCountry.getCountry().equals(assignedCountry)) {
                            Query taggedSearchQuery = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context, indexArea);
                            IndexSearcher streetIndexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                            if (streetIndexSearcher == null) {
                                continue;
                            }

                            if (ValidatorHelper.hasHit(streetIndexSearcher, taggedSearchQuery)) {
                                return true;
                            }
                        }
                    } else {
                        Query taggedSearchQuery = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context, indexArea);
                        IndexSearcher streetIndexSearcher = AreaStreetSearcher.getSearcher(indexArea);
                        if(streetIndexSearcher == null) continue;

                        if (ValidatorHelper.hasHit(streetIndexSearcher, taggedSearchQuery)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Unlike checkMatch, errors while building the query or searching are not caught here, and
     * IOException from the searcher reaches the caller. Documents from every area that has a
     * searcher are appended in area order.
     */
    public static List<Document> collectDocument(UnifiedSearchTermCandidate candidate, QueryIdentifierContext context, int n) throws IOException {
        FieldTaggedQuery fieldTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(candidate);

        List<IndexArea> indexAreaList = context.getIndexAreaList();
        List<Document> docList = new ArrayList<>();

        for (IndexArea indexArea : indexAreaList) {
            IndexSearcher indexSearcher = AreaStreetSearcher.getSearcher(indexArea);
            if (indexSearcher == null) {
                continue;
            }

            Query taggedSearchQuery = taggedQueryHelper.getTaggedSearchQuery(fieldTaggedQuery, context, indexArea);
            DocIdsCollector docIdsCollector = new DocIdsCollector(Math.min(n, MAX_COLLECT_DOC_NUM));
            indexSearcher.search(taggedSearchQuery, docIdsCollector);
            for (Integer id : docIdsCollector.getIds()) {
                docList.add(indexSearcher.doc(id.intValue()));
            }
        }

        return docList;
    }
}
