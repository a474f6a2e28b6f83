/*
 * Decides which address roles (postal code, state, county, city, locality, neighbourhood, country)
 * one query term may play, by counting documents in an admin Lucene index that hold the analyzed
 * term in each role's field. Class loading builds two query analyzers and a lowercased
 * alias-to-country map; an instance holds only the index searcher. The main lookup runs in a fixed
 * order: exception tagging and gram limits, postal code, numeric and unknown-term guards, state,
 * county, direction and street-type guards, city, locality, neighbourhood, then country. Several
 * steps return early, so later roles are never set for such terms. When the nearby country has a
 * standardizer, each admin role also records, per searched language, the standardized body that
 * matched.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.address.common.standardization.factory.Standardizer;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.city.CityIdentifier;
import com.fenvovel.query.knowledge.address.exception.TaggingException;
import com.fenvovel.query.knowledge.address.street.CollisionIdentifer;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepository;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeType;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

/**
 * Identifies the possible address roles (zip, state, county, city, locality, neighbourhood,
 * country) of a search term by looking it up in the admin index.
 */
public class SearchTermRoleIdentifier {
  /**
   * Admin-centre query analyzer; getAdminTerm uses it to turn a raw string into the token text
   * probed in admin fields.
   */
  static Analyzer adminAnalyzer;
  /**
   * POI-schema query analyzer, read only by getPlaceTerm.
   */
  static Analyzer poiAnalyzer;

  static {
    // Both analyzers are built once at class load and shared by every instance and thread.
    adminAnalyzer =
        UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getAdminCenterSchemaName());
    poiAnalyzer =
        UnifiedAnalyzerHelper.getQueryAnalyzer(SchemaPlaceQueryBuilder.getInstance().getPoiSchema());
  }

  /**
   * Only its IndexReader is used, and only for docFreq probes.
   */
  IndexSearcher adminSearcher;
  /**
   * Fallback source for parseCountry when countryNameMap has no entry for a name.
   */
  static CountryKnowledgeRepository countryRepo =
      CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository();

  /**
   * Lowercased country alias to country, filled once by the static block below and only read
   * afterwards.
   */
  private static Map<String, ACCountry> countryNameMap;
  /** Terms that are never tagged as country. */
  private static Set<String> countryNameBlackSet =
      new HashSet<>(Arrays.asList("england" ));
  /** Terms that are not tagged as city when there is no nearby country. */
  private static Set<String> farawayCityNameBlackSet =
          new HashSet<>(Arrays.asList("via"));
  static {
    // Static initializers run in textual order, so the map exists before any parseCountry call can
    // reach it.
    initializeCountryNameMapper(AreaAddressSearcherFactory.getSupportedCountrySet());
  }

  /**
   * The searcher must be non-null, because every lookup starts by calling getIndexReader on it.
   */
  public SearchTermRoleIdentifier(IndexSearcher adminSearcher) {
    this.adminSearcher = adminSearcher;
  }

  /**
   * Convenience entry that passes a null term context. The unknown-term check and the "de"
   * position rule then never run, and the street-type collision guard can pass only on sniffed
   * confidence.
   */
  public void identifyRoleByLookup(SearchTerm term, GeoCode geoCode,
                                   ACCountry nearbyCountry) throws IOException {
    QueryIdentifierContext context = new QueryIdentifierContext(geoCode, nearbyCountry);
    // The list holds exactly this country, so the main method's nearby-list containment test
    // passes whenever nearbyCountry is non-null.
    context.setNearbyCountryList(Arrays.asList(nearbyCountry));
    ExtendAdminCandidateGenerator.IdentifyContext queryTaggingContext =
        new ExtendAdminCandidateGenerator.IdentifyContext(context);
    // Setting this flag lets the county, city, locality and neighbourhood body lookups run once a
    // standardizer is found.
    queryTaggingContext.isNormalized = true;
    identifyRoleByLookup(term, null, geoCode, nearbyCountry, queryTaggingContext);
  }

  /**
   * @param term
   *          :
   *          based on different terms, identify the actual role of a term, e.g. city or
   *          locality or state;
   * @param context
   *          :
   *          token around geo-location queries
   * @param geoCode
   *          :
   *          geoCode is biasing location tell us where the end user at or around. If you want
   *          to find the role of a token, you should lookup for every possible region/state.
   * @param nearbyCountryForGeocoding
   *          : country the lookup is restricted to, or null
   * @param quearyIndentifyTaggingContext
   *          : tagging context of the query
   * @throws IOException
   */
  public void identifyRoleByLookup(SearchTerm term, ExtendAdminCandidateGenerator.TermContext context,
                                   GeoCode geoCode,
                                   ACCountry nearbyCountryForGeocoding,
                                   ExtendAdminCandidateGenerator.IdentifyContext quearyIndentifyTaggingContext)
      throws IOException {

    // A docFreq above zero on this reader is the only index evidence any role check uses; the
    // reader is fetched once and reused.
    IndexReader reader = adminSearcher.getIndexReader();

    // When exception tagging claims the term, it keeps whatever that helper set and no lookup
    // runs.
    if (TaggingException.isTaggingByException(term, nearbyCountryForGeocoding, context)) {
      return;
    }
    // Per-country gram ceilings for each role. A term with more grams than the admin ceiling is
    // rejected outright; with an admin ceiling of 4, for example, a five-gram term returns
    // untouched.
    int stateGram = SearchTermRoleIdentifyHelper.getStateMaxGramCount(nearbyCountryForGeocoding);
    int countyGram = SearchTermRoleIdentifyHelper.getCountyMaxGramCount(nearbyCountryForGeocoding);
    int adminGram = SearchTermRoleIdentifyHelper.getAdminMaxGramCount(nearbyCountryForGeocoding);
    if (term.getGram() > adminGram) {
      return;
    }

    // Both stay null unless the nearby country is non-null, is in the context's nearby list and
    // has a region cache. Every body lookup tests std first, so searchedLanguages is only iterated
    // when set.
    Standardizer std = null;
    List<String> searchedLanguages = null;
    if (nearbyCountryForGeocoding != null
          && quearyIndentifyTaggingContext.queryTaggingContext.getNearbyCountries().contains(nearbyCountryForGeocoding)) {
      RegionStdCache regionStdCache = StdCacheManager.getRegionCache(nearbyCountryForGeocoding,
                                            OfficialLanguageHelper.getOfficialLanguage(nearbyCountryForGeocoding));
      // Locale.ENGLISH.toString() is "en", so only a request language exactly equal to "en"
      // switches China to the English cache.
      if (ACCountry.CHINA == nearbyCountryForGeocoding && Locale.ENGLISH.toString().equals(quearyIndentifyTaggingContext.queryTaggingContext.getRequestLanguage()) ) {
        regionStdCache = StdCacheManager.getRegionCache(nearbyCountryForGeocoding, ACLanguage.ENGLISH);
      }
        
      // A missing cache leaves std and searchedLanguages null, which turns off zip-body and
      // admin-body matching.
      if (regionStdCache != null) {
        searchedLanguages = LanguageConfigHelper.getSearchedLanguage(nearbyCountryForGeocoding);
        std = regionStdCache.getStandardizer();
      }
    }

    // handling Zip
    if (AdminConstrain.isRoleSupported(Tag.TagType.POSTALCODE, nearbyCountryForGeocoding)
        && term.getGram() <= 2) {
      // The raw analyzed postal-code term, probed in both the no-country and the country branch.
      // Zip is only tried for terms of at most two grams.
      Term zipTerm = getAdminTerm(AddressSchema.STR_TYPE_POSTALCODE.getField(), term.getTerm());
      if (ZipCodeIdentifier.isValidZip(term, context)) {
        // Without a nearby country, a zip is accepted only through the GB rules in the EU region
        // or through a plain index hit.
        if (nearbyCountryForGeocoding == null) {
          boolean gbZipCountryMatchGeoCode = false;
          // In the EU region, a term that passes the GB pattern check, or whose normalized GB form
          // is in the index, is marked both zip and pattern match.
          if (Region.is(Region.EU)) {
            /**
             * Check gb zip across region
             */
            if (ZipCodeIdentifier.isValidGBZipCodeAcrossRegion(term.getTerm())) {
              gbZipCountryMatchGeoCode = true;
            } else {
              /**
               * Normalize gb zip to check.
               * If docFreq hit in index, will judge as valid zip across region
               */
              String normalizedZip = ZipCodeIdentifier.normalizeGBZipCode(term.getTerm());
              // A null normalized form means the term could not be rewritten as a GB postcode, so
              // no probe runs.
              if (normalizedZip != null && reader.docFreq(getAdminTerm(
                  AddressSchema.STR_TYPE_POSTALCODE.getField(), normalizedZip)) > 0) {
                gbZipCountryMatchGeoCode = true;
              }
            }
            if (gbZipCountryMatchGeoCode) {
              term.setZip(true);
              term.setZipPatternMatch(true);
            }
            // The GB sniffed-country hint, with weight 1.0, is added only when both context layers
            // exist.
            if(gbZipCountryMatchGeoCode && quearyIndentifyTaggingContext != null && quearyIndentifyTaggingContext.queryTaggingContext != null){
              quearyIndentifyTaggingContext.queryTaggingContext.addSniffedACCountries(Arrays.asList(new SniffedCountry(ACCountry.GB, 1.0)));
            }
          }

          // A plain index hit tags zip unless the term is flagged as an invalid GB code. It never
          // sets the pattern flag, so no zip body is derived on this path.
          if (!gbZipCountryMatchGeoCode && reader.docFreq(zipTerm) > 0) {
            if (!ZipCodeIdentifier.isInValidGBZipCodeAcrossRegion(term.getTerm())) /*
                                                   * Terms that are invalid GB zip codes
                                                   * are not tagged as zip.
                                                   */ {
              term.setZip(true);
            }
          }
        }
        // With a nearby country, the length check gates everything: an index hit gives zip, a
        // pattern match gives zip plus the pattern flag, and only pattern matches go on to body
        // normalization.
        if (nearbyCountryForGeocoding != null) {
          if (ZipCodeIdentifier.isZipCodeLengthValid(term.getTerm(), nearbyCountryForGeocoding)) {
            if (reader.docFreq(zipTerm) > 0) {
              term.setZip(true);
            }

            if (ZipCodeIdentifier.isZipCode(term.getTerm(), nearbyCountryForGeocoding)) {
              term.setZip(true);
              term.setZipPatternMatch(true);
            }

            if (term.isZipPatternMatch()) {
              // Zip-body work needs the standardizer, so it never runs for countries without a
              // region cache.
              if (std != null) {
                PostalCode standardPostCode = std.standardizePostalCode(term.getTerm());
                if (standardPostCode != null && StringUtils.isNotBlank(standardPostCode.getBody())) {
                  // Normalized forms are tried before the standardizer body. If the normalizer
                  // returns [A, B], only B is probed and, on a hit, recorded as the zip body.
                  List<String> normalizedPostCodeStrList =
                      PostalcodeNormalizer.getListOfNormalizedPostalCodes(nearbyCountryForGeocoding,
                          term.getTerm());
                  if (CollectionUtils.isNotEmpty(normalizedPostCodeStrList)) {
                    // take the last normalized form
                    String normalizedPostCodeStr =
                        normalizedPostCodeStrList.get(normalizedPostCodeStrList.size() - 1);
                    Term normalizedPostCodeTerm = getAdminTerm(
                        AddressSchema.STR_TYPE_POSTALCODE.getField(), normalizedPostCodeStr);
                    if (reader.docFreq(normalizedPostCodeTerm) > 0) {
                      term.setZipBody(normalizedPostCodeStr);
                    }
                  }
                  // Runs only when the normalized form found nothing, so a normalized-form hit
                  // takes precedence over the standardizer body.
                  if (StringUtils.isEmpty(term.getZipBody())) {
                    Term postCodeTerm = getAdminTerm(
                        AddressSchema.STR_TYPE_POSTALCODE.getField(), standardPostCode.getBody());
                    if (reader.docFreq(postCodeTerm) > 0) {
                      term.setZipBody(standardPostCode.getBody());
                    }
                  }
                } else {
                  // When the standardizer gives no body, rewritten forms are stored without any
                  // index check.
                  List<String> rewritedZip =
                      ZipCodeIdentifier.getRewritedZipTerm(term.getTerm(), nearbyCountryForGeocoding);
                  term.setRewrittedZip(rewritedZip);
                }
              }
            }
          }
        }

        // A zip-tagged term gets no other role. A valid-looking zip that tagged nothing falls
        // through to the admin checks.
        if (term.isZip()) {
          return;
        }
      }
    }

    // pure number
    if (StringUtils.isNumeric(term.getTerm())) {
      // Numeric strings that did not become zips get no role. Commons-lang isNumeric is also true
      // for an empty string, so an empty term stops here too.
      return;
    }

    // unknown term
    if (context != null && context.tokens != null && SearchTermRoleIdentifyHelper
        .unknownSearchTermRecognized(nearbyCountryForGeocoding, term, context, quearyIndentifyTaggingContext)) {
      // Needs a term context with tokens; an unknown term is flagged and every admin role is
      // skipped.
      term.setUnknown(true);
      return;
    }

    // State is tried three ways, each only if the one before failed: the exact indexed state name,
    // rich alternative names that differ from the term, and state alias containers.
    if (AdminConstrain.isRoleSupported(Tag.TagType.STATE, nearbyCountryForGeocoding)
        && term.getGram() <= stateGram && !TaggingException.isInValidState(term.getTerm())) {
      Term stateTerm =
          getAdminTerm(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), term.getTerm());
      if (reader.docFreq(stateTerm) > 0) {
        term.setState(true);
      }
      else {
        RichStateNameUtil richUtil = RichStateNameUtil.getInstance();
        List<String> alternativeStates = richUtil.getQueryNames(term.getTerm());

        // All alternatives are stored as normalized states, including any that equal the term
        // itself.
        if (hasAlternativeStateName(alternativeStates, term.getTerm())) {
          term.setState(true);
          for (String s : alternativeStates) {
            term.addNormalizedState(s);
          }
        } else {
          List<StateRootAliasContainer> stateContainers =
              StateKnowledgeRepositoryFactory.getStateKnowledgeRepository()
                  .getStateAliasContainer(term.getTerm());
          if (CollectionUtils.isNotEmpty(stateContainers)) {
            term.setState(true);
            for (StateRootAliasContainer container : stateContainers) {
              // state may has alias or state rich name. we consider the root name as normalizaiton
              term.addNormalizedState(container.getRootName());
            }
          }
        }
      }
    }


    if (AdminConstrain.isRoleSupported(Tag.TagType.COUNTY, nearbyCountryForGeocoding)
        && term.getGram() <= countyGram) {
      // The exact county probe runs even for street-type terms; only the body probe below excludes
      // them.
      if (reader.docFreq(
          getAdminTerm(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), term.getTerm())) > 0) {
        term.setCounty(true);
      }
      if (std != null && quearyIndentifyTaggingContext.isNormalized) {
        Admin admin = std.standardizeAdmin(term.getTerm());
        Map<String,String> countyBodyByLangs = new HashMap<>();
        if (admin != null && StringUtils.isNotBlank(admin.getBody())) {
          
          // Each searched language probes its own language-suffixed county body field, and the
          // languages are recorded independently.
          for (String lang : searchedLanguages) {
            String body = admin.getBody();
            
            // minBodyEnglishSize: 3, otherwise too many city tag
            int minBodyEnglishSize = 3;
            if ((nearbyCountryForGeocoding == ACCountry.CHINA || nearbyCountryForGeocoding == ACCountry.TAIWAN)
                  && Locale.CHINESE.getLanguage().equalsIgnoreCase(quearyIndentifyTaggingContext.queryTaggingContext.getRequestLanguage())) {
              minBodyEnglishSize = 1;
            } else if (nearbyCountryForGeocoding == ACCountry.SOUTH_KOREA
                  && Locale.KOREA.getLanguage().equalsIgnoreCase(quearyIndentifyTaggingContext.queryTaggingContext.getRequestLanguage())
                  ) {
              minBodyEnglishSize = 1;
            }
            if (body.length() <= minBodyEnglishSize) { // too short, ignore the exact match check
              continue;
            }
            
            // The plain body is probed unless a direction exists. Then the direction-bearing form
            // replaces both the probe and the recorded body, with a fallback to the plain body
            // when that form is empty.
            Term countyBodyTerm = getAdminTerm(
                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY.getField(), lang),
                admin.getBody());
            if (StringUtils.isNotBlank(admin.getDirection())) { // use body with direction
              body = KnowledgeHelper.getBodyWithDirection(admin);
              if (StringUtils.isNotEmpty(body)) {
                countyBodyTerm = getAdminTerm(
                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY.getField(), lang),
                    body);
              } else {
                body = admin.getBody();
              }
            }
            
            // City suffixes are not looked up as admin body unless enabled in KnowledgeConfig.
            if (CityIdentifier.isCitySuffix(nearbyCountryForGeocoding, term.getTerm()) 
                && !KnowledgeConfig.enableAdminSuffixBodyRoleIdentify()) {
              term.setCounty(false);
              continue;
            }
            
            
            // Street-type terms never gain county through a body match.
            if (!StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())
                && reader.docFreq(countyBodyTerm) > 0) {
              term.setCounty(true);
              countyBodyByLangs.put(lang,body);
            }
          }
        }
        // The map is stored whenever the body lookup ran, even when empty, and replaces what the
        // term held before.
        if(countyBodyByLangs != null) {
          term.setCountyBodyByLangs(countyBodyByLangs);
        }
      }
    }

    // TODO more fine-grain checks on city/locality: such as direction level, street type level, etc.
    if (StreetTypeIdentifier.isDirection(nearbyCountryForGeocoding, term.getTerm())) {
      // A direction word gets no city, locality, neighbourhood or country role, though state or
      // county set above are kept.
      return;
    }

    if (CollisionIdentifer.isStreetTypeCollisonWithAdmin(nearbyCountryForGeocoding,
        term.getTerm())) {
      // when token list can only has one tokenwe regard the token as city, like Via, Way,
      if (!(context != null && context.tokens != null && context.tokens.size() == 1
              || TaggingContextualHelper.isSniffedAdminCandidateConfident(quearyIndentifyTaggingContext, nearbyCountryForGeocoding))) {
        return;
      }
    } else {
      if (StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())) {
        // A plain street type stops here unless it also parses as a country name, so a country
        // name that doubles as a street type still reaches the country check.
        if (KnowledgeUtil.getInstance().parseACCountry(term.getTerm()) == null) {
          return;
        }
      }
    }

    if (AdminConstrain.isRoleSupported(Tag.TagType.CITY, nearbyCountryForGeocoding)) {
      // City follows the county pattern: an exact probe, then per-language body probes when the
      // standardizer is on.
      if (reader.docFreq(
          getAdminTerm(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), term.getTerm())) > 0) {
        term.setCity(true);
      }
      if (std != null && quearyIndentifyTaggingContext.isNormalized) {
        Admin admin = std.standardizeAdmin(term.getTerm());
        Map<String,String> cityBodyByLangs = new HashMap<>();
        if (admin != null && StringUtils.isNotBlank(admin.getBody())) {
          for (String lang : searchedLanguages) {
            String body = admin.getBody();
            
            // minBodyEnglishSize: 3, otherwise too many city tag
            int minBodyEnglishSize = 3;
            // Unlike county, only China or Taiwan with "zh" lower the threshold to 1; South Korea
            // keeps 3.
            if ((nearbyCountryForGeocoding == ACCountry.CHINA|| nearbyCountryForGeocoding == ACCountry.TAIWAN) &&
                  Locale.CHINESE.getLanguage().equalsIgnoreCase(quearyIndentifyTaggingContext.queryTaggingContext.getRequestLanguage())
                  ) {
              minBodyEnglishSize = 1;
            }
            if (body.length() <= minBodyEnglishSize) { // too short, ignore the exact match check
              continue;
            }
            
            Term cityBodyTerm = getAdminTerm(
                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), lang),
                admin.getBody());
            if (StringUtils.isNotBlank(admin.getDirection())) { // use body with direction
              body = KnowledgeHelper.getBodyWithDirection(admin);
              if (StringUtils.isNotEmpty(body)) {
                cityBodyTerm = getAdminTerm(
                    AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), lang),
                    body);
              } else {
                body = admin.getBody();
              }
            } else {
              // When there is no direction and the term contains "centro" in any case, a non-empty
              // prefix-and-suffix form of the body replaces the probe.
              if (StringUtils.containsIgnoreCase(term.getTerm(), "centro")) {
                body = KnowledgeHelper.getBodyWithPrefixAndSuffix(admin);
                if (StringUtils.isNotEmpty(body)) {
                  cityBodyTerm = getAdminTerm(
                      AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), lang),
                      body);
                }
              }
            }
            
            // City suffixes are not looked up as admin body unless enabled in KnowledgeConfig.
            if (CityIdentifier.isCitySuffix(nearbyCountryForGeocoding, term.getTerm()) 
                && !KnowledgeConfig.enableAdminSuffixBodyRoleIdentify()) { 
              // As with county, a city suffix clears city for every language once one passes the
              // length test, so an exact hit is also undone.
              term.setCity(false);
              continue;
            }
            
            
            if (!StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())
                && reader.docFreq(cityBodyTerm) > 0) {
              term.setCity(true);
              cityBodyByLangs.put(lang,body);
            }
          }
        }
        if(cityBodyByLangs != null) {
          term.setCityBodyByLangs(cityBodyByLangs);
        }
      }
      
      // Without a nearby country, blacklisted names are not tagged as city.
      if (nearbyCountryForGeocoding == null 
            && farawayCityNameBlackSet.contains(term.getTerm())) {
        term.setCity(false);
      }
    }

    if (AdminConstrain.isRoleSupported(Tag.TagType.LOCALITY, nearbyCountryForGeocoding)) {
      Term localityTerm =
          getAdminTerm(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), term.getTerm());
      // Locality, unlike city, excludes street-type terms from the exact probe as well.
      if (!StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())
          && reader.docFreq(localityTerm) > 0) {
        term.setLocality(true);
      }
      if (std != null && quearyIndentifyTaggingContext.isNormalized) {
        Admin admin = std.standardizeAdmin(term.getTerm());
        Map<String,String> localityBodyByLangs = new HashMap<>();
        if (admin != null && StringUtils.isNotBlank(admin.getBody())) {
          for (String lang : searchedLanguages) {
            String body = admin.getBody();
            
            // The body check for a language is skipped unless the index metadata reports omitted
            // norms for that region, program, quarter and language. With no metadata service,
            // every language is checked.
            IndexMetaInfoService indexMetaInfoService = ServiceFactory.getIndexMetaInfoService();
            // Only locality bodies configured with omitted norms are checked.
            if (indexMetaInfoService != null && !KnowledgeConfigHelper
                .isLocalityBodyOmitNorms(indexMetaInfoService.getRegion().name(),
                    indexMetaInfoService.getProgram(), indexMetaInfoService.getQuarter(), lang)) {
              continue;
            }
            
            // minBodyEnglishSize: 3, otherwise too many city tag
            int minBodyEnglishSize = 3;
            if ((nearbyCountryForGeocoding == ACCountry.CHINA || nearbyCountryForGeocoding == ACCountry.TAIWAN)  
                  && Locale.CHINESE.getLanguage().equalsIgnoreCase(quearyIndentifyTaggingContext.queryTaggingContext.getRequestLanguage())
                  ) {
              // Same threshold rule as city: 1 only for China or Taiwan with "zh", otherwise 3.
              minBodyEnglishSize = 1;
            }
            if (body.length() <= minBodyEnglishSize) { // too short, ignore the exact match check
              continue;
            }
            
            Term localityBodyTerm = getAdminTerm(
                AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), lang),
                admin.getBody());
            if (StringUtils.isNotBlank(admin.getDirection())) { // use body with direction
              body = KnowledgeHelper.getBodyWithDirection(admin);
              if (StringUtils.isNotEmpty(body)) {
                localityBodyTerm = getAdminTerm(AddressSchema.getFieldName(
                    AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), lang), body);
              } else {
                body = admin.getBody();
              }
            } else {
              // The same "centro" prefix-and-suffix variant as for city applies to locality
              // bodies.
              if (StringUtils.containsIgnoreCase(term.getTerm(), "centro")) {
                body = KnowledgeHelper.getBodyWithPrefixAndSuffix(admin);
                if (StringUtils.isNotEmpty(body)) {
                  localityBodyTerm = getAdminTerm(AddressSchema.getFieldName(
                      AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), lang), body);
                }
              }
            }
            
            // City suffixes are not looked up as admin body unless enabled in KnowledgeConfig.
            if (CityIdentifier.isCitySuffix(nearbyCountryForGeocoding, term.getTerm()) 
                && !KnowledgeConfig.enableAdminSuffixBodyRoleIdentify()) { 
              // A city suffix clears locality for every language that passes the earlier filters,
              // exact hit included.
              term.setLocality(false);
              continue;
            }
            
            if (!StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())
                && reader.docFreq(localityBodyTerm) > 0) {
              term.setLocality(true);
              localityBodyByLangs.put(lang,body);
            }
          }
        }
        if(localityBodyByLangs != null) {
          term.setLocalityBodyByLangs(localityBodyByLangs);
        }
      }
    }
    if (AdminConstrain.isRoleSupported(Tag.TagType.NEIGHBOURHOOD, nearbyCountryForGeocoding)) {
      // Neighbourhood excludes street types from both probes and has no suffix or "centro"
      // handling.
      Term localityTerm = getAdminTerm(
          AddressSchema.STR_INDEXED_NEIGHBOURHOOD_EXACT.getField(),
          term.getTerm());
      if (!StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())
          && reader.docFreq(localityTerm) > 0) {
        term.setNeighbourhood(true);
      }
      if (std != null && quearyIndentifyTaggingContext.isNormalized) {
        Admin admin = std.standardizeAdmin(term.getTerm());
        Map<String,String> neighbourhoodBodyByLangs = new HashMap<>();
        if (admin != null && StringUtils.isNotBlank(admin.getBody())) {
          for (String lang : searchedLanguages) {
            String body = admin.getBody();
            // A fixed threshold of 3 with no language exceptions: bodies of three characters or
            // fewer are never probed.
            if (body.length() <= 3) { // too short, ignore the exact match check
              continue;
            }
            Term localityBodyTerm = getAdminTerm(AddressSchema.getFieldName(
                AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(), lang),
                admin.getBody());
            if (StringUtils.isNotBlank(admin.getDirection())) { // use body with direction
              body = KnowledgeHelper.getBodyWithDirection(admin);
              if (StringUtils.isNotEmpty(body)) {
                localityBodyTerm = getAdminTerm(AddressSchema.getFieldName(
                    AddressSchema.STR_INDEXED_NEIGHBOURHOOD_BODY.getField(), lang), body);
              } else {
                body = admin.getBody();
              }
            }
            if (!StreetTypeIdentifier.isStreetType(nearbyCountryForGeocoding, term.getTerm())
                && reader.docFreq(localityBodyTerm) > 0) {
              term.setNeighbourhood(true);
              neighbourhoodBodyByLangs.put(lang,body);
            }
          }
        }
        if(neighbourhoodBodyByLangs != null) {
          term.setNeibourhoodBodyByLangs(neighbourhoodBodyByLangs);
        }
      }
    }
    if (AdminConstrain.isRoleSupported(Tag.TagType.COUNTRY, nearbyCountryForGeocoding)) {
      // Blacklisted names end the lookup before any country flag is set.
      if(countryNameBlackSet.contains(term.getTerm())){
        return;
      }
      
      // "de" is only considered as country at the start or end of the query
      if(context!=null && term.getTerm().equalsIgnoreCase("de")) {
        if(term.getPosition() !=0 && term.getPosition() !=context.tokens.size()-1) {
          return;
        }
      }
      
      // With a nearby country, a term becomes a country only if it names that same country,
      // through the general parser or the alias map. No normalized country is stored on this path.
      if (nearbyCountryForGeocoding != null) {
        // term has same country with nearby country
        if (nearbyCountryForGeocoding
            .equals(KnowledgeUtil.getInstance().parseACCountry(term.getTerm()))) {
          term.setCountry(true);
        } else {
          // term's country is different from nearby country
          // for example 'london' is city in oman (nearby country)
          // but considered to be country name for query 'london uk'
          ACCountry defaultCountryName = parseCountry(term);
          if (defaultCountryName != null && nearbyCountryForGeocoding.equals(defaultCountryName)) {
            term.setCountry(true);
          }
        }

      } else { // there is no geo location
        // With no nearby country, any name that parseCountry resolves is tagged and its country
        // stored as the normalized country.
        ACCountry defaultCountryName = parseCountry(term);
        if (defaultCountryName != null) {
          term.setCountry(true);
          term.setNormalizedCountry(defaultCountryName);
        }
      }
      
      // The position check can undo a country tag set just above.
      if(isCountryPositionInvalid(term,quearyIndentifyTaggingContext)) {
        term.setCountry(false);
        return;
      }
    }

  }

  /**
   * True when at least one alternative differs from the term ignoring case. For "texas", ["Texas"]
   * gives false, while ["TX", "Texas"] gives true. A null or empty collection gives false.
   */
  private boolean hasAlternativeStateName(Collection<String> alternativeStates, String termStr) {
    if (CollectionUtils.isNotEmpty(alternativeStates)) {
      for (String s : alternativeStates) {
        if (!s.equalsIgnoreCase(termStr)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only for a country-tagged term past position 0 when the region follows Chinese habits and
   * the request language is exactly "zh", ignoring case; "zh-CN" does not match.
   */
  private boolean isCountryPositionInvalid(SearchTerm term,
                                           ExtendAdminCandidateGenerator.IdentifyContext queryTaggingContext) {
    if(term.getPosition() >0 && term.isCountry && KnowledgeHelper.isChineseHabitRegion()
          &&"zh".equalsIgnoreCase(queryTaggingContext.queryTaggingContext.getRequestLanguage())) {
      return true;
    }
    return false;
  }
  
  /**
   * Uses the raw term text, so it shares the same alias map and repository fallback as the string
   * version.
   */
  public static ACCountry parseCountry(SearchTerm term) {
    return parseCountry(term.getTerm());
  }

  /**
   * The lowercased alias map is tried first, then the country repository by the unchanged name,
   * whose ISO3 code is parsed back to a country. It returns null when neither resolves. The name
   * must be non-null, because it is lowercased before any lookup.
   */
  public static ACCountry parseCountry(String countryName) {
    ACCountry acCountry = countryNameMap.get(normalizeCountryKey(countryName));
    if (acCountry == null) {
      CountryKnowledgeType knowledgeCountry = countryRepo.getCountry(countryName);
      if (knowledgeCountry != null) {
        acCountry = KnowledgeUtil.getInstance().parseACCountry(knowledgeCountry.getIso3_code());
      }
    }

    return acCountry;
  }

  /**
   * Analyzed tokens are joined by single spaces, so if the analyzer yields tokens a and b, the
   * probed text is "a b". A null or empty token list falls back to the raw string, unanalyzed.
   */
  public static Term getAdminTerm(String fieldName, String termString) throws IOException {
    List<String> tokenList = TokenUtility.getTokens(fieldName, termString, adminAnalyzer);
    if(tokenList!=null && !tokenList.isEmpty()) {
      StringBuffer sb = new StringBuffer();
      for (String token : tokenList) {
        sb.append(token).append(" ");
      }
      return new Term(fieldName, sb.toString().trim());
    }
    return new Term(fieldName, termString);
  }

  /**
   * Only the first analyzed token is used; the loop returns on its first pass, so a multi-token
   * string is probed by its leading token alone.
   */
  public static Term getPlaceTerm(String fieldName, String termString) throws IOException {
    List<String> tokenList = TokenUtility.getTokens(fieldName, termString, poiAnalyzer);
    if(tokenList!=null && !tokenList.isEmpty()) {
      for (String token : tokenList) {
        return new Term(fieldName, token);
      }
    }
    return new Term(fieldName, termString);
  }

  /**
   * Unparseable names are skipped. Each alias is stored under its lowercased key, and when two
   * countries share an alias, the one processed later wins.
   */
  private static void initializeCountryNameMapper(Collection<String> acCountryNames) {
    countryNameMap = new HashMap<>();
    for (String acCountryName : acCountryNames) {
      ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(acCountryName);
      if (acCountry == null) {
        continue;
      }
      for (String a : ACCountry.getAlias(acCountry)) {
        countryNameMap.put(normalizeCountryKey(a), acCountry);
      }
    }
  }

  /**
   * Locale.ROOT keeps the lowercasing independent of the default locale, so Turkish dotless-i
   * rules cannot change the keys.
   */
  private static String normalizeCountryKey(String key) {
    return key.toLowerCase(Locale.ROOT);
  }

}
