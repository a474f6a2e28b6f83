/*
 * Turns a field-tagged address query into one Lucene query. getTaggedSearchQuery takes the result
 * of TaggedQueryHelper.copyTaggedQuery, merges its state tags, and runs streetTagOptimize on it.
 * It then adds one MUST clause for each tag, built by getFieldSearchQuery or
 * getFieldPrefixSearchQuery, and handles a door tag last. Field names come from the two static
 * maps through getField, with language-specific street and cross-street fields added where the
 * country and language allow. The public helpers isDivergentQuery, isUnCommonPattern and
 * getStreetQueryLength read the same street and door tags to judge the query's shape.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import static com.fenvovel.lucene.core.schema.AddressSchema.*;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate.TemplateType;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypePositionHelper;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryIdentifier;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.logging.SLog;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.datatype.StreetDropType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;

/**
 * The Class TaggedStreetQueryHelper.
 */
public class TaggedStreetQueryHelper
{
    
    /** The Constant DUMMY_FIELD. */
    private static final String DUMMY_FIELD = "DUMMY_FIELD";

    
    /** The gram field map. */
    protected static Map<TagType, String> gramFieldMap = new HashMap<Tag.TagType, String>();
    
    /** The exact field map. */
    protected static Map<TagType, String> exactFieldMap = new HashMap<Tag.TagType, String>();
    
    /** The state tag type list. */
    private static List<TagType> stateTagTypeList = Arrays
        .asList(new TagType[] { TagType.STATE});
    
    /**
     * Fills both maps once per class load. STREETTYPE shares the street field, and POSTALCODE,
     * STATE and COUNTRY have the same field in both maps, so the exact flag changes nothing for
     * them. XSTREET and DOOR appear in neither map.
     */
    static
    {
        gramFieldMap.put(TagType.STREET, STR_INDEXED_STREET_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.STREETTYPE, STR_INDEXED_STREET_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.CITY, STR_INDEXED_CITY_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.POSTALCODE, STR_INDEXED_POSTALCODE.getField());
        gramFieldMap.put(TagType.STATE, STR_INDEXED_STATE_EXACT.getField());
        gramFieldMap.put(TagType.COUNTY, STR_INDEXED_COUNTY_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.LOCALITY, STR_INDEXED_LOCALITY_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.NEIGHBOURHOOD, STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.COUNTRY, STR_INDEXED_COUNTRY.getField());
        
        exactFieldMap.put(TagType.STREET, STR_INDEXED_STREET_EXACT.getField());
        exactFieldMap.put(TagType.STREETTYPE, STR_INDEXED_STREET_EXACT.getField());
        exactFieldMap.put(TagType.CITY, STR_INDEXED_CITY_EXACT.getField());
        exactFieldMap.put(TagType.POSTALCODE, STR_INDEXED_POSTALCODE.getField());
        exactFieldMap.put(TagType.STATE, STR_INDEXED_STATE_EXACT.getField());
        exactFieldMap.put(TagType.COUNTY, STR_INDEXED_COUNTY_EXACT.getField());
        exactFieldMap.put(TagType.LOCALITY, STR_INDEXED_LOCALITY_EXACT.getField());
        exactFieldMap.put(TagType.NEIGHBOURHOOD, STR_INDEXED_NEIGHBOURHOOD_EXACT.getField());
        exactFieldMap.put(TagType.COUNTRY, STR_INDEXED_COUNTRY.getField());
        
    }


    /**
     * Gets the tagged search query.
     *
     * @param fieldTaggedQuery the field tagged query
     * @param context the context
     * @param area the area
     * @return the tagged search query
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public Query getTaggedSearchQuery(
            FieldTaggedQuery fieldTaggedQuery,
            QueryIdentifierContext context,
            IndexArea area)
            throws IOException
    {
        // Tags are read from the copied and merged query. streetTagOptimize below changes tag
        // flags on that object.
        FieldTaggedQuery fieldTaggedQueryTemp = TaggedQueryHelper
                .copyTaggedQuery(fieldTaggedQuery);
        //only merge state tags
        fieldTaggedQueryTemp = TaggedQueryHelper.mergeRole(fieldTaggedQueryTemp,
                stateTagTypeList,
                TagType.STATE, context);
        // Every tag that is neither a door nor a country adds a MUST clause here, so all of those
        // tags have to match.
        BooleanQuery retQuery = new BooleanQuery();
        FieldTag doorTag = null;

        // Has to run before the loop: it can clear the prefix and exact flags of a single short
        // street tag, which changes both the branch taken at the prefix check and the field
        // getField picks.
        streetTagOptimize(fieldTaggedQueryTemp, context, area);
        for (FieldTag tag : fieldTaggedQueryTemp.getFieldTagList()) {
            Tag entityTag = tag.getTag();
            // The door tag is set aside and queried after the loop. If several door tags occur,
            // only the last one is kept.
            if (entityTag.getType().equals(TagType.DOOR))
                {
                doorTag = tag;
                continue;
            }
            // Country tags add no clause.
            if (entityTag.isCountryTag()) {
                continue;
            }
            // Both the tag's prefix flag and the context switch are needed. Otherwise even a
            // prefix tag gets the full-term query.
            if (entityTag.isPrefix() && context.isPrefixEnabled()) {
                BooleanQuery prefixQuery = new BooleanQuery();
                Query fieldPrefixQuery = getFieldPrefixSearchQuery(tag, context, area);
                // Null when dict tagging is off or the tag is neither STREET nor XSTREET. Both
                // parts are SHOULD, so a match on either one satisfies this tag's MUST clause.
                Query additionalquery = getAdditionalQuery(entityTag, context);//szm dict tag
                prefixQuery.add(fieldPrefixQuery, Occur.SHOULD);
                if (additionalquery != null) {
                    prefixQuery.add(additionalquery, Occur.SHOULD);
                }
                retQuery.add(prefixQuery, Occur.MUST);
            }
            else {
                retQuery.add(getFieldSearchQuery(tag, context, area),
                        Occur.MUST);
            }

        }

        //doorquery
        if (doorTag != null && !fieldTaggedQueryTemp.isFuzzyDoor()) {
            // Built only when the query is not marked fuzzy-door. If no door query can be built,
            // the whole search returns EMPTY_QUERY rather than running without the door
            // constraint.
            Query doorQuery = GeocoderSuggestionQueryHelper.buildDoorQuery(doorTag.getTag()
                    .getName());
            if (doorQuery == null) {
                return TaggedQueryHelper.EMPTY_QUERY;
            }
            retQuery.add(doorQuery, Occur.MUST);
        }
        // Wrapping gives every hit the same score, so ranking has to come from elsewhere.
        return new ConstantScoreQuery(retQuery);
    }

    /**
     * Gets the additional query.
     *
     * @param tag the tag
     * @param context the context
     * @return the additional query
     */
    private Query getAdditionalQuery(Tag tag, QueryIdentifierContext context)
    {
        // Only works when KnowledgeConfig enables dict tagging. Prefix tags get a prefix query on
        // the "szm" variant of the street or cross-street field, and other tags get a token query
        // on it. Every other tag type gets null.
        if(KnowledgeConfig.enableDictTaggingSZM())
        {
            try
            {
                if (tag.isPrefix()) {
                    if (tag.getType() == TagType.STREET) {
                        return createPrefixTokenQuery(Arrays.asList(tag.getName()), AddressSchema.getStreet("szm"));
                    }
                    else if (tag.getType() == TagType.XSTREET) {
                        return createPrefixTokenQuery(Arrays.asList(tag.getName()), AddressSchema.getXstreet("szm"));
                    }
                    return null;
                }
                else {
                    if (tag.getType() == TagType.STREET) {
                        return createTokenQuery(Arrays.asList(tag.getName()), AddressSchema.getStreet("szm"));
                    }
                    else if (tag.getType() == TagType.XSTREET) {
                        return createTokenQuery(Arrays.asList(tag.getName()), AddressSchema.getXstreet("szm"));
                    }
                    return null;
                }
            }
     
            catch (IOException e)
            {
                // The error is logged and null is returned, so the caller just leaves out the
                // extra SHOULD clause.
                SLog.logger.error(e.getMessage());
                return null;
        }
        }
        return null;
    }

    /**
     * Constructs a query for field-by-field search.
     *
     * @param tag the tag
     * @param context the context
     * @param area the area
     * @return the field search query
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private Query getFieldSearchQuery(FieldTag tag, QueryIdentifierContext context, IndexArea area) throws IOException
    {
        // Holds SHOULD clauses: the normalized-token clause, plus any clauses on language-specific
        // street fields.
        BooleanQuery retQuery = new BooleanQuery();
        Tag entityTag = tag.getTag();
        String field = null;
        String locale = "";
        // A cross-street field is named by an ISO 639-2/B language code built from the locale's
        // language and the current country's ISO2 name, which is empty when there is no country.
        if(tag.getTag().getType() == TagType.XSTREET)
        {
            if(context.getLocale() != null)
            {
                if(context.getLocale() != null){
                    locale = context.getLocale().getLanguage();
                }else{
                    locale = context.getRequestLanguage();
                }
                String country = "";
                if(context.getCurrentCountry() != null)
                    country = context.getCurrentCountry().getIso2Name();            
                String xStreetLang = LanguageCode.getISO6392BLanguageCode(locale, country);
                field = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_XSTREET, xStreetLang);
            }
            else
            {
                // Without a locale, getField finds no XSTREET entry in either map and so returns
                // DUMMY_FIELD.
                field = getField(tag.getTag().getType(), tag.isExactField());
            }
        }
        else
        {
            field = getField(tag.getTag().getType(), tag.isExactField());
        }
        // A predicted query on the tag overrides normalization: its terms are searched alone on
        // the chosen field, without any language-field clauses.
        if (entityTag.getPredictResult() != null && CollectionUtils.isNotEmpty(entityTag.getPredictResult().getPredictedQuery())) {
            return createTokenQuery(entityTag.getPredictResult().getPredictedQuery(), field);
        }
        Collection<String> normalizedSet = null;
        // For street tags, the normalizer terms and the knowledge-based terms are merged. The
        // LinkedHashSet drops duplicates and keeps the first-seen order.
        if (entityTag.getType().equals(TagType.STREET) || entityTag.getType().equals(TagType.STREETTYPE)) //if field is STREET or STREETTYPE, use streetNormalizer to normalize its tokens
        {
            normalizedSet = new LinkedHashSet<>();
            normalizedSet.addAll(SearchQueryNormalizer.getNormalizedStreetTerm(entityTag.getName(), context.getNearbyCountries()));
            List<String> normalizedSetFromKnowledge = SearchQueryNormalizer.getKnowledgeNormalizedStreetTerm(entityTag.getName(), context.getNearbyCountries());
            if(CollectionUtils.isNotEmpty(normalizedSetFromKnowledge))
            {
                normalizedSet.addAll(normalizedSetFromKnowledge);
            }
        }
        else
        {
            normalizedSet = SearchQueryNormalizer.getNormalizedTermList(entityTag.getName());
        }
        retQuery.add(createTokenQuery(normalizedSet, field), Occur.SHOULD);
        // Only STREET, not STREETTYPE, gets language-field clauses. Those clauses use only the
        // normalizer terms, not the knowledge terms.
        if (tag.getTag().getType().equals(TagType.STREET)) {
            addLanguageFieldQueryifEligible(area, retQuery, field, SearchQueryNormalizer.getNormalizedStreetTerm(entityTag.getName(), context.getNearbyCountries()), false);
        }
        return retQuery;
    }

    /**
     * Adds the language field queryif eligible.
     *
     * @param area the area
     * @param retQuery the ret query
     * @param field the field
     * @param tokenSet the token set
     * @param isPrefix the is prefix
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void addLanguageFieldQueryifEligible(IndexArea area, BooleanQuery retQuery, String field,
            Collection<String> tokenSet, Boolean isPrefix) throws IOException
    {
        // Without an area there are no countries to check, so nothing is added.
        if (area == null) {
            return;
        }
        // For each index country and each of its official languages with street drop type ALWAYS,
        // adds a SHOULD clause on that language's street field. The field passed in is
        // overwritten. Example: two countries with two eligible languages each give four token
        // clauses, or eight when isPrefix is true.
        for (IndexCountry indexCountry : area.getIndexCountryList()) {
            String country = indexCountry.getCountry().getIso3Name();
            for (String lang : OfficialLanguageUtil.getOfficialLanguages(country)) {
                StreetDropType streetType = KnowledgeUtil.getInstance().getStreetDropType(indexCountry.getCountry().getIso3Name(), lang);
                if (StreetDropType.ALWAYS == streetType) {
                    field = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET.getField(), lang);
                    retQuery.add(createTokenQuery(tokenSet, field), Occur.SHOULD);
                    // isPrefix is a Boolean and is unboxed here. Both callers pass a literal.
                    if (isPrefix) {
                        retQuery.add(createPrefixTokenQuery(tokenSet, field), Occur.SHOULD);
                    }
                }
            }
        }
    }

    /**
     * Creates the token query.
     *
     * @param tokenSet the token set
     * @param field the field
     * @return the term query
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected Query createTokenQuery(
            Collection<String> tokenSet,
            String field)
            throws IOException
    {
        // Trims each token in a new list, so the caller's collection is left unchanged, then
        // queries the single field under the street schema name.
        List<String> tokenList = new ArrayList<String>(tokenSet);
        ListIterator<String> listIterator = tokenList.listIterator();
        while(listIterator.hasNext()){
            String str = listIterator.next().trim();
            listIterator.set(str);
        }
        return UnifiedLuceneQueryHelper.getQueryMustMatch(tokenList, Arrays.asList(field), AddressSchema.getStreetSchemaName());
    }

    /**
     * Gets the field prefix search query.
     *
     * @param tag the tag
     * @param context the context
     * @param area the area
     * @return the field prefix search query
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private Query getFieldPrefixSearchQuery(FieldTag tag,QueryIdentifierContext context,IndexArea area)
                    throws IOException
    {
        // Tag type candidates take precedence over the tag's own type. Each candidate adds its own
        // SHOULD clauses, so a match on any candidate field is enough. Example: "ma" with
        // candidates STREET and CITY gives prefix clauses on the street and city fields.
        Tag entityTag = tag.getTag();
        List<TagType> prefixFieldList = null;
        if (CollectionUtils.isNotEmpty(entityTag.getTagTypeCandidates())) {
            prefixFieldList = entityTag.getTagTypeCandidates();
        }
        else {
            prefixFieldList = Arrays.asList(entityTag.getType());
        }

        BooleanQuery prefixQuery = new BooleanQuery();
        if (CollectionUtils.isNotEmpty(prefixFieldList)) {

            for (TagType fieldTagType : prefixFieldList) {
            	String locale = null;
            	String field = "";
                // The tag's own type is tested here, not fieldTagType. So for an XSTREET tag with
                // a locale, every candidate uses the language cross-street field.
                if(tag.getTag().getType() == TagType.XSTREET)
                {
                    if(context.getLocale() != null)
                    {
                    	if(context.getLocale() != null){
                        	locale = context.getLocale().getLanguage();
                    	}else{
                        	locale = context.getRequestLanguage();
                    	}
                        String country = "";
                        if(context.getCurrentCountry() != null)
                            country = context.getCurrentCountry().getIso2Name();
                        String xStreetLang = LanguageCode.getISO6392BLanguageCode(locale, country);
                        field = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_XSTREET, xStreetLang);
                    }
                    else
                    {
                        field = getField(fieldTagType, tag.isExactField());
                    }
                }
                else
                {
                    field = getField(fieldTagType, tag.isExactField());
                }
                Collection<String> normalizedSet = new ArrayList<>();
                Set<String> set = new HashSet<>();
                // Names of zero or one character are not normalized. They are expanded to popular
                // streets only with an area, an exact field and a street or street-type candidate.
                // The HashSet merges expansions repeated across countries.
                if (entityTag.getName().length() <= 1) {
                    // name of at most one character: search with the name itself,
                    // expanded to popular streets for street fields
                    if (area != null && tag.isExactField()
                            && (fieldTagType.equals(TagType.STREET) || fieldTagType
                                    .equals(TagType.STREETTYPE))) {
                        // search popular street only for street
                        for (IndexCountry indexCountry : area.getIndexCountryList()) {
                            List<String> expandedValues = PopularStreetIdentifier
                                    .expandStreetPrefix(indexCountry.getCountry(),
                                            entityTag.getName());
                            if (CollectionUtils.isNotEmpty(expandedValues)) {
                                set.addAll(expandedValues);
                            }
                        }
                        normalizedSet.addAll(set);
                    }
                    // Falls back to the raw name when the expansion was skipped or found nothing.
                    if (CollectionUtils.isEmpty(normalizedSet)) {
                        normalizedSet = Arrays.asList(entityTag.getName());
                    }
                }
                else if (fieldTagType.equals(TagType.STREET)
                        || fieldTagType.equals(TagType.STREETTYPE)) {
                    normalizedSet = SearchQueryNormalizer.getNormalizedStreetTerm(entityTag.getName(), context.getNearbyCountries());
                }
                else {
                    normalizedSet = SearchQueryNormalizer
                            .getNormalizedTermList(entityTag.getName());
                }

                // The state field returns right away with the state names that the terms expand
                // to. The result then holds only those names, not clauses built for earlier
                // candidates, and later candidates are not visited.
                if (field.equals(STR_INDEXED_STATE_EXACT.getField())) {
                    // expand the prefix to the matching state names
                    return createTokenQuery(
                            DictBasedQueryIdentifier.getInstance().getPrefixExpandedStateNameList(
                                    normalizedSet), field);
                }else if (fieldTagType == TagType.XSTREET)
                {
                    // Cross-street terms are replaced by their standardized street bodies before
                    // the prefix query is built.
                    normalizedSet = standardXstreet(normalizedSet, context);
                }

                Query subPrefixQuery = createPrefixTokenQuery(normalizedSet, field);
                if (subPrefixQuery != null) {
                    prefixQuery.add(subPrefixQuery, Occur.SHOULD);
                }

                // && binds tighter than ||, so STREET always qualifies here, while STREETTYPE
                // qualifies only for names longer than one character. The knowledge terms are
                // added as whole tokens, not prefixes.
                if (fieldTagType.equals(TagType.STREET) || fieldTagType.equals(TagType.STREETTYPE) && entityTag.getName().length() > 1) {
                    List<String> normalizedSetFromKnowledge = SearchQueryNormalizer.getKnowledgeNormalizedStreetPrefixTerm(entityTag.getName(), context.getNearbyCountries());
                    if (CollectionUtils.isNotEmpty(normalizedSetFromKnowledge)) {
                        prefixQuery.add(createTokenQuery(normalizedSetFromKnowledge, field), Occur.SHOULD);
                    }
                }
                if (fieldTagType.equals(TagType.STREET)) {
                    // The isPrefix argument true makes each eligible language add both a token
                    // clause and a prefix clause.
                    addLanguageFieldQueryifEligible(area, prefixQuery, field, SearchQueryNormalizer.getNormalizedStreetTerm(entityTag.getName(), context.getNearbyCountries()), true);
                }
            }
        }
        return prefixQuery;
    }

    /**
     * Standard xstreet.
     *
     * @param normalizedSet the normalized set
     * @param context the context
     * @return the collection
     */
    private Collection<String> standardXstreet(Collection<String> normalizedSet, QueryIdentifierContext context)
    {
        // Without a locale the terms pass through unchanged.
        if(context.getLocale() == null) return normalizedSet;
        String lang = LanguageCode.getISO6392BLanguageCode(context.getLocale().getLanguage());
        List<String> xtreetList = new ArrayList<String>();
        for(String street : normalizedSet)
        {
            // Looks each term up in the region cache for the current country and language. Terms
            // with no standardized street are dropped, so the result can be empty or hold repeated
            // bodies.
            Street stdStreet = StdCacheManager.getRegionCache(context.getCurrentCountry(), ACLanguage.parse(lang)).getStdStreet(street);
            if(stdStreet != null)
            {
                String body = stdStreet.getBody();
                xtreetList.add(body);
            }
                
        }
        return xtreetList;
    }

    /**
     * Create prefix token query.
     *
     * @param terms the terms
     * @param field the field
     * @return the query
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected Query createPrefixTokenQuery(Collection<String> terms,
            String field)
            throws IOException
    {
        // Matches the terms as prefixes on the single field under the street schema name.
        return  TaggedQueryHelper.getQueryPrefixMatch(terms,
                Arrays.asList(field),
                AddressSchema.getStreetSchemaName());
    }

    /**
     * Gets the field.
     *
     * @param tagType the tag type
     * @param isExactField the is exact field
     * @return the field
     */
    public String getField(TagType tagType, boolean isExactField)
    {
        // Exact lookup first, then the gram field, then DUMMY_FIELD. Example: CITY with exact
        // gives the city exact field, CITY without exact gives the city gram field, and XSTREET
        // gives DUMMY_FIELD either way.
        String fieldName = null;
        if (isExactField) {
            fieldName = exactFieldMap.get(tagType);
        }
        if (fieldName == null) {
            fieldName = gramFieldMap.get(tagType);
        }

        if (fieldName == null) {
            fieldName = DUMMY_FIELD;
        }
        return fieldName;
    }

    /**
     * Checks if is divergent query.
     *
     * @param query the query
     * @param standardizedCountry the standardized country
     * @return true, if is divergent query
     */
    public boolean isDivergentQuery(
            FieldTaggedQuery query,
            ACCountry standardizedCountry)
    {
        List<FieldTag> fieldTags = query.getFieldTagList();
        // A predicted query is never divergent.
        if (TaggedQueryHelper.isPredictedQuery(query)) {
            return false;
        }
        int allStreetLenth = 0;
        // Sums the lengths of the STREET tag names. The first name that counts as a prefix street
        // type for the country makes the query divergent at once.
        for (FieldTag fieldTag : fieldTags) {
            if (fieldTag.getTag().getType() == TagType.STREET) {
                allStreetLenth += fieldTag.getTag().getName().length();
                if (SearchQueryNormalizer.isPrefixStreetType(fieldTag.getTag().getName(),
                        standardizedCountry)) {
                    return true;
                }
            }
        }
        // A total of three characters or fewer is divergent, and that includes a query with no
        // street tags. Example: "ab" plus "c" gives 3, so true, while "abcd" gives 4, so false.
        if (allStreetLenth <= 3) {
            return true;
        }
        return false;
    }

    /**
     * Checks if is un common pattern.
     *
     * @param query the query
     * @param context the context
     * @return true, if is un common pattern
     */
    public boolean isUnCommonPattern(
            FieldTaggedQuery query,
            QueryIdentifierContext context)
    {
        List<FieldTag> fieldTags = query.getFieldTagList();
        int door = -1;
        int street = -1;
        // Queries containing an admin tag are never uncommon.
        if (TaggedQueryHelper.containsAdmin(query)) {
            return false;
        }
        // Records the last index of a door tag and of a street or street-type tag.
        for (int i = 0; i < fieldTags.size(); i++) {
            FieldTag fieldTag = fieldTags.get(i);
            if (fieldTag.getTag().getType() == TagType.DOOR) {
                door = i;
            }
            if (fieldTag.getTag().getType() == TagType.STREET
                    || fieldTag.getTag().getType() == TagType.STREETTYPE) {
                street = i;
            }
        }
        // A door before a street is uncommon only where the country's street template does not
        // start with "[door]". Without a current country, the result is false.
        if (door != -1 && street != -1 && door < street) {
            if (context.getCurrentCountry() == null) {
                return false;
            }
            return !checkDoorStreetTemplate(context.getCurrentCountry(), context.getLocale());
        }
        return false;
    }

    /**
     * Gets the street query length.
     *
     * @param query the query
     * @return the street query length
     */
    public int getStreetQueryLength(FieldTaggedQuery query)
    {
        // The same length sum that isDivergentQuery uses. STREETTYPE tags are not counted.
        List<FieldTag> fieldTags = query.getFieldTagList();
        int allStreetLenth = 0;
        for (FieldTag fieldTag : fieldTags) {
            if (fieldTag.getTag().getType() == TagType.STREET) {
                allStreetLenth += fieldTag.getTag().getName().length();
            }
        }
        return allStreetLenth;
    }

    /**
     * Street tag optimize.
     *
     * @param query the query
     * @param context the context
     * @param area the area
     */
    public void streetTagOptimize(
            FieldTaggedQuery query,
            QueryIdentifierContext context,
            IndexArea area)
    {
        // The first index country of the area wins over the context country, so an area needs at
        // least one index country. parseBasicCountry may yield null, which stops here.
        ACCountry country = null;
        if (area != null) {
            country = ACCountry
                    .parseBasicCountry(area.getIndexCountryList().get(0).getCountry().getIso3Name());
        }
        else {
            country = context.getCurrentCountry();
        }
        if (country == null) {
            return;
        }
        // Applies only to countries whose street type comes before the name.
        if (StreetTypePositionHelper.isPrefixStreetTypePosition(country)) {
            List<FieldTag> fieldTags = query.getFieldTagList();
            int allStreetLenth = 0;
            int streetCount = 0;
            FieldTag singleStreetTag = null;
            for (FieldTag fieldTag : fieldTags) {
                if (fieldTag.getTag().getType() == TagType.STREET) {
                    streetCount += 1;
                    allStreetLenth += fieldTag.getTag().getName().length();
                    singleStreetTag = fieldTag;
                }
            }
            // Example: one street tag "ul" has length 2, so it switches to a non-prefix query on
            // the gram field. Two street tags are never changed, however short.
            if (allStreetLenth <= 4
                    && streetCount == 1) {
                // special case for prefix street type Country. not enable street
                // prefix compulsory. eg:Ru 43
                singleStreetTag.setExactField(false);
                singleStreetTag.getTag().setPrefix(false);
            }
        }
    }

    /**
     * Check door street template.
     *
     * @param country the country
     * @param locale the locale
     * @return true, if successful
     */
    protected boolean checkDoorStreetTemplate(
            ACCountry country,
            Locale locale)
    {
        // True only when the locale's street template for the country's ISO3 name exists and
        // begins with "[door]".
        String streetTemplate = DisplayFormatterTemplate.getInstance().getTemplate(locale,
                TemplateType.STREET,
                country.getIso3Name());
        return StringUtils.isNotEmpty(streetTemplate) && streetTemplate.startsWith("[door]");
    }
}
