/*
 * Builds Lucene queries against the admin-center address schema from a list of tagged query pieces
 * such as city, state or postal code. getTaggedSearchQuery joins one clause per tag with MUST.
 * Each clause uses either prefix matching or full-token matching, picks its index field through
 * getField from the two static maps, and first normalizes the tag text. getType ranks the tags to
 * choose a single address type, and getTypeQuery turns that type into a filter query. For a
 * postal-code type, getTypeQuery widens the filter with the next-best type. The static maps are
 * filled once at class load and then read by getField.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryIdentifier;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class TaggedAdminQueryHelper
{
    /**
     * Fallback field name that getField returns when neither map knows the tag type, so getField
     * never hands back null.
     */
    private static String DUMMY_FIELD = "DUMMY_FIELD";
    
    /**
     * Maps each tag type to its gram-indexed field, used for partial matching and as the fallback
     * when a type has no exact field.
     */
    protected static Map<TagType, String> gramFieldMap = new HashMap<TagType, String>();
    protected static Map<TagType, String> exactFieldMap = new HashMap<TagType, String>();
    
    /**
     * Countries whose postal codes skip normalization; for these, getNormalizedPostalcodeTermList
     * returns the raw text.
     */
    private static Collection<ACCountry> ZIPCODE_NORMALIZATION_COUNTRY_BLACKLIST = Arrays.asList(ACCountry.GB, ACCountry.CANADA);    
    
    static
    {
        //admin center schema gram field
        gramFieldMap.put(TagType.CITY, AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField());
        // Postal code and country use the same indexed field in both maps, so the exactField flag
        // makes no difference for these two types.
        gramFieldMap.put(TagType.POSTALCODE, AddressSchema.STR_INDEXED_POSTALCODE.getField());
        gramFieldMap.put(TagType.STATE, AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.COUNTY, AddressSchema.STR_INDEXED_COUNTY_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.LOCALITY, AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.NEIGHBOURHOOD, AddressSchema.STR_INDEXED_NEIGHBOURHOOD_GRAM_EXACT.getField());
        gramFieldMap.put(TagType.COUNTRY, AddressSchema.STR_INDEXED_COUNTRY.getField());
        
        //admin center schema exact field
        exactFieldMap.put(TagType.CITY, AddressSchema.STR_INDEXED_CITY_EXACT.getField());
        exactFieldMap.put(TagType.POSTALCODE, AddressSchema.STR_INDEXED_POSTALCODE.getField());
        exactFieldMap.put(TagType.STATE, AddressSchema.STR_INDEXED_STATE_EXACT.getField());
        exactFieldMap.put(TagType.COUNTY, AddressSchema.STR_INDEXED_COUNTY_EXACT.getField());
        exactFieldMap.put(TagType.LOCALITY, AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField());
        exactFieldMap.put(TagType.NEIGHBOURHOOD, AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField());
        exactFieldMap.put(TagType.COUNTRY, AddressSchema.STR_INDEXED_COUNTRY.getField());
    }
    
    /**
     * Builds a full-token must-match clause for one tag. Country tags match on the parsed
     * country's ISO2 code. Other tags match on the predicted query when one is present, and
     * otherwise on the normalized tag name.
     */
    private Query getFieldSearchQuery(FieldTag fieldTag, QueryIdentifierContext qryIdentifierContext) throws IOException
    {
        Tag tag = fieldTag.getTag();
        String field = getField(tag.getType(), fieldTag.isExactField());
        if (tag.isCountryTag())
        {
            ACCountry country = KnowledgeUtil.getInstance().parseACCountry(tag.getName());
            // The tag name is converted to the country's ISO2 name, and that single value is what
            // gets matched.
            return createTokenQuery(Arrays.asList(country.getIso2Name()), field);
        }
        else if (tag.getPredictResult()==null||CollectionUtils.isEmpty(tag.getPredictResult().getPredictedQuery()))
            return createTokenQuery(getNormalizedTerm(tag.getName(), tag.getType(), qryIdentifierContext), field);
        else
            return createTokenQuery(tag.getPredictResult().getPredictedQuery(), field);
    }
    
    /**
     * Builds a prefix clause for a tag that may still be mid-typing. If the tag has type
     * candidates, one prefix clause per candidate type is ORed together. Otherwise a single clause
     * is built for the tag's own type.
     */
    private Query getFieldPrefixSearchQuery(FieldTag fieldTag, QueryIdentifierContext qryIdentifierContext) throws IOException
    {
        Tag tag = fieldTag.getTag();
        // Decides in createPrefixTokenQuery between the finished-token prefix match and the
        // in-progress prefix match.
        boolean lastTokenFinished = QueryParserHelper.isLastTokenFinished(fieldTag.getTag().getName());
        if (CollectionUtils.isNotEmpty(tag.getTagTypeCandidates()))
        {
            BooleanQuery bq = new BooleanQuery();
            for (TagType tagType : tag.getTagTypeCandidates())
            {
                String field = null;
                Collection<String> normNames = getNormalizedTerm(tag.getName(), tagType, qryIdentifierContext);
                field = getField(tagType, fieldTag.isExactField());
                // An exact-field STATE candidate returns at once with a must-match query on
                // prefix-expanded state names. Any SHOULD clauses already added for earlier
                // candidates are dropped, and later candidates are not visited.
                if (tagType == TagType.STATE&&fieldTag.isExactField())
                {
                    Collection<String> prefixExpandedNames = DictBasedQueryIdentifier.getInstance().getPrefixExpandedStateNameList(normNames);
                    return createTokenQuery(prefixExpandedNames, field);
                }
                Query typePrefixQuery = createPrefixTokenQuery(normNames,field,lastTokenFinished);
                // Null clauses are skipped, so bq holds only real queries. If every candidate
                // yields null, an empty BooleanQuery is returned.
                if (typePrefixQuery!=null)
                    bq.add(typePrefixQuery, Occur.SHOULD);
            }
            return bq;
        }
        else
        {
            String field = null;
            Collection<String> normNames = getNormalizedTerm(tag.getName(), tag.getType(), qryIdentifierContext);
            field = getField(tag.getType(), fieldTag.isExactField());
            // For postal codes, the high-confidence normalized forms replace normNames only when
            // there is at least one of them; otherwise the general normalization stands.
            if (tag.getType()==TagType.POSTALCODE)
            {
                Collection<String> normalizedZipNames = SearchQueryNormalizer.getHighConfidenceNormalizedPostalcodeList(normNames,
                        tag.getName());
                if (normalizedZipNames.size() > 0)
                {
                    normNames = normalizedZipNames;
                }
            }
            // When normalization yields nothing, an empty BooleanQuery is returned instead of
            // building a token query with no tokens.
            if (CollectionUtils.isEmpty(normNames))
                return new BooleanQuery();
            if (tag.getType() == TagType.STATE&&fieldTag.isExactField())
            {
                Collection<String> prefixExpandedNames = DictBasedQueryIdentifier.getInstance().getPrefixExpandedStateNameList(normNames);
                return createTokenQuery(prefixExpandedNames, field);
            }
            return createPrefixTokenQuery(normNames,field,lastTokenFinished);
        }
    }
    
    /**
     * Every tag clause is added as MUST, so a hit has to satisfy all tags. The prefix path is
     * taken only when the tag is a prefix, is not a country tag, and the context has prefix
     * matching enabled. Country tags therefore always use full-token matching.
     */
    public Query getTaggedSearchQuery(FieldTaggedQuery taggedQuery, QueryIdentifierContext qryIdentifierContext)
            throws IOException, ParseException
    {
        List<FieldTag> tagList = taggedQuery.getFieldTagList();
        
        BooleanQuery query = new BooleanQuery();
        for (FieldTag fieldTag : tagList)
        {
            if (fieldTag.getTag().isPrefix()&&!fieldTag.getTag().isCountryTag()&&qryIdentifierContext.isPrefixEnabled())
            {
                Query fieldQuery = getFieldPrefixSearchQuery(fieldTag, qryIdentifierContext);
                query.add(fieldQuery, Occur.MUST);
            }
            else
            {
                Query fieldQuery = getFieldSearchQuery(fieldTag, qryIdentifierContext);
                query.add(fieldQuery, Occur.MUST);
            }
        }
        return query;
    }
    
    /**
     * Lookup order is the exact map (only when exactField is true), then the gram map, then
     * DUMMY_FIELD. For example, CITY with exactField true gives the exact city field, CITY with
     * false gives the gram city field, and a type found in neither map gives DUMMY_FIELD.
     */
    public String getField(TagType tagType, boolean exactField)
    {
        String field = null;
        if (exactField)
            field = exactFieldMap.get(tagType);
        if (field==null)
            field = gramFieldMap.get(tagType);
        if (field==null)
            field = DUMMY_FIELD;
        return field;
    }
    
    /**
     * The LinkedHashSet drops duplicate forms and keeps first-seen order. Non-numeric postal codes
     * get country-specific normalization, using the country matched by ZipCodeIdentifier when
     * there is one and the request country otherwise. Numeric postal codes and all other tag types
     * use generic normalization.
     */
    protected Collection<String> getNormalizedTerm(String originName, TagType tagType,QueryIdentifierContext qryIdentifierContext)
    {
        Collection<String> normNames = new LinkedHashSet<String>();
        if(tagType == TagType.POSTALCODE&&!StringUtils.isNumeric(originName)){
            ACCountry matchedSpecialZipCountry = ZipCodeIdentifier.getMatchedSpecialZipCountry(originName);
            normNames.addAll(getNormalizedPostalcodeTermList(originName, matchedSpecialZipCountry!=null?matchedSpecialZipCountry:qryIdentifierContext.getRequestCountry()));
        }
        else{
            normNames.addAll(getNormalizedTermList(originName));
            
        }
        return normNames;
    }
    
    public static List<String> getNormalizedTermList(String originTerm)
    {
        return SearchQueryNormalizer.getNormalizedTermList(originTerm);
    }
    
    public static List<String> getNormalizedPostalcodeTermList(String originTerm, ACCountry country)
    {
        // For the countries in the blacklist, the original text is returned unchanged as a
        // one-element list.
        if (ZIPCODE_NORMALIZATION_COUNTRY_BLACKLIST.contains(country))
            return Arrays.asList(originTerm);
        else
            return SearchQueryNormalizer.getNormalizedPostalcodeNameList(originTerm, country);
    }
    
    /**
     * Both helpers search only the given field within the admin-center schema. lastTokenFinished
     * selects which prefix strategy is used.
     */
    protected Query createPrefixTokenQuery(Collection<String> prefixes,String field, boolean lastTokenFinished ) throws IOException
    {
        if(lastTokenFinished)
        {
            return UnifiedLuceneQueryHelper.getFinishedTokenPrefixMatch(prefixes, Arrays.asList(field),
                    AddressSchema.getAdminCenterSchemaName());
        }
        else{
            return UnifiedLuceneQueryHelper.getQueryPrefixMatch(prefixes, Arrays.asList(field),
                    AddressSchema.getAdminCenterSchemaName());
        }
    }
    
    /**
     * Requires the given tokens to match within the single field of the admin-center schema.
     */
    protected Query createTokenQuery(Collection<String> queryTokens,String field) throws IOException
    {
        return UnifiedLuceneQueryHelper.getQueryMustMatch(queryTokens, Arrays.asList(field),
                AddressSchema.getAdminCenterSchemaName());
    }
    
    public AddressSchema getType(List<FieldTag> tagged)
    {
        return getType(tagged,false);
    }
    
    /**
     * Priority order is postal code, locality, neighbourhood, city, county, then state. The first
     * of these types present anywhere in the list wins, whatever its position, and null is
     * returned when none is present. For example, tags [CITY, POSTALCODE] give POSTALCODE, and the
     * same tags with skipPostalcode true give CITY.
     */
    public AddressSchema getType(List<FieldTag> tagged, boolean skipPostalcode)
    {
        // If zipcode exists, return zipcode
        if (!skipPostalcode)
            for (FieldTag field : tagged)
            {
                if (field.getTag().getType() == TagType.POSTALCODE)
                {
                    return AddressSchema.STR_TYPE_POSTALCODE;
                }
            }
        
        // If locality exists, return locality
        for (FieldTag field : tagged)
        {
            if (field.getTag().getType() == TagType.LOCALITY)
            {
                return AddressSchema.STR_TYPE_LOCALITY;
            }
        }
        
        // If neighborhood exists, return neighborhood
        for (FieldTag field : tagged)
        {
            if (field.getTag().getType() == TagType.NEIGHBOURHOOD)
            {
                return AddressSchema.STR_TYPE_NEIGHBOURHOOD;
            }
        }
        
        // If city exists, return city
        for (FieldTag field : tagged)
        {
            if (field.getTag().getType() == TagType.CITY)
            {
                return AddressSchema.STR_TYPE_CITY;
            }
        }
        
        // If county exists, return county
        for (FieldTag field : tagged)
        {
            if (field.getTag().getType() == TagType.COUNTY)
            {
                return AddressSchema.STR_TYPE_COUNTY;
            }
        }
        
        // If state exists, return state
        for (FieldTag field : tagged)
        {
            if (field.getTag().getType() == TagType.STATE)
            {
                return AddressSchema.STR_TYPE_STATE;
            }
        }
        return null;
    }
    
    /**
     * Postal-code and city types use builders from GeocoderSuggestionQueryHelper. Any other type
     * becomes a term query on the indexed type field, using the schema's field value as the term.
     */
    public Query getTypeQuery(AddressSchema schema, ServiceRequest geoRequest)
    {
        if (schema.equals(AddressSchema.STR_TYPE_POSTALCODE))
        {
            return GeocoderSuggestionQueryHelper.buildZipTypeQuery(geoRequest);
        }
        else if (schema.equals(AddressSchema.STR_TYPE_CITY))
            return GeocoderSuggestionQueryHelper.buildCityTypeQuery();
        else
            return new TermQuery(new Term(AddressSchema.STR_INDEXED_TYPE.getField(), schema.getField()));
    }
    
    /**
     * For a postal-code schema, ORs the postal-code type query with the query for the next-best
     * type among the tags, so documents of either type match. For example, tags [POSTALCODE, CITY]
     * give postal-code OR city. Other schemas, or tags holding no other ranked type, return the
     * single type query.
     */
    public Query getTypeQuery(AddressSchema schema, List<FieldTag> fieldTagList, ServiceRequest geoRequest)
    {
        Query query = getTypeQuery(schema, geoRequest);
        if (AddressSchema.STR_TYPE_POSTALCODE.equals(schema))
        {
            AddressSchema type = getType(fieldTagList, true);
            if(null != type)
            {
                Query q2 = getTypeQuery(type, geoRequest);
                BooleanQuery booleanQuery = new BooleanQuery();
                booleanQuery.add(query, Occur.SHOULD);
                booleanQuery.add(q2, Occur.SHOULD);
                return booleanQuery;
            }
        }
        return query;
    }
}
