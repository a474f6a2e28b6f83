/*
 * Turns a tagged, normalized query into a Lucene query for place search by adding one required or
 * optional clause per FieldTag to a root BooleanQuery, then wrapping the root in a
 * ConstantScoreQuery. The index field for each tag comes from its tag type through two static maps
 * shared by all instances; the China region override and the strict-admin language-specific name
 * field can change that choice. Prefix tags, when the context enables prefix search, go through
 * prefix matching, with an acronym query added for brands. Other tags go through exact matching on
 * every normalized spelling of the name. A running brand counter and the per-instance verify flag
 * decide whether a first-token position clause is added.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanPositionRangeQuery;
import org.apache.lucene.search.spans.SpanTermQuery;

public class TaggedPlaceQueryHelper
{

    /**
     * Default field for each tag type, consulted when the exact map has no entry; being static,
     * the region rewrite below changes it for every instance.
     */
    private static Map<Tag.TagType, String> gramFieldMap = new HashMap<>();

    /**
     * Fields used only when a tag asks for an exact field; BRAND is the only entry, so exact
     * lookups for other types fall back to gramFieldMap.
     */
    private static Map<Tag.TagType, String> exactFieldMap = new HashMap<>();

    private static final String DUMMY_FIELD = "DUMMY_FIELD"; // use a dummy field
                                                             // name because can't
                                                             // find a
                                                             // replacement now

    static
    {
        gramFieldMap.put(TagType.BRAND, "NAME_WORDGRAM_EXACT");
        gramFieldMap.put(TagType.CITY, "CITY");
        gramFieldMap.put(TagType.POSTALCODE, "POSTALCODE");
        gramFieldMap.put(TagType.STREET, "STREET");
        gramFieldMap.put(TagType.STREETTYPE, "STREET");
        gramFieldMap.put(TagType.DOOR, "DOOR");
        gramFieldMap.put(TagType.STATE, "STATE");
        gramFieldMap.put(TagType.COUNTY, "COUNTY");
        gramFieldMap.put(TagType.LOCALITY, "BUILD_UP");
        gramFieldMap.put(TagType.COUNTRY, "COUNTRY");

        exactFieldMap.put(TagType.BRAND, "NAME_EXACT");

        // Runs after the puts above so the region override replaces the BRAND entry instead of
        // being overwritten by it.
        rewriteMapperBasedOnRegion();
    }

    /**
     * When true, createTokenQuery and createPrefixTokenQuery skip the first-token position clause,
     * so only the plain match clauses are built.
     */
    private boolean toVerify = false;

    /**
     * Factory for a helper in verify mode; plain instances from the default constructor keep
     * toVerify false.
     */
    public static TaggedPlaceQueryHelper getVerifyQueryHelper()
    {
        TaggedPlaceQueryHelper ret = new TaggedPlaceQueryHelper();
        ret.setToVerify(true);
        return ret;
    }

    private static void rewriteMapperBasedOnRegion()
    {
        // In China the brand field becomes NAME_EXACT, which does not start with "NAME_WORDGRAM",
        // so brand clauses get no position clause unless the strict-admin path picks the
        // language-specific wordgram field.
        if(Region.is(Region.CN))
        {
            gramFieldMap.put(TagType.BRAND, "NAME_EXACT");
        }
        // TODO update for each region.
    }

    /**
     * Transfer a normalized query which is tagged with {@link Tag}s into a
     * corresponding Lucene Query, which is for searching
     * 
     * @param taggedQuery
     *        : the field tagged query to transfer
     * @param context
     *        : QueryIdentiferContext which should contain current request locale
     *        , country info, and prefix enable/disable info
     */
    public Query getTaggedSearchQuery(FieldTaggedQuery taggedQuery,
            QueryIdentifierContext context)
            throws IOException, ParseException
    {
        List<FieldTag> taggedFieldList = taggedQuery.getFieldTagList();
        BooleanQuery root = new BooleanQuery();
        // Counts brand tags already processed; the first brand tag is built with 0 and later ones
        // with 1, 2 and so on, and only index 0 can receive the position clause.
        int brandIndex = 0;
        for(FieldTag fieldTag : taggedFieldList)
        {
            // prefix search only for unfinished tokens when prefix is enabled
            if(fieldTag.getTag().isPrefix() && context.isPrefixEnabled())
            {
                // Disable prefix search on short door numbers
                if ((fieldTag.getTag().getType() == TagType.DOOR) && (fieldTag.getTag().getName().length() <= 2))
                {
                    // A door tag of at most two characters, such as "12", is matched exactly as a
                    // required clause instead of as a prefix, even though the tag is marked
                    // prefix.
                    Query query = getFieldSearchQuery(fieldTag, context, brandIndex);
                    root.add(query, Occur.MUST);
                }
                else
                {
                    // The sub-query has only SHOULD clauses, so in Lucene at least one of the
                    // prefix match and the acronym query must match; the sub-query itself is
                    // required in root.
                    BooleanQuery subQuery = new BooleanQuery();
                    Query query = getFieldPrefixQuery(fieldTag, context, brandIndex);
                    Query additionQuery = getAddtionalQuery(fieldTag, context, brandIndex);
                    subQuery.add(query, Occur.SHOULD);
                    if (additionQuery != null)
                    {
                        subQuery.add(additionQuery, Occur.SHOULD);
                    }
                    root.add(subQuery, Occur.MUST);
                }
            }
            else
            {
                // Non-prefix tags are required unless ignorable; an ignorable SHOULD clause does
                // not restrict matches while root has any MUST clause, and if every tag is
                // ignorable at least one of them must match.
                BooleanClause.Occur occur = BooleanClause.Occur.MUST;
                if(fieldTag.getTag().isIgnorable())
                {
                    occur = BooleanClause.Occur.SHOULD;
                }
                Query query = getFieldSearchQuery(fieldTag, context, brandIndex);
                root.add(query, occur);
            }
            // Incremented after the clause is built, so the current brand tag still uses the count
            // of brands before it.
            if (fieldTag.getTag().getType() == TagType.BRAND)
            {
                brandIndex++;
            }
        }
        // Every matching document gets the same constant score, so scores from inner SHOULD
        // clauses such as the position clauses are not passed on by this query.
        return new ConstantScoreQuery(root);
    }

    /**
     * Returns a prefix query on the ACRONYM field for BRAND tags only, and only while
     * KnowledgeConfig.enableDictTaggingSZM() is on; it returns null in every other case and on
     * IOException, and the caller then leaves the clause out.
     */
    private Query getAddtionalQuery(FieldTag fieldTag,
            QueryIdentifierContext context, int brandIndex)
    {
        String query = fieldTag.getTag().getName();

        boolean lastTokenFinished = QueryParserHelper.isLastTokenFinished(query);

        if (KnowledgeConfig.enableDictTaggingSZM())
        {
            try
            {
                if(fieldTag.getTag().getType() == TagType.BRAND)
                {
                    // The whole tag name is a single term here, and "ACRONYM" never starts with
                    // "NAME_WORDGRAM", so no position clause is added whatever brandIndex is.
                    return this.createPrefixTokenQuery(Arrays.asList(new String[]{fieldTag.getTag().getName()}), "ACRONYM", brandIndex, lastTokenFinished);
                }
            }
            catch (IOException e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Builds the exact-match clause for a tag by choosing the spellings to search by type and
     * OR-ing an exact query for each on the chosen field.
     */
    private Query getFieldSearchQuery(FieldTag fieldTag,
            QueryIdentifierContext context, int brandIndex) throws IOException
    {
        Tag tag = fieldTag.getTag();
        String field = getField(fieldTag.getTag().getType(),
                fieldTag.isExactField(), context);
        Collection<String> postChangeName = null;
        if(tag.getType().equals(TagType.BRAND))
        {
            // A brand with a non-empty predicted query list is searched only on those predictions;
            // name normalization and category ids are skipped on this path.
            if(tag.getPredictResult() != null
                    && CollectionUtils.isNotEmpty(tag.getPredictResult()
                            .getPredictedQuery()))
            {
                return createTokenQuery(tag.getPredictResult()
                        .getPredictedQuery(), field, brandIndex);
            }
            postChangeName = SearchQueryNormalizer
                    .getNormalizedPlaceNameList(tag.getName());
            // A brand with categories matches either its category ids or its normalized name; a
            // brand without categories falls through to the plain token query at the end.
            if(CollectionUtils.isNotEmpty(tag.getCategoryConfList()))
            {
                BooleanQuery query = new BooleanQuery();
                List<Integer> catIdList = getCatIds(tag.getCategoryConfList());
                query.add(
                        SchemaPlaceQueryBuilder.getInstance()
                                .getCategoryIdSearchQuery(catIdList),
                        Occur.SHOULD);
                query.add(createTokenQuery(postChangeName, field, brandIndex),
                        Occur.SHOULD);
                return query;
            }
        }
        else if(tag.getType().equals(TagType.STREET)
                || tag.getType().equals(TagType.STREETTYPE))
        {
            // search both the normalized and the knowledge normalized street
            // terms
            postChangeName = new ArrayList<String>();
            // Both street spellings are collected into one list and each becomes a SHOULD clause,
            // so a value in both lists just gives a repeated clause.
            postChangeName.addAll(
                    SearchQueryNormalizer.getNormalizedStreetTerm(tag.getName(),
                            context.getNearbyCountries()));
            postChangeName.addAll(SearchQueryNormalizer
                    .getKnowledgeNormalizedStreetTerm(tag.getName(),
                            context.getNearbyCountries()));
        }
        else
        {
            postChangeName = SearchQueryNormalizer
                    .getNormalizedTermList(tag.getName());
        }
        return createTokenQuery(postChangeName, field, brandIndex);
    }

    /**
     * Keeps the order and any duplicates of the confidence list; an empty list gives an empty id
     * list.
     */
    private List<Integer> getCatIds(List<CategoryConfidence> confs)
    {
        List<Integer> catIds = new ArrayList<Integer>(confs.size());
        for(CategoryConfidence conf : confs)
        {
            catIds.add(conf.getCategory().getCategoryId());
        }
        return catIds;
    }

    /**
     * Builds a prefix clause per candidate tag type (or the tag's own type when there are no
     * candidates) and ORs them all, so a partly typed token can match as any of its candidate
     * types.
     */
    private Query getFieldPrefixQuery(FieldTag fieldTag,
            QueryIdentifierContext context, int brandIndex) throws IOException
    {
        Tag tag = fieldTag.getTag();
        List<TagType> typeList = null;
        if(CollectionUtils.isNotEmpty(tag.getTagTypeCandidates()))
        {
            typeList = tag.getTagTypeCandidates();
        }
        else
        {
            typeList = Arrays.asList(tag.getType());
        }
        BooleanQuery ret = new BooleanQuery();
        for(TagType tagType : typeList)
        {
            String field = getField(tagType, fieldTag.isExactField(), context);

            Collection<String> postChangeName = null;
            // Names of zero or one character skip normalization; this branch also applies to brand
            // and street types, so those get no category or normalized-street handling here.
            if(tag.getName().length() <= 1)
            {
                // single character names are used as they are
                postChangeName = Arrays.asList(tag.getName());
            }
            else if(tagType.equals(TagType.STREET) || tagType.equals(TagType.STREETTYPE))
            {
                postChangeName = SearchQueryNormalizer.getNormalizedStreetTerm(tag.getName(), context.getNearbyCountries());
            }
            else if(tagType.equals(TagType.BRAND))
            {
                // Unlike the exact path, category ids are added straight into ret as one more
                // alternative beside the name prefix clauses for every type.
                if(CollectionUtils.isNotEmpty(tag.getCategoryConfList()))
                {
                    List<Integer> catIdList = getCatIds(tag.getCategoryConfList());
                    ret.add(SchemaPlaceQueryBuilder.getInstance().getCategoryIdSearchQuery(catIdList), Occur.SHOULD);
                }
                postChangeName = SearchQueryNormalizer.getNormalizedTermList(tag.getName());
            }
            else
            {
                postChangeName = SearchQueryNormalizer.getNormalizedTermList(tag.getName());
            }
            // Whether the tag name's last token is finished decides between finished-token prefix
            // matching and open prefix matching inside createPrefixTokenQuery.
            Query taggedQ = createPrefixTokenQuery(postChangeName, field, brandIndex, QueryParserHelper.isLastTokenFinished(fieldTag.getTag().getName()));
            if(taggedQ != null)
            {
                ret.add(taggedQ, Occur.SHOULD);
            }
            // try to verify "Shan Xi East Road 7"
            if(tagType.equals(TagType.STREET) || tagType.equals(TagType.STREETTYPE))
            {
                // Knowledge-normalized street variants are kept only when they do not start with
                // any of the normalized street terms; the remaining variants are matched exactly,
                // not as prefixes.
                Collection<String> originalNames = SearchQueryNormalizer.getKnowledgeNormalizedStreetPrefixTerm(tag.getName(), context.getNearbyCountries());
                // An explicit iterator is used so entries can be removed from the collection while
                // looping over it.
                Iterator<String> it = originalNames.iterator();
                while(it.hasNext())
                {
                    String name = it.next();
                    for(String newName : postChangeName)
                    {
                        if(name.startsWith(newName))
                        {
                            it.remove();
                            break;
                        }
                    }
                }
                if(CollectionUtils.isNotEmpty(originalNames))
                {
                    Query subQuery = createTokenQuery(originalNames, field, brandIndex);
                    ret.add(subQuery, Occur.SHOULD);
                }
            }
        }
        return ret;
    }

    /**
     * Requires an exact match of the term on the field. For the first brand on a NAME_WORDGRAM
     * field outside verify mode, it also adds an optional span clause that matches when the term
     * is the field's first token (position range 0 to 1).
     */
    protected Query createTokenQuery(String term, String field, int brandIndex)
            throws IOException
    {
        BooleanQuery shouldQuery = new BooleanQuery();

        shouldQuery.add(
                SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(term,
                        field),
                Occur.MUST);

        // The position clause is SHOULD, so it never filters documents; for example term "cafe" on
        // NAME_WORDGRAM_EXACT with brandIndex 0 gets it, while brandIndex 1 or field NAME_EXACT
        // does not.
        if(!this.isToVerify() && (brandIndex == 0 && field
                .startsWith("NAME_WORDGRAM")))
        {
            shouldQuery.add(
                    new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term(field, term)), 0, 1),
                    Occur.SHOULD);
        }

        return shouldQuery;
    }

    /**
     * ORs the single-term query for each spelling; an empty collection gives an empty
     * BooleanQuery.
     */
    protected Query createTokenQuery(Collection<String> terms, String field,
            int brandIndex) throws IOException
    {
        BooleanQuery query = new BooleanQuery();

        for(String term : terms)
        {
            query.add(createTokenQuery(term, field, brandIndex), Occur.SHOULD);
        }

        return query;
    }

    /**
     * Same OR-of-terms shape as createTokenQuery, with the prefix variant per term and the same
     * lastTokenFinished flag for all terms.
     */
    protected Query createPrefixTokenQuery(Collection<String> terms,
            String field, int brandIndex, boolean lastTokenFinished)
            throws IOException
    {
        BooleanQuery query = new BooleanQuery();
        for(String term : terms)
        {
            query.add(createPrefixTokenQuery(term, field, brandIndex,
                    lastTokenFinished), Occur.SHOULD);
        }

        return query;
    }

    /**
     * Picks the prefix matcher from lastTokenFinished, then wraps it as a required clause beside
     * the optional first-token span clause under the same brandIndex, field and verify conditions
     * as the exact path.
     */
    protected Query createPrefixTokenQuery(String query, String field,
            int brandIndex, boolean lastTokenFinished) throws IOException
    {
        Query ret = null;
        if(lastTokenFinished)
        {
            ret = UnifiedLuceneQueryHelper.getFinishedTokenPrefixMatch(
                    Arrays.asList(query), Arrays.asList(field),
                    SchemaPlaceQueryBuilder.getInstance().getPoiSchema());
        }
        else
        {
            ret = TaggedQueryHelper.getQueryPrefixMatch(
                    Arrays.asList(query), Arrays.asList(field),
                    SchemaPlaceQueryBuilder.getInstance().getPoiSchema());
        }

        if(!this.isToVerify() && (brandIndex == 0 && field
                .startsWith("NAME_WORDGRAM")))
        {
            BooleanQuery shouldQuery = new BooleanQuery();
            shouldQuery.add(ret, Occur.MUST);
            shouldQuery.add(
                    new SpanPositionRangeQuery(
                            new SpanTermQuery(new Term(field, query)), 0, 1),
                    Occur.SHOULD);
            ret = shouldQuery;
        }

        return ret;
    }

    /**
     * Looks up the exact map first (only when asked), then the gram map, then DUMMY_FIELD. For
     * example, BRAND exact gives NAME_EXACT; BRAND not exact gives NAME_WORDGRAM_EXACT, or
     * NAME_EXACT in China; CITY exact has no exact entry and gives CITY.
     */
    public String getField(TagType tagType, boolean isExactField)
    {
        String field = null;
        if(isExactField)
        {
            field = exactFieldMap.get(tagType);
        }
        if(field == null)
        {
            field = gramFieldMap.get(tagType);
        }
        if(field == null)
        {
            // use a dummy field name because can't find a replacement now
            field = DUMMY_FIELD;
        }
        return field;
    }

    private String getField(TagType tagType, boolean isExactField,
            QueryIdentifierContext context)
    {
        // The language comes from the locale when set, otherwise from the request language, and
        // the country is the current country's two-letter name or "" when none is set.
        String lang = LanguageCode.getISO6392BLanguageCode(
                (context.getLocale() != null) ? context.getLocale().getLanguage() : context.getRequestLanguage(),
                        (context.getCurrentCountry() != null) ? context.getCurrentCountry().getIso2Name() : "");
        String field = null;
        // Under strict admin, a non-exact brand uses the language-suffixed wordgram field, which
        // overrides both maps and the China rewrite; because it starts with "NAME_WORDGRAM", the
        // first brand can get the position clause.
        if(FeatureManager.isStrictAdmin() && tagType == TagType.BRAND && !isExactField)
        {
            field = "NAME_WORDGRAM_" + lang;
        }
        else
        {
            field = getField(tagType, isExactField);
        }
        return field;
    }

    public boolean isToVerify()
    {
        return toVerify;
    }

    public void setToVerify(boolean toVerify)
    {
        this.toVerify = toVerify;
    }

}
