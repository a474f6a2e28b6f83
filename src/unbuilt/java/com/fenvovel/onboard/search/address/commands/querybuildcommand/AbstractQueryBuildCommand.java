/*
 * Deprecated search-flow command that turns a geocoding request into one Lucene query and passes
 * it to the context's address search query. doExecute first stores the context's searched
 * languages in a field, then buildQuery picks a builder by request type. As a side effect,
 * buildQuery sets geohashFieldName to the admin or street geohash field. Only the state builder is
 * implemented here; the other type builders return null unless a subclass overrides them. The
 * shared helpers OR per-language exact or gram term groups, build geohash cell lists, and
 * normalize postal codes, and they rely on the language field set during execution.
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
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * generateAcLanguages iterates searchedLanguage, so the exact and gram helpers need doExecute to
 * have set it first. Before that, the null list makes them throw NullPointerException.
 */
@Deprecated
abstract public class AbstractQueryBuildCommand
    extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  protected static int STREET_GEOHASH_LEN = 4;

  /**
   * Language codes copied from the context on each doExecute and parsed by generateAcLanguages.
   */
  protected List<String> searchedLanguage;

  /**
   * Starts as the street geohash field. buildQuery overwrites it for every handled type; the
   * default branch keeps the value from the previous call.
   */
  protected AddressSchema geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;

  /**
   * Any exception thrown inside the switch, including QueryBuildFaildException, is swallowed and
   * gives null. Callers therefore see null both for unhandled types and for failed builds. Schema
   * names are resolved before the switch; the street schema depends on the address's country.
   */
  protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
    Query query = null;
    StdAddress stdAddress = request.getStdAddress();
    String adminCenterSchemaName = AddressSchema.getAdminCenterSchemaName();
    String streetSchemaName = AddressSchema.getStreetSchemaName(stdAddress.getCountry());
    try {
      switch (request.getType()) {
        case LOCALITY:
          geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
          query = buildLocalityQuery(stdAddress, adminCenterSchemaName);
          break;
        case COUNTY:
          geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
          query = buildCountyQuery(stdAddress, adminCenterSchemaName);
          break;
        case CITY:
          geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
          query = buildCityQuery(stdAddress, adminCenterSchemaName);
          break;
        case ZIP:
          geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
          query = buildZipQuery(stdAddress, adminCenterSchemaName);
          break;
        case STREET:
        case XSTREET:
          geohashFieldName = AddressSchema.STR_INDEXED_STREET_GEOHASH;
          GeoCode geoCode = request.getAnchorpoint();
          // Takes the radius-bound no-admin builder only when the request has no admin and its
          // anchor point is present and valid; otherwise it takes the plain street builder.
          if (request.isNoAdmin() && geoCode != null && geoCode.isValid()) {
            query = buildNoAdminQuery(stdAddress, geoCode, request.getSearchRadius(), streetSchemaName);
          } else {
            query = buildStreetQuery(stdAddress, streetSchemaName);
          }
          break;
        case STATE:
          geohashFieldName = AddressSchema.STR_INDEXED_ADMIN_GEOHASH;
          query = buildStateQuery(stdAddress, adminCenterSchemaName);
          break;
        default:
          query = null;
      }
    } catch (Exception e) {
      query = null;
    }

    return query;
  }

  /**
   * Exact state query, restricted to state-type documents of the address's country.
   */
  private Query buildStateQuery(StdAddress stdAddress, String adminCenterSchemaName) throws QueryBuildFaildException {
    // Returns null without an address or a state, and buildQuery stores that null like any other
    // result.
    if (null != stdAddress && null != stdAddress.getState()) {
      Query query = StateQueryBuilder.buildExactQuery(stdAddress, adminCenterSchemaName);
      // Both the state-type clause and the country clause are MUST. Wrapped as a filter, they
      // restrict matches without affecting scores.
      BooleanQuery booleanFilter = new BooleanQuery();

      booleanFilter
          .add(IndexTypeQueryBuilder.buildTermQuery(AddressSchema.STR_TYPE_STATE, adminCenterSchemaName),
              BooleanClause.Occur.MUST);
      booleanFilter.add(CountryQueryBuilder.buildTermQuery(stdAddress, adminCenterSchemaName), BooleanClause.Occur.MUST);

      QueryWrapperFilter filter = new QueryWrapperFilter(booleanFilter);
      return new FilteredQuery(query, filter);
    }
    return null;
  }

  /**
   * Returns null, so STREET and XSTREET requests that take the no-admin branch get a null query
   * unless this is overridden.
   */
  protected Query buildNoAdminQuery(StdAddress stdAddress, GeoCode anchorpoint, float searchRadius, String schemaName)
      throws QueryBuildFaildException {
    return null;
  }

  /**
   * Like the builders below, returns null unless overridden; buildQuery passes that null straight
   * through.
   */
  protected Query buildLocalityQuery(StdAddress stdAddress, String adminCenterSchemaName)
      throws QueryBuildFaildException {
    return null;
  }

  protected Query buildCountyQuery(StdAddress stdAddress, String adminCenterSchemaName)
      throws QueryBuildFaildException {
    return null;
  }

  protected Query buildCityQuery(StdAddress stdAddress, String adminCenterSchemaName)
      throws QueryBuildFaildException {
    return null;
  }

  protected Query buildZipQuery(StdAddress stdAddress, String adminCenterSchemaName) throws QueryBuildFaildException {
    return null;
  }

  protected Query buildStreetQuery(StdAddress stdAddress, String streetSchemaName) throws QueryBuildFaildException {
    return null;
  }

  /**
   * searchedLanguage must be assigned before buildQuery, because the term helpers read it. The
   * query is passed to setLuceneQuery even when null, for example for an unhandled type or a
   * missing state.
   */
  @Override
  protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
      ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
      throws SearchFlowException {
    GeoCodingContext context = contextWrapper.getContext();
    GeoCodingDebugData debugData = (GeoCodingDebugData) responseWrapper.getResponse().getDebugResponse();
    // Debug data is optional. When present, a per-command entry is opened under the concrete class
    // name.
    if (debugData != null) {
      debugData.createNewCommandObject(this.getClass().getSimpleName());
    }

    searchedLanguage = context.getSearchedLanguage();

    Query query = null;
    try {
      query = buildQuery(requestWrapper.getRequest(), context);
    } catch (QueryBuildFaildException e) {
      e.printStackTrace();
    }

    context.getAddressSearchQuery().setLuceneQuery(query);
  }

  /**
   * Converts radius, taken as kilometres, to degrees of arc on the Earth's mean radius. For
   * example, 111.2 km gives about 1 degree. It then collects the tokens of the geohash cells of
   * geohashLen characters that cover that circle; the set drops repeated tokens.
   */
  protected Collection<String> getGeoHasheList(GeoCode geoCode, float radius, int geohashLen) {
    Set<String> set = new HashSet<String>();

    double angle = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
    List<Cell> list = GeohashHelper
        .getCircleGeohashCells(geoCode.getLatitude(), geoCode.getLongitude(), angle, geohashLen);
    for (Cell cell : list) {
      set.add(cell.getTokenString());
    }
    return set;
  }

  /**
   * For each searched language, that language's exact terms are combined with MUST into one
   * clause, and the clauses are ORed. A final MUST group of language-neutral terms is also ORed
   * in. For example, two languages with two terms each plus one neutral term give three SHOULD
   * clauses. A null name gives an empty BooleanQuery, not null.
   */
  protected Query buildExactQuery(AddressSchema addressSchema,
      NormalizeName name, String fieldName) {

    BooleanQuery query = new BooleanQuery();
    if (name == null) {
      return query;
    }
    List<ACLanguage> acLanguages = generateAcLanguages();
    Term[] terms;

    for (ACLanguage language : acLanguages) {
      List<Query> queries = new ArrayList<Query>();
      terms = TermBuilder.buildExactLanguageTerms(addressSchema,
              name, language, fieldName);
      for (Term term : terms) {
        queries.add(new TermQuery(term));
      }
      // A language with no terms adds no clause, so an all-empty clause cannot appear.
      if (CollectionUtils.isEmpty(queries)) {
        continue;
      }
      query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
          BooleanClause.Occur.SHOULD);
      queries.clear();
    }

    //deal with the situation when the fields don't contain the language info
    List<Query> queries = new ArrayList<Query>();
    terms = TermBuilder.buildExactTerms(addressSchema,
        name, fieldName);
    for (Term term : terms) {
      queries.add(new TermQuery(term));
    }
    if (!CollectionUtils.isEmpty(queries)) {
      query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
          BooleanClause.Occur.SHOULD);
    }

    return query;
  }

  /**
   * Same shape as buildExactQuery. The per-language terms come from the street normalizer and take
   * the country into account, while the neutral group uses the generic exact terms.
   */
  protected Query buildStreetExactQuery(AddressSchema addressSchema,
      Street name, String fieldName, ACCountry country) {

    BooleanQuery query = new BooleanQuery();
    if (name == null) {
      return query;
    }
    List<ACLanguage> acLanguages = generateAcLanguages();
    Term[] terms;

    for (ACLanguage language : acLanguages) {
      List<Query> queries = new ArrayList<Query>();
      terms = StreetTermBuilder.buildNormalizedExactLanguageTerms(addressSchema,
              name, language, country, fieldName);
      for (Term term : terms) {
        queries.add(new TermQuery(term));
      }
      if (CollectionUtils.isEmpty(queries)) {
        continue;
      }
      query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
          BooleanClause.Occur.SHOULD);
      queries.clear();
    }

    //deal with the situation when the fields don't contain the language info
    List<Query> queries = new ArrayList<Query>();
    terms = TermBuilder.buildExactTerms(addressSchema,
        name, fieldName);
    for (Term term : terms) {
      queries.add(new TermQuery(term));
    }
    if (!CollectionUtils.isEmpty(queries)) {
      query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
          BooleanClause.Occur.SHOULD);
    }

    return query;
  }

  /**
   * Has no language-neutral group. Only in the CN region is one extra exact cross-street term ORed
   * in. Outside CN, with no language terms, the result is an empty BooleanQuery.
   */
  protected Query buildXstreetExactQuery(AddressSchema addressSchema,
      Street name, String fieldName, ACCountry country) {

    BooleanQuery query = new BooleanQuery();
    if (name == null) {
      return query;
    }
    List<ACLanguage> acLanguages = generateAcLanguages();


    Term[] terms;

    for (ACLanguage language : acLanguages) {
      List<Query> queries = new ArrayList<Query>();
      terms = StreetTermBuilder.buildNormalizedExactLanguageTerms(addressSchema,
              name, language, country, fieldName);
      for (Term term : terms) {
        queries.add(new TermQuery(term));
      }
      if (CollectionUtils.isEmpty(queries)) {
        continue;
      }
      query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
          BooleanClause.Occur.SHOULD);
      queries.clear();
    }


    if (Region.is(Region.CN)) {
      //additional exact term on the cross street name
      Term thirdTerm = StreetTermBuilder.buildXstreetExactTerm(addressSchema, name, fieldName);
      query.add(new TermQuery(thirdTerm), BooleanClause.Occur.SHOULD);

    }

    return query;
  }

  /**
   * Unlike the exact builders, returns null when no language produced gram terms. A null name
   * still gives an empty BooleanQuery.
   */
  protected Query buildStreetGramQuery(AddressSchema addressSchema,
      Street name, String fieldName, ACCountry country) {

    BooleanQuery query = new BooleanQuery();
    if (name == null) {
      return query;
    }
    List<ACLanguage> acLanguages = generateAcLanguages();
    List<Query> queries ;
    for (ACLanguage language : acLanguages) {
      queries = new ArrayList<Query>();
      Term[] terms = StreetTermBuilder.buildStreetGramLanguageTerm(addressSchema,
              name, language, country, fieldName);
      for (Term term : terms) {
        queries.add(new TermQuery(term));
      }
      if (CollectionUtils.isEmpty(queries)) {
        continue;
      }
      query.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries),
          BooleanClause.Occur.SHOULD);
    }

    if (query.clauses().isEmpty())
      return null;
    return query;
  }


  /**
   * Returns the first normalized form. It falls back to the input when the country is null, the
   * code is empty, or the normalizer returns no list.
   */
  protected String normalizePostalCode(ACCountry acCountry, String postalCode) {
    if (acCountry != null && StringUtils.isNotEmpty(postalCode)) {
      List<String> list = PostalcodeNormalizer.getListOfNormalizedPostalCodes(acCountry, postalCode);
      if (CollectionUtils.isNotEmpty(list) && list.size() > 0) {
        return list.get(0);
      }
    }

    return postalCode;
  }

  /**
   * Returns the last normalized form instead. For a normalizer list ["A", "B", "C"], this gives
   * "C" while normalizePostalCode gives "A".
   */
  protected String normalizeOriginalPostalCode(ACCountry acCountry, String postalCode) {
    if (acCountry != null && StringUtils.isNotEmpty(postalCode)) {
      List<String> list = PostalcodeNormalizer.getListOfNormalizedPostalCodes(acCountry, postalCode);
      if (CollectionUtils.isNotEmpty(list) && list.size() > 0) {
        return list.get(list.size() - 1);
      }
    }
    return postalCode;
  }

  /**
   * Parses each searched language code in order, so the list keeps the context's language order.
   */
  protected List<ACLanguage> generateAcLanguages() {
    List<ACLanguage> acLanguages = new ArrayList<ACLanguage>();
    for (String language : searchedLanguage) {
      acLanguages.add(ACLanguage.parse(language));
    }
    return acLanguages;
  }
}
