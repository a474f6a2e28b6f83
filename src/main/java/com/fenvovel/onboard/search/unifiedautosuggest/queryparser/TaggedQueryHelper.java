/*
 * Static helpers that build and reshape tagged queries for autosuggest. Search-term candidates
 * from query understanding become FieldTaggedQuery lists of FieldTag, optionally after adjacent
 * terms of one type are merged into a single term. Parser TaggedQuery objects are converted the
 * same way, and Lucene prefix queries are built from analyzed input. Personalization preferences
 * (brand, category, entity) become TaggedQuery objects marked with the P13N parser source.
 * Predicates inspect a FieldTaggedQuery for country, admin, street, predicted or multi-type
 * content. The class holds no mutable state of its own, only the static constants below.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.cqu.SearchCandidatePatternPriority;
import com.fenvovel.query.knowledge.cqu.TagConverter;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class TaggedQueryHelper {

    /**
     * Aliases of commons Tag values, used below as token types and as the entity type of the
     * personalization queries.
     */
    public static final Tag COMMON_TAG_BRAND = Tag.BRAND;
    public static final Tag COMMON_TAG_CHAINNAME = Tag.CHAINNAME;
    public static final Tag COMMON_TAG_CATEGORYNAME = Tag.CATEGORYNAME;

    public static final Tag COMMON_TAG_P13N_POI = Tag.P13N_POI;

    public static final Tag COMMON_TAG_STREET = Tag.STREET;
    public static final Tag COMMON_TAG_P13N_STREET = Tag.P13N_STREET;

    public static final Tag COMMON_TAG_DOOR = Tag.DOOR;

    public static final Tag COMMON_TAG_ADDRESS = Tag.ADDRESS;
    public static final Tag COMMON_TAG_P13N_ADDRESS = Tag.P13N_ADDRESS;

    public static final Tag COMMON_TAG_CITY = Tag.CITY;
    public static final Tag COMMON_TAG_LOCALITY = Tag.LOCALITY;
    public static final Tag COMMON_TAG_COUNTY = Tag.COUNTY;
    public static final Tag COMMON_TAG_STATE = Tag.STATE;
    public static final Tag COMMON_TAG_COUNTRY = Tag.COUNTRY;
    public static final Tag COMMON_TAG_ZIP = Tag.ZIP;

    /**
     * A single BooleanQuery built with no clauses, shared by every caller that reads this field.
     */
    public static final Query EMPTY_QUERY = new BooleanQuery();

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private TaggedQueryHelper()
    {

    }

    /**
     * Returns true as soon as any tag reports isCountryTag. Unlike containsAdmin it does not check
     * for a null query or tag list, so callers must pass a populated one.
     */
    public static boolean containsCountry(FieldTaggedQuery query)
    {
        for (FieldTag tag : query.getFieldTagList())
        {
            if (tag.getTag().isCountryTag())
            {
                return true;
            }

        }
        return false;
    }

    /**
     * A null query or null tag list gives false; otherwise true when any tag's type reports
     * isAdmin.
     */
    public static boolean containsAdmin(FieldTaggedQuery query)
    {
        if (query == null || query.getFieldTagList() == null)
        {
            return false;
        }

        for (FieldTag tag : query.getFieldTagList())
        {
            if (tag.getTag().getType().isAdmin())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a non-local query from the candidate's tags and skips unknown tags. If any tag is
     * POSTALCODE the candidate counts as overseas. In that case adjacent CITY terms are merged
     * first, and every CITY tag is made a prefix tag with the FieldTag flag set to true.
     */
    public static FieldTaggedQuery createAdminFieldTaggedQuery(UnifiedSearchTermCandidate searchTermCadidate)
    {
        List<com.fenvovel.query.knowledge.Tag> tags = searchTermCadidate.getTagList();

        List<FieldTag> filedTagList = new ArrayList<FieldTag>();
        // Example: tag types STREET, POSTALCODE set isOverseas, so the tags are re-read from the
        // city-merged copy before the main loop.
        boolean isOverseas = false;
        for (int i = 0; i < tags.size(); i++)
        {
            if (tags.get(i).getType() == TagType.POSTALCODE)
            {
                isOverseas = true;
            }
        }
        if (isOverseas)
        {
            UnifiedSearchTermCandidate copyCandidate = mergeCityRole(searchTermCadidate);
            tags = copyCandidate.getTagList();
        }

        for (int i = 0; i < tags.size(); i++)
        {

            com.fenvovel.query.knowledge.Tag tag = tags.get(i);
            if (tag.isUnknown())
            {
                continue;
            }

            // Prefix tags are replaced by a new Tag built from them and flagged as prefix, so the
            // setPrefix call below acts on that new object.
            if (tag.isPrefix())
            {
                com.fenvovel.query.knowledge.Tag newTag = new com.fenvovel.query.knowledge.Tag(tag);
                newTag.setPrefix(true);
                tag = newTag;
            }

            boolean isPrefixCity = false;
            // For overseas queries the city is matched as a prefix, and the FieldTag's second
            // argument records this.
            if (isOverseas && tag.getType() == TagType.CITY)
            {
                isPrefixCity = true;
                tag.setPrefix(true);
            }

            filedTagList.add(new FieldTag(tag, isPrefixCity));
        }
        FieldTaggedQuery query = new FieldTaggedQuery(filedTagList);

        // Marks the admin query as non-local regardless of the input.
        query.setLocal(false);

        return query;

    }

    /**
     * Delegates to mergeRole with CITY, so only runs of adjacent CITY terms collapse.
     */
    public static UnifiedSearchTermCandidate mergeCityRole(UnifiedSearchTermCandidate searchTermCadidate)
    {
        return mergeRole(searchTermCadidate, TagType.CITY);
    }

    
    /**
     * Collapses each run of adjacent terms assigned tagtype into one term, and other terms keep
     * their place. For CITY, the types CITY, CITY, STREET give one merged CITY term followed by
     * STREET. The result is a new candidate over the same user input. runEnd is only read while
     * runStart is set, so it need not be reset between runs.
     */
    public static UnifiedSearchTermCandidate mergeRole(UnifiedSearchTermCandidate searchTermCadidate,TagType tagtype)
    {
        List<UnifiedSearchTerm> olds = searchTermCadidate.getSearchTermList();
        List<UnifiedSearchTerm> news = new ArrayList<UnifiedSearchTerm>();
        
        UnifiedSearchTerm runStart = null;
        UnifiedSearchTerm runEnd = null;
        for(int i=0; i<olds.size(); i++)
        {
            UnifiedSearchTerm term = olds.get(i);
            // Membership in a run is decided by UnifiedSearchTermHelper.isAssignedType against
            // tagtype.
            if(UnifiedSearchTermHelper.isAssignedType(term, tagtype))
            {
               if(runStart == null)
               {
                   runStart = term;
               }
               runEnd = term;
            }
            else
            {
                if(runStart != null)
                {
                    // The pending run is written before the breaking term is appended, which keeps
                    // the original term order.
                    news.add(getMergedTerm(runStart, runEnd, searchTermCadidate.getUserInput()));
                    runStart = null;
                }
                news.add(term);   
           }
        }
        // Writes a run that lasts to the end of the list; without this, trailing matching terms
        // would be dropped.
        if(runStart != null)
        {
            news.add(getMergedTerm(runStart, runEnd, searchTermCadidate.getUserInput()));
        }

        
        return new UnifiedSearchTermCandidate(news, searchTermCadidate.getUserInput());
    }
    
    /**
     * Gathers each distinct assigned tag type in first-seen order, using a LinkedHashSet to drop
     * duplicates. It then merges runs for each type in turn, each pass working on the previous
     * pass's result. Example: CITY, CITY, STREET, STREET becomes one CITY term followed by one
     * STREET term after two passes. Terms with no assigned tag or tag type add no type.
     */
    public static UnifiedSearchTermCandidate mergeRole(UnifiedSearchTermCandidate searchTermCadidate)
    {
        
        LinkedHashSet<TagType> allTypes = new LinkedHashSet<TagType>();
        
        for(UnifiedSearchTerm
                term : searchTermCadidate.getSearchTermList())
        {
            if(term.getAssignedTag() != null && term.getAssignedTag().getTagType() != null)
            {
                allTypes.add(term.getAssignedTag().getTagType());
            }
        }

        
        for(TagType tt : allTypes)
        {
            searchTermCadidate = mergeRole(searchTermCadidate, tt);
        }
        
        return searchTermCadidate;
    }

    /**
     * Same run collapsing as the single-type variant, but a term joins a run when its assigned
     * type is any member of types. Every run, even one of a single term, is re-tagged as tagtype.
     * Example: types STREET and STREETTYPE with tagtype STREET turn STREET, STREETTYPE, CITY into
     * one STREET term followed by CITY. A term with no assigned tag or tag type always ends a run.
     */
    public static UnifiedSearchTermCandidate mergeRole(UnifiedSearchTermCandidate searchTermCadidate,List<TagType> types,TagType tagtype)
    {
        List<UnifiedSearchTerm> olds = searchTermCadidate.getSearchTermList();
        List<UnifiedSearchTerm> news = new ArrayList<UnifiedSearchTerm>();
        
        UnifiedSearchTerm runStart = null;
        UnifiedSearchTerm runEnd = null;
        for(int i=0; i<olds.size();i++)
        {
            UnifiedSearchTerm term = olds.get(i);
            if(term.getAssignedTag() !=null && term.getAssignedTag().getTagType() != null && types.contains(term.getAssignedTag().getTagType()))
            {
                if(runStart == null)
                {
                    runStart = term;
                }
                runEnd = term;
            }
            else
            {
                if(runStart != null)
                {
                    news.add(getMergedTerm(runStart, runEnd, searchTermCadidate.getUserInput(), tagtype));
                    runStart = null;
                }
                news.add(term);
            }
        }
        if(runStart != null)
        {
            news.add(getMergedTerm(runStart, runEnd, searchTermCadidate.getUserInput(), tagtype));
        }

        
        return new UnifiedSearchTermCandidate(news, searchTermCadidate.getUserInput());
    }
    
    
    /**
     * When the first term's start equals the last term's end, the span is empty and the first term
     * itself is returned, not a new one. The 4-argument variant then sets its assigned tag on that
     * same object.
     */
    private static UnifiedSearchTerm getMergedTerm(UnifiedSearchTerm fist,UnifiedSearchTerm last,String userInput)
    {
        if(null != fist && null != last && fist.getStart() == last.getEnd())
        {
            return fist;
        }
        
        // The merged term starts as a copy of the first term and takes its text from userInput
        // between first start and last end. Example: in "new york pizza", "new" (0,3) and "york"
        // (4,8) give "new york" (0,8). Offsets outside userInput make substring throw.
        UnifiedSearchTerm merge = new UnifiedSearchTerm(fist);
        merge.setEnd(last.getEnd());
        merge.setTerm(userInput.substring(fist.getStart(), last.getEnd()));
        // Reference comparison: only a run of two or more terms clears the category confidences
        // and is forced not ignorable.
        if(fist != last)
        {
            merge.setCategoryConfList(new ArrayList<>());
            merge.setIgnorable(false);
        }
        return merge;
    }
    
    private static UnifiedSearchTerm getMergedTerm(UnifiedSearchTerm fist,UnifiedSearchTerm last,String userInput,TagType tagtype)
    {
        // Replaces the assigned tag with a fresh TagConfidence for tagtype, which relabels the
        // merged span.
        UnifiedSearchTerm m = getMergedTerm(fist, last, userInput);
        m.setAssignedTag(new TagConfidence(tagtype));
        return m;
    }
    
    /**
     * Uses the candidate's tags as they are, with no merging.
     */
    public static FieldTaggedQuery createFieldTaggedQuery(UnifiedSearchTermCandidate searchTermCadidate)
    {
        List<com.fenvovel.query.knowledge.Tag> tags = searchTermCadidate.getTagList();
        return createFieldTaggedQuery(tags);
    }

    /**
     * Wraps each tag in a FieldTag with the flag false and keeps order. Unknown tags are included,
     * unlike in createAdminFieldTaggedQuery.
     */
    public static FieldTaggedQuery createFieldTaggedQuery(List<com.fenvovel.query.knowledge.Tag> tags)
    {
        List<FieldTag> filedTagList = new ArrayList<FieldTag>();
        for (int i = 0; i < tags.size(); i++)
        {
            com.fenvovel.query.knowledge.Tag tag = tags.get(i);
            FieldTag fieldTag = new FieldTag(tag, false);
            filedTagList.add(fieldTag);
        }
        return new FieldTaggedQuery(filedTagList);

    }

    /**
     * get ACCountry from fieldTaggedQuery
     */
    public static ACCountry getTaggedCountry(FieldTaggedQuery query)
    {
        // Only the first country tag is parsed, through the KnowledgeUtil singleton. Later country
        // tags are ignored, and null is returned when there is none.
        for (FieldTag tag : query.getFieldTagList())
        {
            if (tag.getTag().isCountryTag())
            {
                return KnowledgeUtil.getInstance().parseACCountry(tag.getTag().getName());
            }

        }
        return null;
    }

    /**
     * Get StreetType or Street from query
     */
    public static String getTaggedStreetTypeName(FieldTaggedQuery query)
    {
        // Returns the name of whichever STREETTYPE or STREET tag comes first, or null if neither
        // occurs.
        for (FieldTag tag : query.getFieldTagList())
        {
            if (tag.getTag().getType() == TagType.STREETTYPE || tag.getTag().getType() == TagType.STREET)
            {
                return tag.getTag().getName();
            }

        }
        return null;
    }

    /**
     * Replaces each maximal run of consecutive tags whose type is in tagTypes with one new Tag of
     * newTagType. Its name is the run's names joined by single spaces, its score is 0.0, and its
     * FieldTag flag is true. Example: STREET "main", STREETTYPE "st", CITY "x" with tagTypes
     * STREET and STREETTYPE gives STREET "main st", CITY "x". The local and popular flags are
     * carried over from the input.
     */
    public static FieldTaggedQuery mergeRole(FieldTaggedQuery query, List<TagType> tagTypes, TagType newTagType,
                    QueryIdentifierContext context)
    {

        List<FieldTag> tagList = new ArrayList<FieldTag>();

        int index = -1;
        List<FieldTag> orgList = query.getFieldTagList();
        for (int i = 0; i < orgList.size(); i++)
        {
            com.fenvovel.query.knowledge.Tag tag = orgList.get(i).getTag();

            if (tagTypes.contains(tag.getType()))
            {
                index = i;
                int lastIndex = i;
                // The inner loop advances the outer index i, so the for loop's own increment
                // resumes just past the run.
                while ((i + 1 < orgList.size()) && tagTypes.contains(orgList.get(i + 1).getTag().getType()))
                {
                    i++;
                    lastIndex = i;
                }

                StringBuffer sb = new StringBuffer();
                for (int j = index; j <= lastIndex; j++)
                {
                    sb.append(orgList.get(j).getTag().getName()).append(" ");
                }

                com.fenvovel.query.knowledge.Tag tagNew = new com.fenvovel.query.knowledge.Tag(newTagType,
                        sb.toString().trim(), 0.0);
                // A run that covers the last tag is where typing may be unfinished, so it becomes
                // a prefix tag when the context enables prefixes.
                if (lastIndex + 1 == orgList.size() && context.isPrefixEnabled())
                {
                    tagNew.setPrefix(true);
                }
                FieldTag newFieldTag = new FieldTag(tagNew, true);
                tagList.add(newFieldTag);
            }
            else
            {
                tagList.add(orgList.get(i));
            }
        }

        FieldTaggedQuery result = new FieldTaggedQuery(tagList);

        result.setLocal(query.isLocal());
        result.setPopular(query.isPopular());
        return result;
    }

    /**
     * True only when every tag is STREETTYPE or STREET. An empty tag list also gives true, because
     * no tag fails the check.
     */
    public static boolean containsOnlyStreetTag(FieldTaggedQuery query)
    {
        for (FieldTag tag : query.getFieldTagList())
        {
            if (tag.getTag().getType() != TagType.STREETTYPE && tag.getTag().getType() != TagType.STREET)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one MUST-style prefix query for every field and extra type pair and keeps the
     * non-null ones. QueryUtil then combines them with SHOULD, so any single field and type pair
     * can match.
     */
    public static Query getQueryPrefixMatch(Collection<String> extraTypes, Collection<String> fields,
                    String originalInput) throws IOException
    {
        List<Query> queryList = new ArrayList<Query>();
        for (String field : fields)
        {
            for (String extraType : extraTypes)
            {
                Query query = getQueryPrefixMatch(extraType, field, originalInput, Occur.MUST);
                if (query != null)
                {
                    queryList.add(query);
                }
            }
        }

        return QueryUtil.combineQueryTogether(Occur.SHOULD, queryList);
    }

    public static Query getQueryPrefixMatch(String extraType, String field, String originalInput, Occur occur)
                    throws IOException
    {

        // Tokens come from the analyzer for this field and extra type, so they match the indexed
        // form rather than the raw input.
        List<String> termStrList = UnifiedAnalyzerHelper.extractQueryTokens(originalInput, field, extraType);

        List<Query> andQueryList = new ArrayList<Query>();
        if (termStrList != null && !termStrList.isEmpty())
        {
            // One token becomes a plain PrefixQuery. With several tokens, all but the last must
            // match exactly and the last is a prefix. Example: tokens main, st give +field:main
            // +field:st*.
            if (termStrList.size() == 1)
            {
                PrefixQuery pq = new PrefixQuery(new Term(field, termStrList.get(0)));
                andQueryList.add(pq);
            }
            else
            {
                BooleanQuery bq = new BooleanQuery();
                for (int i = 0; i < termStrList.size() - 1; i++)
                {
                    TermQuery tq = new TermQuery(new Term(field, termStrList.get(i)));
                    bq.add(tq, BooleanClause.Occur.MUST);
                }
                PrefixQuery pq = new PrefixQuery(new Term(field, termStrList.get(termStrList.size() - 1)));
                bq.add(pq, BooleanClause.Occur.MUST);
                andQueryList.add(bq);
            }
        }

        // A null or empty token list leaves andQueryList empty, and the result for that case comes
        // from QueryUtil.combineQueryTogether.
        return QueryUtil.combineQueryTogether(occur, andQueryList);
    }

    /**
     * Rebuilds each tag with the Tag constructor that takes a Tag, wraps it in a FieldTag keeping
     * its exactField flag, and then wraps that in a further FieldTag. Three query flags are
     * carried over: fuzzy door, local and popular.
     */
    public static FieldTaggedQuery copyTaggedQuery(FieldTaggedQuery query)
    {
        List<FieldTag> oldTags = query.getFieldTagList();
        List<FieldTag> newFiledTags = new ArrayList<FieldTag>();
        for (FieldTag filedTag : oldTags)
        {
            com.fenvovel.query.knowledge.Tag tag = new com.fenvovel.query.knowledge.Tag(filedTag.getTag());
            FieldTag newTag = new FieldTag(tag, filedTag.isExactField());
            FieldTag fieldTag = new FieldTag(newTag);
            newFiledTags.add(fieldTag);
        }
        FieldTaggedQuery taggedQuery = new FieldTaggedQuery(newFiledTags);
        taggedQuery.setFuzzyDoor(query.isFuzzyDoor());
        taggedQuery.setLocal(query.isLocal());
        taggedQuery.setPopular(query.isPopular());

        return taggedQuery;
    }

    /**
     * A null query or empty list gives false. The first tag's type is the reference, and its own
     * candidates are not examined. A later tag makes the query multifield when any of its
     * candidate types, or its own non-null type, differs from the reference. Example: STREET,
     * STREET gives false; STREET, CITY gives true; a single tag gives false.
     */
    public static boolean isMultifieldQuery(FieldTaggedQuery query)
    {
        if (query == null || CollectionUtils.isEmpty(query.getFieldTagList()))
        {
            return false;
        }

        Iterator<FieldTag> iterator = query.getFieldTagList().iterator();

        TagType tagType = iterator.next().getTag().getType();

        while (iterator.hasNext())
        {
            FieldTag field = iterator.next();
            com.fenvovel.query.knowledge.Tag tag = field.getTag();

            // check the tag served as multifield query
            if (CollectionUtils.isNotEmpty(tag.getTagTypeCandidates()))
            {
                for (TagType candidate : tag.getTagTypeCandidates())
                {
                    if (tagType != candidate)
                    {
                        return true;
                    }
                }
            }
            TagType current = tag.getType();
            // the tag served as multifield query
            if (current != null && tagType != current)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any tag has a predict result whose predicted query collection is non-empty.
     */
    public static boolean isPredictedQuery(FieldTaggedQuery query)
    {
        for (FieldTag fieldTag : query.getFieldTagList())
        {
            if (fieldTag.getTag().getPredictResult() != null
                            && CollectionUtils.isNotEmpty(fieldTag.getTag().getPredictResult().getPredictedQuery()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Generate exactField query, use candidate tags with exactField tags.
     */
    public static FieldTaggedQuery createMergedExactFieldTaggedQuery(UnifiedSearchTermCandidate searchTermCadidate,
                    QueryIdentifierContext context)
    {
        // Every assigned type's runs are merged first. The merged tag list must then pass
        // SearchCandidatePatternPriority.isValidTagList for this context, otherwise null is
        // returned, so callers must handle null. All FieldTags are created with the flag true.
        UnifiedSearchTermCandidate copyCandidate = mergeRole(searchTermCadidate);
        if (SearchCandidatePatternPriority.isValidTagList(copyCandidate.getTagList(), context))
        {
            List<com.fenvovel.query.knowledge.Tag> tags = copyCandidate.getTagList();
            List<FieldTag> filedTagList = new ArrayList<FieldTag>();
            for (int i = 0; i < tags.size(); i++)
            {
                com.fenvovel.query.knowledge.Tag tag = tags.get(i);
                filedTagList.add(new FieldTag(tag, true));
            }
            return new FieldTaggedQuery(filedTagList);
        }
        return null;
    }

    /**
     * Maps the parser token's commons Tag to a knowledge TagType through TagConverter.
     */
    public static TagType getTagType(TaggedToken taggedToken)
    {
        return TagConverter.convertToKnowledgeTag(taggedToken.getTokenType());
    }

    /**
     * Convert Parser Tagged query to knowledge tagged query.
     */
    public static FieldTaggedQuery convertQuery(TaggedQuery taggedParserQuery)
    {
        List<FieldTag> filedTags = new ArrayList<FieldTag>();
        // Each token becomes a knowledge Tag with the converted type, the normalized token text
        // and score 1.0, marked true in its FieldTag. The entity type and parser source are copied
        // from the parser query.
        for (TaggedToken taggedToken : taggedParserQuery.getTaggedQuery())
        {
            com.fenvovel.query.knowledge.Tag tag = new com.fenvovel.query.knowledge.Tag(getTagType(taggedToken),
                    taggedToken.getToken(), 1.0);
            FieldTag fieldTag = new FieldTag(tag, true);
            filedTags.add(fieldTag);
        }
        FieldTaggedQuery result = new FieldTaggedQuery(filedTags);
        result.setEntityType(taggedParserQuery.getEntityType());
        result.setParserSource(taggedParserQuery.getParserSource());
        return result;
    }


    /**
     * Produces a one-token query: the brand name tagged CHAINNAME, with CHAINNAME also as the
     * entity type and P13N as the source.
     */
    public static TaggedQuery buildChainQueryFromBrandPreference(final BrandPreference brandPreference)
    {
        final TaggedQuery query = new TaggedQuery();
        addToken(brandPreference.getBrandName(), query, COMMON_TAG_CHAINNAME);

        query.setParserSource(ParserSource.P13N);
        query.setEntityType(COMMON_TAG_CHAINNAME);
        return query;
    }

    /**
     * Same shape as the brand builder, using the category name with CATEGORYNAME as both token
     * type and entity type.
     */
    public static TaggedQuery buildCategoryQuery(final CategoryPreference categoryPreference)
    {
        final TaggedQuery query = new TaggedQuery();
        addToken(categoryPreference.getCategoryName(), query, COMMON_TAG_CATEGORYNAME);

        query.setParserSource(ParserSource.P13N);
        query.setEntityType(COMMON_TAG_CATEGORYNAME);
        return query;
    }

    /**
     * Address and street entity types, plain or P13N, become a street query when no house number
     * is set and an address query otherwise. P13N_POI becomes a POI query. Any other type gives
     * null.
     */
    public static TaggedQuery buildEntityQuery(final EntityPreference entityPreference)
    {
        final Tag entityType = entityPreference.getEntityType();
        if (COMMON_TAG_ADDRESS.equals(entityType) || COMMON_TAG_P13N_ADDRESS.equals(entityType)
                || COMMON_TAG_STREET.equals(entityType) || COMMON_TAG_P13N_STREET.equals(entityType))
        {
            if (StringUtils.isEmpty(entityPreference.getHouseNumber()))
            {
                return buildStreetQuery(entityPreference);
            }
            return buildAddressQuery(entityPreference);
        }
        else if (COMMON_TAG_P13N_POI.equals(entityType))
        {
            return buildPoiQuery(entityPreference);
        }

        return null;
    }

    /**
     * Returns null when there are no entity names. Each non-empty name becomes a BRAND token,
     * followed by door, street, zip and city tokens for whichever of those fields are set. If
     * every name is empty and no address field is set, a query with no tokens is still returned.
     */
    private static TaggedQuery buildPoiQuery(final EntityPreference entityPreference)
    {
        if (CollectionUtils.isEmpty(entityPreference.getEntityNames()))
        {
            return null;
        }
        final TaggedQuery query = new TaggedQuery();
        // brand name
        for (final EntityPreference.EntityName entityName : entityPreference.getEntityNames())
        {
            if (null == entityName || StringUtils.isEmpty(entityName.getName()))
            {
                continue;
            }

            addToken(entityName.getName(), query, COMMON_TAG_BRAND);
        }
        // house number
        if (StringUtils.isNotEmpty(entityPreference.getHouseNumber()))
        {
            addHouseNumberToken(entityPreference, query);
        }
        // street name
        if (StringUtils.isNotEmpty(entityPreference.getStreet()))
        {
            addStreetNameToken(entityPreference, query);
        }
        // postal code
        if (StringUtils.isNotEmpty(entityPreference.getPostalcode()))
        {
            addPostalCodeToken(entityPreference, query);
        }
        // city
        if (StringUtils.isNotEmpty(entityPreference.getCity()))
        {
            addCityToken(entityPreference, query);
        }

        query.setParserSource(ParserSource.P13N);
        query.setEntityType(COMMON_TAG_BRAND);
        return query;
    }

    /**
     * The street is required, otherwise null. The street token comes first, then any set fields in
     * the order zip, locality, city, county, state, country.
     */
    private static TaggedQuery buildStreetQuery(final EntityPreference entityPreference)
    {
        if (StringUtils.isEmpty(entityPreference.getStreet()))
        {
            return null;
        }
        final TaggedQuery query = new TaggedQuery();
        // street name
        addStreetNameToken(entityPreference, query);
        // postal code
        if (StringUtils.isNotEmpty(entityPreference.getPostalcode()))
        {
            addPostalCodeToken(entityPreference, query);
        }
        // locality
        if (StringUtils.isNotEmpty(entityPreference.getLocality()))
        {
            addLocalityToken(entityPreference, query);
        }
        // city
        if (StringUtils.isNotEmpty(entityPreference.getCity()))
        {
            addCityToken(entityPreference, query);
        }
        // county
        if (StringUtils.isNotEmpty(entityPreference.getCounty()))
        {
            addCountyToken(entityPreference, query);
        }
        // state
        if (StringUtils.isNotEmpty(entityPreference.getState()))
        {
            addStateToken(entityPreference, query);
        }
        // country
        if (StringUtils.isNotEmpty(entityPreference.getCountry()))
        {
            addCountryToken(entityPreference, query);
        }

        query.setParserSource(ParserSource.P13N);
        query.setEntityType(COMMON_TAG_STREET);
        return query;
    }

    private static TaggedQuery buildAddressQuery(final EntityPreference entityPreference)
    {
        // Both house number and street are required. buildEntityQuery only routes here with a
        // house number, but the street is still checked. The door token comes first, then the
        // street, then the same optional fields as the street query.
        if (StringUtils.isEmpty(entityPreference.getHouseNumber()) || StringUtils.isEmpty(entityPreference.getStreet()))
        {
            return null;
        }
        final TaggedQuery query = new TaggedQuery();
        // house number
        addHouseNumberToken(entityPreference, query);
        // street name
        addStreetNameToken(entityPreference, query);
        // postal code
        if (StringUtils.isNotEmpty(entityPreference.getPostalcode()))
        {
            addPostalCodeToken(entityPreference, query);
        }
        // locality
        if (StringUtils.isNotEmpty(entityPreference.getLocality()))
        {
            addLocalityToken(entityPreference, query);
        }
        // city
        if (StringUtils.isNotEmpty(entityPreference.getCity()))
        {
            addCityToken(entityPreference, query);
        }
        // county
        if (StringUtils.isNotEmpty(entityPreference.getCounty()))
        {
            addCountyToken(entityPreference, query);
        }
        // state
        if (StringUtils.isNotEmpty(entityPreference.getState()))
        {
            addStateToken(entityPreference, query);
        }
        // country
        if (StringUtils.isNotEmpty(entityPreference.getCountry()))
        {
            addCountryToken(entityPreference, query);
        }

        query.setParserSource(ParserSource.P13N);
        query.setEntityType(COMMON_TAG_ADDRESS);
        return query;
    }

    /**
     * Each add*Token helper forwards one preference field and its fixed Tag to addToken. The
     * builders' call order sets the order of the addTaggedToken calls.
     */
    private static void addHouseNumberToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getHouseNumber(), query, COMMON_TAG_DOOR);
    }

    private static void addStreetNameToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getStreet(), query, COMMON_TAG_STREET);
    }

    private static void addPostalCodeToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getPostalcode(), query, COMMON_TAG_ZIP);
    }

    private static void addLocalityToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getLocality(), query, COMMON_TAG_LOCALITY);
    }

    private static void addCityToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getCity(), query, COMMON_TAG_CITY);
    }

    private static void addCountyToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getCounty(), query, COMMON_TAG_COUNTY);
    }

    private static void addStateToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getState(), query, COMMON_TAG_STATE);
    }

    private static void addCountryToken(final EntityPreference entityPreference,
            final TaggedQuery query)
    {
        addToken(entityPreference.getCountry(), query, COMMON_TAG_COUNTRY);
    }

    /**
     * Keeps the raw string as the original token and stores its Util.normalize4IndexBuilding form
     * as the token, so it lines up with indexed text. The token is marked as an exact, already
     * expanded entity name of the given tag and appended to the query.
     */
    private static void addToken(String tokenString, final TaggedQuery query,
            final Tag tag)
    {
        final TaggedToken token = new TaggedToken();
        token.setOriginalToken(tokenString);
        token.setToken(Util.normalize4IndexBuilding(tokenString));
        token.setExactEntityName(true);
        token.setTokenExpanded(true);
        token.setTokenType(tag);
        query.addTaggedToken(token);
    }
}
