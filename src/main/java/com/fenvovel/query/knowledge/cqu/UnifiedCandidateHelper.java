/*
 * Classifies query-understanding candidates by the tag roles of their terms and tags (all brand,
 * all street, all admin, single admin type), picks an entity type for a term list, merges adjacent
 * tags into admin spans, and checks the admin index for a prefix match. Every method is static,
 * and the only shared state is the TaggedAdminQueryHelper that hasAdmin uses to build its admin
 * query and its type query. Each contains* method only loops over a DictBasedQueryUnderstanding's
 * candidate list and hands each candidate to the matching is* test, returning on the first
 * candidate that passes.
 */
package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedAdminQueryHelper;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class UnifiedCandidateHelper {

    /**
     * One instance shared by every call to hasAdmin, which uses it to build the admin query and
     * the type query and to read the address type.
     */
    public static TaggedAdminQueryHelper taggedAdminQueryHelper = new TaggedAdminQueryHelper();
    public static List<Tag.TagType> simpleAdminTypeList = Arrays.asList(Tag.TagType.CITY,
            Tag.TagType.COUNTY, Tag.TagType.LOCALITY, Tag.TagType.POSTALCODE);

    /**
     * True when every term is assigned either a brand or UNKNOWN. A term with no assigned tag
     * fails both tests and makes the result false, and an empty term list yields true.
     */
    public static boolean isAllBrandCandidate(UnifiedSearchTermCandidate candidate) {
        for (UnifiedSearchTerm term: candidate.getSearchTermList()) {
            if (!UnifiedSearchTermHelper.isAssignedBrand(term) && !term.isUnknown())
                return false;
        }
        return true;
    }

    public static boolean containsAllBrandCandidate(DictBasedQueryUnderstanding understanding) {
        for (UnifiedSearchTermCandidate candidate: understanding.getCandidateList()) {
            if (UnifiedCandidateHelper.isAllBrandCandidate(candidate))
                return true;
        }
        return false;
    }

    /**
     * Same shape as isAllBrandCandidate, but door, street and DIRECTION assignments all count as
     * street roles, so a door + street + unknown candidate passes.
     */
    public static boolean isAllStreetCandidate(UnifiedSearchTermCandidate candidate) {
        for (UnifiedSearchTerm term: candidate.getSearchTermList()) {
            if (!UnifiedSearchTermHelper.isAssignedDoor(term) && !UnifiedSearchTermHelper.isAssignedStreet(term)
                    && !UnifiedSearchTermHelper.isAssignedType(term,Tag.TagType.DIRECTION) && !term.isUnknown())
                return false;
        }
        return true;
    }

    public static boolean containsAllStreetCandidate(DictBasedQueryUnderstanding understanding) {
        for (UnifiedSearchTermCandidate candidate: understanding.getCandidateList()) {
            if (UnifiedCandidateHelper.isAllStreetCandidate(candidate))
                return true;
        }
        return false;
    }

    /**
     * unknown tag admin candidates are also true
     *
     * @param candidate
     * @return
     */
    public static boolean isAllAdminCandidate(UnifiedSearchTermCandidate candidate) {
        // Fails on the first brand, street or DIRECTION term. Door terms and terms with no
        // assignment do not fail it, so a candidate with no assigned roles counts as all admin.
        for (UnifiedSearchTerm term: candidate.getSearchTermList()) {
            if (UnifiedSearchTermHelper.isAssignedBrand(term)
                    || UnifiedSearchTermHelper.isAssignedStreet(term)
                    || UnifiedSearchTermHelper.isAssignedType(term,Tag.TagType.DIRECTION))
                return false;
        }
        return true;
    }

    /**
     * admin types of candidates tagged with exactly one admin type and otherwise only unknown
     *
     * @param request
     * @param understanding
     * @return
     */
    public static List<Tag.TagType> getSimpleAdminCandidateType(SuggestionRequest request, DictBasedQueryUnderstanding understanding) {
        // A null understanding yields an empty mutable list rather than null.
        if (null == understanding) {
            return new ArrayList<Tag.TagType>();
        } else {
            return getSimpleAdminCandidateType(understanding.getCandidateList());
        }
    }

    /**
     * admin types of candidates tagged with exactly one admin type and otherwise only unknown
     *
     * @param candidateList
     * @return
     */
    public static List<Tag.TagType> getSimpleAdminCandidateType(List<UnifiedSearchTermCandidate> candidateList) {
        List<Tag.TagType> simpleTagTypeList = new ArrayList<Tag.TagType>();

        for (UnifiedSearchTermCandidate candidate : candidateList) {
            List<Tag> taggingCandidate = candidate.getTagList();
            List<Tag.TagType> adminTagTypeList = new ArrayList<Tag.TagType>();
            boolean all_admin = true;
            // Collects the candidate's distinct admin types. Any non-admin tag other than UNKNOWN
            // stops the scan and disqualifies the candidate, and so does an UNKNOWN tag once
            // POSTALCODE has been seen. So [CITY, UNKNOWN] yields CITY and [UNKNOWN, POSTALCODE]
            // yields POSTALCODE, but [POSTALCODE, UNKNOWN] yields nothing.
            for (Tag tag : taggingCandidate) {
                if (tag.getType().isAdmin()) {
                    if (!adminTagTypeList.contains(tag.getType()))
                        adminTagTypeList.add(tag.getType());
                } else if (tag.getType() != Tag.TagType.UNKNOWN || adminTagTypeList.contains(Tag.TagType.POSTALCODE)) {
                    all_admin = false;
                    break;
                }
            }
            // Only candidates with exactly one distinct admin type add to the result: [CITY, CITY,
            // UNKNOWN] adds CITY, while [CITY, COUNTY] adds nothing. A candidate with no tags adds
            // nothing, and two candidates of the same type add that type twice.
            if (all_admin && adminTagTypeList.size() == 1)
                simpleTagTypeList.add(adminTagTypeList.get(0));
        }
        return simpleTagTypeList;
    }


    /**
     * get simple exact admin types
     *
     * @param request
     * @param understanding
     * @return
     */
    public static List<Tag.TagType> getSimpleExactAdminCandidateType(SuggestionRequest request, DictBasedQueryUnderstanding understanding) {
        List<UnifiedSearchTermCandidate> candidates = understanding.getCandidateList();
        // only get exact match
        List<UnifiedSearchTermCandidate> exactCandidate = new ArrayList<UnifiedSearchTermCandidate>();
        // Keeps only single-term candidates whose term is not a prefix match, so the admin-type
        // test sees whole-word matches only.
        for (UnifiedSearchTermCandidate candidate : candidates) {
            if ((candidate.getSearchTermList().size() == 1)
                    && !(candidate.getSearchTermList().iterator().next()).isPrefix())
                exactCandidate.add(candidate);
        }
        return getSimpleAdminCandidateType(exactCandidate);
    }


    /**
     * unknown tag admin candidates are also true
     *
     * @param understanding
     * @return
     */
    public static boolean containsAllAdminCandidate(DictBasedQueryUnderstanding understanding) {
        for (UnifiedSearchTermCandidate candidate: understanding.getCandidateList()) {
            if (UnifiedCandidateHelper.isAllAdminCandidate(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the whole raw query text as one prefix tag of the given type with a zero score, giving
     * a one-field query for the admin index.
     */
    public static FieldTaggedQuery getAdminFieldTaggedQuery(SuggestionRequest request, Tag.TagType fieldType) {
        List<FieldTag> fieldTagList = new ArrayList<FieldTag>();
        Tag tag = new Tag(fieldType, request.getQuery(), 0.0);
        tag.setPrefix(true);
        FieldTag fieldTag = new FieldTag(tag, true);
        fieldTagList.add(fieldTag);
        return new FieldTaggedQuery(fieldTagList);
    }

    public static boolean hasAdmin(SuggestionRequest request, Tag.TagType fieldType) {
        FieldTaggedQuery query = getAdminFieldTaggedQuery(request, fieldType);
        try {
            // The admin match is required. For every type except postal code, a type filter built
            // from the request is also required, so a hit must match both.
            BooleanQuery boolQuery = new BooleanQuery();
            Query adminQuery = taggedAdminQueryHelper.getTaggedSearchQuery(query, null);
            boolQuery.add(adminQuery, BooleanClause.Occur.MUST);
            AddressSchema type = taggedAdminQueryHelper.getType(query.getFieldTagList());
            if (type != AddressSchema.STR_TYPE_POSTALCODE) {
                Query typeQuery = taggedAdminQueryHelper.getTypeQuery(type, request);
                boolQuery.add(typeQuery, BooleanClause.Occur.MUST);
            }
            // Any hit in the admin searcher's index counts as the admin existing, and an
            // IOException or ParseException is treated as no hit.
            return ValidatorHelper.hasHit(SearcherFactory.getAdminSearcher().getIndexSearcher(), boolQuery);
        } catch (IOException e) {
            return false;
        } catch (ParseException e) {
            return false;
        }
    }


    public static Tag.TagType getEntityType(UnifiedSearchTermCandidate candidate) {
        return getEntityType(candidate.getSearchTermList());
    }

    /**
     * Brand outranks street: any brand term returns BRAND even when street terms are also present.
     * After that, any street or door term returns STREET, and everything else, including an empty
     * list, returns ADMIN.
     */
    public static Tag.TagType getEntityType(List<UnifiedSearchTerm> termList) {
        for (UnifiedSearchTerm term: termList) {
            if (UnifiedSearchTermHelper.isAssignedBrand(term))
                return Tag.TagType.BRAND;
        }
        for (UnifiedSearchTerm term: termList) {
            if (UnifiedSearchTermHelper.isAssignedStreet(term) || UnifiedSearchTermHelper.isAssignedDoor(term))
                return Tag.TagType.STREET;
        }
        return Tag.TagType.ADMIN;
    }


    /**
     * Assume admin tags are adjacent; the number might be different from the tag list from tagger
     * ex. super market ward; separate: <super market> <ward>; combined: <super market ward>
     * @param candidate
     * @return
     */
    public static List<Tag> getMergedAdminTagging(UnifiedSearchTermCandidate candidate) {
        List<Tag> tagList = candidate.getTagList();
        List<Tag> newTagList = new ArrayList<Tag>();

        // The tag list must not be empty, since the first tag is read before the loop. tag and
        // term mark the start of the current run, and nextTerm holds the end of the furthest tag
        // merged into it so far.
        Tag tag = tagList.get(0);
        UnifiedSearchTerm nextTerm = null;
        UnifiedSearchTerm term = tag.getSearchTerm();
        for (int idx =0; idx+1 <= tagList.size(); idx++) {
            boolean isMergedCurTag = false;
            Tag nextTag = null;
            if (idx+1 < tagList.size()) {
                // The comparison is against the first tag of the current run, because tag only
                // advances when a run is emitted, so CITY CITY CITY folds into one CITY tag.
                nextTag = tagList.get(idx+1);
                // merge if current tag type and next tag type are the same or both non-admin
                if ((tag.getType() == nextTag.getType()) || (!tag.getType().isAdmin() && !nextTag.getType().isAdmin())) {
                    nextTerm = nextTag.getSearchTerm();
                    isMergedCurTag = true;
                }
            }
            // A run is emitted when the next tag cannot join it, or at the last tag. Trace for
            // <super>(non-admin) <market>(non-admin) <ward>(LOCALITY): idx 0 merges market. At idx
            // 1, ward differs, so an UNKNOWN tag named "super market" is emitted, spanning
            // super.start to market.end, and the run restarts at ward. At idx 2, LOCALITY is
            // emitted, named by ward's own span, giving two tags from three.
            if ((idx == tagList.size()-1) || !isMergedCurTag) {
                Tag mergedTag = new Tag(tag);
                // set admin type and else as unknown
                if (!tag.getType().isAdmin()) {
                    mergedTag.setType(Tag.TagType.UNKNOWN);
                }
                if (null == nextTerm) {
                    // An unmerged IMPLICIT_COUNTRY tag keeps the name copied from the tag; every
                    // other single tag is renamed to its exact span of the user input.
                    if (tag.getType() != Tag.TagType.IMPLICIT_COUNTRY) {
                        mergedTag.setName(candidate.getUserInput().substring(term.getStart(), term.getEnd()));
                    }
                } else {
                    UnifiedSearchTerm newTerm = new UnifiedSearchTerm(term);
                    newTerm.setStart(term.getStart());
                    newTerm.setEnd(nextTerm.getEnd());
                    newTerm.setTerm(candidate.getUserInput().substring(term.getStart(), nextTerm.getEnd()));
                    mergedTag.setName(candidate.getUserInput().substring(term.getStart(), nextTerm.getEnd()));
                }
                newTagList.add(mergedTag);

                // reset pointer
                if (null != nextTag) {
                    tag = nextTag;
                    term = tag.getSearchTerm();
                    nextTerm = null;
                }
            }
        }
        return newTagList;
    }


    /**
     * get list of admin tag only
     * @param tagList
     * @return
     */
    public static List<Tag> getAdminTagList(List<Tag> tagList) {
        // Keeps input order and leaves the input list unchanged.
        List<Tag> adminTagList = new ArrayList<Tag>();
        for (Tag tag: tagList) {
            if (tag.getType().isAdmin()) {
                adminTagList.add(tag);
            }
        }
        return adminTagList;
    }

    /**
     * get list of terms whose assigned tag is not unknown
     * @param inTermList
     * @return
     */
    public static List<UnifiedSearchTerm> getTermListWithoutUnknown(List<UnifiedSearchTerm> inTermList) {
        List<UnifiedSearchTerm> termList = new ArrayList<UnifiedSearchTerm>();
        for (UnifiedSearchTerm term: inTermList) {
            // Every term must have an assigned tag. Terms assigned UNKNOWN are dropped and all
            // others are kept in order.
            if (term.getAssignedTag().getTagType() != Tag.TagType.UNKNOWN)
                termList.add(term);
        }
        return termList;
    }

}
