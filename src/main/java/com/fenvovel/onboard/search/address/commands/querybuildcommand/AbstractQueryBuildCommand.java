/*
 * Turns a geocoding request into a Lucene query and stores it in the search context as one step of
 * a search flow. doExecute registers the command with the debug data when there is any and copies
 * the context's searched languages into searchedLanguage. It then calls buildQuery, which
 * dispatches on the request type to a per-type builder and, as a side effect, sets
 * geohashFieldName to the admin or street geohash field. Every per-type builder except the state
 * one returns null here, so subclasses supply them using the shared helpers that combine exact,
 * normalized multi-language and gram terms. The helpers read searchedLanguage, so they work only
 * after doExecute has set it.
 */
package com.fenvovel.onboard.search.address.commands.querybuildcommand;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.CountryQueryBuilder;
import com.fenvovel.lucene.core.builder.query.IndexTypeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.StreetTermBuilder;
import com.fenvovel.lucene.core.builder.term.TermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Common base of the query build commands; provides shared query building
 * methods and keeps the searched languages of the context.
 */
@Deprecated
public abstract class AbstractQueryBuildCommand
        extends
        SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Default geohash cell length for street lookups; it is static and not final, so changing it
     * affects every instance of every subclass.
     */
    protected static int STREET_GEOHASH_LEN = 4;

    /**
     * Language codes of the current context, set by doExecute before buildQuery runs;
     * generateAcLanguages iterates over it, so a helper called before doExecute throws
     * NullPointerException.
     */
    protected List<String> searchedLanguage;
    /**
     * Geohash field that fits the last handled query type: buildQuery overwrites it for each
     * handled type and leaves it alone for other types, so a value can carry over from an earlier
     * request on the same instance.
     */
    protected AddressSchema geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;

    /**
     * Admin-level types (locality, county, city, zip, state) use the admin schema name and the
     * admin geohash field, while street and cross-street use the street schema for the address's
     * country. Returns null for an unhandled type or when the chosen builder returns null.
     */
    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context)
    throws QueryBuildFaildException {
        StdAddress myAddr = request.getStdAddress();

        String adminSchemaName = AddressSchema.getAdminSchemaName();
        String streetSchemaName = AddressSchema.getStreetSchemaName(myAddr
                .getCountry());

        // Exceptions in the builders, checked or not, reach the caller, so a failure does not
        // look the same as an unsupported type.
        try {
            switch (request.getType()) {
                case LOCALITY:
                    geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
                    return buildLocalityQuery(myAddr, adminSchemaName);
                case COUNTY:
                    geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
                    return buildCountyQuery(myAddr, adminSchemaName);

                case CITY:
                    geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
                    return buildCityQuery(myAddr, adminSchemaName);

                case ZIP:
                    geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
                    return buildZipQuery(myAddr, adminSchemaName);

                case XSTREET:
                case STREET:
                    geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
                    // A no-admin street request is searched around its anchor only when the anchor
                    // exists and is valid; otherwise it falls back to the normal street query even
                    // though no-admin is set.
                    if (request.isNoAdmin()
                            && request.getAnchorpoint() != null
                            && request.getAnchorpoint().isValid()) {
                        return buildNoAdminQuery(myAddr, request.getAnchorpoint(),
                                request.getSearchRadius(), streetSchemaName);
                    }
                    return buildStreetQuery(myAddr, streetSchemaName);

                case STATE:
                    geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
                    return buildStateQuery(myAddr, adminSchemaName);
                default:
                    break;

            }
        } catch (QueryBuildFaildException e) {
            throw e;
        }
        // Reached only for types without a case; doExecute then stores this null in the context.
        return null;
    }

    /**
     * Exact state-name query restricted by a filter that requires both the state document type and
     * the address's country, so a state with the same name in another country cannot match. The
     * filter limits matches without adding to the score. Returns null when the address or its
     * state is missing.
     */
    private Query buildStateQuery(StdAddress myAddr, String schemaName)
    throws QueryBuildFaildException {
        if (null == myAddr || null == myAddr.getState()) {
            return null;
        }

        Query exactQuery = StateQueryBuilder.buildExactQuery(myAddr, schemaName);

        BooleanQuery typeQuery = new BooleanQuery();
        typeQuery.add(
                IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_STATE,
                        schemaName), Occur.MUST);
        typeQuery.add(CountryQueryBuilder.buildTermQuery(myAddr, schemaName),
                Occur.MUST);

        QueryWrapperFilter filter = new QueryWrapperFilter(typeQuery);

        return new FilteredQuery(exactQuery, filter);
    }

    // subclasses override the query builders for the types they support
    protected Query buildNoAdminQuery(StdAddress address, GeoCode point,
                                      float radius, String schemaName) throws QueryBuildFaildException {
        return null;
    }

    protected Query buildLocalityQuery(StdAddress address, String schemaName)
    throws QueryBuildFaildException {
        return null;
    }

    protected Query buildCountyQuery(StdAddress address, String schemaName)
    throws QueryBuildFaildException {
        return null;
    }

    protected Query buildCityQuery(StdAddress address, String schemaName)
    throws QueryBuildFaildException {
        return null;
    }

    protected Query buildZipQuery(StdAddress address, String schemaName)
    throws QueryBuildFaildException {
        return null;
    }

    protected Query buildStreetQuery(StdAddress address, String schemaName)
    throws QueryBuildFaildException {
        return null;
    }

    /**
     * A builder failure is printed and not rethrown, so the context then receives a null query,
     * the same as for an unsupported type.
     */
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request,
                             ContextWrapper<GeoCodingContext> context,
                             ResponseWrapper<GeoCodingResponse> response)
    throws SearchFlowException {
        GeoCodingContext eglContext = context.getContext();

        GeoCodingDebugData debugData = (GeoCodingDebugData) response
                .getResponse().getDebugResponse();
        if (debugData != null) {
            // register new command for debugData
            debugData.createNewCommandObject(this.getClass().getSimpleName());
        }
        // context-based variable
        searchedLanguage = eglContext.getSearchedLanguage();

        // searchedLanguage must already be set at this point, because every shared helper builds
        // its language list from it.
        Query query = null;
        try {
            query = buildQuery(request.getRequest(), eglContext);
        } catch (QueryBuildFaildException e) {
            e.printStackTrace();
        }

        // update context with newly built query
        eglContext.getAddressSearchQuery().setLuceneQuery(query);
    }

    /**
     * Converts the radius from kilometres to degrees of arc using the mean Earth radius, then
     * collects the token strings of the geohash cells of length geohashLen that cover that circle.
     * For example, 111.2 km gives 111.2 / 6371 ≈ 0.01745 rad, about 1.0 degree. The set drops
     * duplicate tokens and has no defined order.
     */
    protected Collection<String> getGeoHasheList(GeoCode center, float radius,
                                                 int geohashLen) {
        Set<String> res = new HashSet<String>();
        // convert radius(km) to degrees
        double radiusDegree = DistanceUtils.dist2Degrees(radius,
                DistanceUtils.EARTH_MEAN_RADIUS_KM); // unit: decimal degrees
        List<Cell> geohashCells = GeohashHelper.getCircleGeohashCells(
                center.getLatitude(), center.getLongitude(), radiusDegree,
                geohashLen);
        for (int i = 0; i < geohashCells.size(); ++i) {
            Cell cell = geohashCells.get(i);
            String geohash = cell.getTokenString();
            res.add(geohash);

        }

        return res;
    }

    /**
     * build exact match query from the normalized language terms and the
     * original terms of the name
     *
     * @param field
     * @param name
     * @param schemaName
     * @return an empty query if name is null
     */
    protected Query buildExactQuery(AddressSchema field, NormalizeName name,
                                    String schemaName) {
        BooleanQuery finalQuery = new BooleanQuery();

        if (name == null) {
            return finalQuery;
        }

        // build normalized multi-lingual exact match query
        List<ACLanguage> languages = generateAcLanguages();
        // Each language adds one SHOULD clause that requires all of that language's normalized
        // exact terms, and the original-name terms add one more such clause, so a document matches
        // when any one group matches in full. A language with no terms adds nothing, so with no
        // languages and no original terms the result is an empty BooleanQuery.
        for (ACLanguage language : languages) {
            List<Query> langQuery = new ArrayList<Query>();
            for (Term term : TermBuilder.buildExactLanguageTerms(field, name,
                    language, schemaName)) {
                langQuery.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(langQuery)) {
                Query subQuery = QueryUtil.combineQueryTogether(Occur.MUST,
                        langQuery);
                finalQuery.add(subQuery, Occur.SHOULD);
            }
            langQuery.clear();
        }

        // build original exact match
        List<Query> contentQuery = new ArrayList<Query>();
        for (Term term : TermBuilder.buildExactTerms(field, name, schemaName)) {
            contentQuery.add(new TermQuery(term));
        }

        if (!CollectionUtils.isEmpty(contentQuery)) {
            Query subQuery = QueryUtil.combineQueryTogether(Occur.MUST,
                    contentQuery);
            finalQuery.add(subQuery, Occur.SHOULD);
        }
        return finalQuery;
    }

    /**
     * Uses the same grouping as buildExactQuery, but the per-language terms come from
     * StreetTermBuilder, normalized for the country, while the last group uses the plain exact
     * terms of the street.
     */
    protected Query buildStreetExactQuery(AddressSchema field, Street street,
                                          String schemaName, ACCountry country) {
        BooleanQuery finalQuery = new BooleanQuery();

        if (street == null) {
            return finalQuery;
        }

        // build normalized multi-lingual exact match query
        List<ACLanguage> languages = generateAcLanguages();
        for (ACLanguage language : languages) {
            List<Query> langQuery = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildNormalizedExactLanguageTerms(
                    field, street, language, country, schemaName)) {
                langQuery.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(langQuery)) {
                Query subQuery = QueryUtil.combineQueryTogether(Occur.MUST,
                        langQuery);
                finalQuery.add(subQuery, Occur.SHOULD);
            }
            langQuery.clear();
        }
        // build original exact match
        List<Query> contentQuery = new ArrayList<Query>();
        for (Term term : TermBuilder.buildExactTerms(field, street, schemaName)) {
            contentQuery.add(new TermQuery(term));
        }
        if (!CollectionUtils.isEmpty(contentQuery)) {
            Query subQuery = QueryUtil.combineQueryTogether(Occur.MUST,
                    contentQuery);
            finalQuery.add(subQuery, Occur.SHOULD);
        }
        return finalQuery;
    }

    /**
     * The per-language groups are the same as in buildStreetExactQuery, but there is no
     * original-name group. Instead, a single cross-street exact term is added, and only when the
     * running region is CN, so elsewhere only the language groups can match.
     */
    protected Query buildXstreetExactQuery(AddressSchema field, Street street,
                                           String schemaName, ACCountry country) {
        BooleanQuery finalQuery = new BooleanQuery();

        if (street == null) {
            return finalQuery;
        }

        // build normalized multi-lingual exact match query
        List<ACLanguage> languages = generateAcLanguages();
        for (ACLanguage language : languages) {
            List<Query> langQuery = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildNormalizedExactLanguageTerms(
                    field, street, language, country, schemaName)) {
                langQuery.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(langQuery)) {
                Query subQuery = QueryUtil.combineQueryTogether(Occur.MUST,
                        langQuery);
                finalQuery.add(subQuery, Occur.SHOULD);
            }
            langQuery.clear();
        }
        if (Region.is(Region.CN)) {
            Query xstreetQuery = new TermQuery(StreetTermBuilder.buildXstreetExactTerm(
                    field, street, schemaName));
            finalQuery.add(xstreetQuery, Occur.SHOULD);
        }

        return finalQuery;
    }

    /**
     * Unlike the exact builders, this returns null instead of an empty query when no language
     * produced gram terms, so callers must check for null. A null street still gives an empty
     * BooleanQuery.
     */
    protected Query buildStreetGramQuery(AddressSchema field, Street street,
                                         String schemaName, ACCountry country) {

        BooleanQuery finalQuery = new BooleanQuery();

        if (street == null) {
            return finalQuery;
        }

        // build multi-lingual street gram query
        List<ACLanguage> languages = generateAcLanguages();
        for (ACLanguage language : languages) {
            List<Query> langQuery = new ArrayList<Query>();
            for (Term term : StreetTermBuilder.buildStreetGramLanguageTerm(
                    field, street, language, country, schemaName)) {
                langQuery.add(new TermQuery(term));
            }
            if (!CollectionUtils.isEmpty(langQuery)) {
                Query subQuery = QueryUtil.combineQueryTogether(Occur.MUST,
                        langQuery);
                finalQuery.add(subQuery, Occur.SHOULD);
            }
        }
        if (finalQuery.clauses().isEmpty()) {
            return null;
        }
        return finalQuery;
    }

    /**
     * Returns the first normalized form, or the zip unchanged when the country is null, the zip is
     * null or empty, or the normalizer yields nothing.
     */
    protected String normalizePostalCode(ACCountry country, String zip) {
        if (country != null && StringUtils.isNotEmpty(zip)) {
            List<String> normalized_poss = PostalcodeNormalizer
                    .getListOfNormalizedPostalCodes(country, zip);

            if (CollectionUtils.isNotEmpty(normalized_poss)
                    && normalized_poss.size() > 0) {
                return normalized_poss.get(0);
            }
        }

        return zip;
    }

    /**
     * Same rules as normalizePostalCode, but takes the last form: for forms [A, B, C] it returns C
     * where normalizePostalCode returns A, and with a single form both agree.
     */
    protected String normalizeOriginalPostalCode(ACCountry country, String zip) {
        if (country != null && StringUtils.isNotEmpty(zip)) {
            List<String> normalized_poss = PostalcodeNormalizer
                    .getListOfNormalizedPostalCodes(country, zip);

            if (CollectionUtils.isNotEmpty(normalized_poss)
                    && normalized_poss.size() > 0) {
                return normalized_poss.get(normalized_poss.size() - 1);
            }
        }

        return zip;
    }

    /**
     * Parses each code in order and keeps duplicates. An empty searchedLanguage gives an empty
     * list, which leaves the exact builders with only their original-name clause and makes
     * buildStreetGramQuery return null.
     */
    protected List<ACLanguage> generateAcLanguages() {
        List<ACLanguage> result = new ArrayList<ACLanguage>();
        for (String lang : searchedLanguage) {
            result.add(ACLanguage.parse(lang));
        }
        return result;
    }
}
