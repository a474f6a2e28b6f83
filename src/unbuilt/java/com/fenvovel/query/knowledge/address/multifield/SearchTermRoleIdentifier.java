/*
 * Tags one query n-gram with address roles (postal code, state, county, city, locality, country)
 * by checking whether its analyzed form exists as a term in the admin index, plus pattern,
 * abbreviation and standardizer checks. The static block sets up the analyzers and a lowercase
 * alias-to-country map before any instance exists, and each instance keeps the admin and place
 * searchers. identifyRoleByLookup runs its checks in a fixed order. First come exception and
 * gram-length guards, then the postal code, which ends the method if it matches, then numeric and
 * street-context guards. State and county follow, then the direction and street-type guards, then
 * city, locality and country. Results are written as flags and normalized values onto the
 * SearchTerm itself, and per-country gram limits come from SearchTermRoleIdentifyHelper.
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
import com.fenvovel.address.common.standardization.RegionStandardizer;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.exception.StreetAdminTaggingException;
import com.fenvovel.query.knowledge.address.exception.TaggingException;
import com.fenvovel.query.knowledge.address.state.StateAbbreviation;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationEntity;
import com.fenvovel.query.knowledge.address.street.CollisionIdentifer;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepository;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

public class SearchTermRoleIdentifier
{
   static Analyzer adminAnalyzer;
   static Analyzer poiAnalyzer;
   static CountryKnowledgeRepository countryRepo = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository();
   /**
    * Terms in this set are never tagged as a country; the check compares the raw term text, so the
    * match is case-sensitive.
    */
   private static Set<String>         countryNameBlackSet     = new HashSet<>(Arrays.asList(new String[] { "england" }));
   /**
    * Used only when the country is unknown, to clear a city flag after the city lookups have
    * already run.
    */
   private static Set<String>         farawayCityNameBlackSet = new HashSet<>(Arrays.asList(new String[] { "via" }));
   /**
    * Static fields initialize in source order, so countryRepo and both sets exist before this
    * block runs. countryNameMap is declared below without an initializer, which is why the map
    * built here survives; giving that declaration an initializer would replace the map after this
    * block has filled it.
    */
   static
   {
      adminAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(AddressSchema.getAdminSchemaName());
      poiAnalyzer = UnifiedAnalyzerHelper.getQueryAnalyzer(SchemaPlaceQueryBuilder.getInstance().getPoiSchema());
      initializeCountryNameMapper(AddressSearcherFactory.getSupportedCountrySet());
   }

   /**
    * Keys are lowercased country aliases from normalizeCountryKey, filled once at class load and
    * then only read by parseCountry.
    */
   private static Map<String, ACCountry> countryNameMap;

   IndexSearcher                         placeSearcher;
   IndexSearcher                         adminSearcher;

   public SearchTermRoleIdentifier(IndexSearcher adminSearcher, IndexSearcher placeSearcher)
   {
      this.placeSearcher = placeSearcher;
      this.adminSearcher = adminSearcher;
   }

   /**
    * Builds a context whose nearby-country list holds only countryByISP, so the standardizer block
    * below runs whenever that country is non-null. It sets isNormalized so the city and locality
    * body lookups run. It passes a null termContext, so the street-context checks and the "de"
    * position check are skipped.
    */
   public void identifyRoleByLookup(SearchTerm term, GeoCode geo, ACCountry countryByISP) throws IOException
   {
      QueryIdentifierContext queryContext = new QueryIdentifierContext(geo, countryByISP);
      queryContext.setNearbyCountryList(Arrays.asList(countryByISP));
      ExtendAdminCandidateGenerator.IdentifyContext identifyContext = new ExtendAdminCandidateGenerator.IdentifyContext(queryContext);
      identifyContext.isNormalized = true;
      identifyRoleByLookup(term, null, geo, countryByISP, identifyContext);
   }

   /**
    * Sets role flags on term and may return early at many points, so a flag set before a return
    * stays set while later roles are never tried. The caller reads the outcome from term.
    */
   public void identifyRoleByLookup(SearchTerm term, ExtendAdminCandidateGenerator.TermContext termContext, GeoCode geo, ACCountry countryByISP, ExtendAdminCandidateGenerator.IdentifyContext identifyContext) throws IOException
   {
      IndexReader adminReader = adminSearcher.getIndexReader();

      // An exception match leaves the term with no role at all.
      if (TaggingException.isTaggingByException(term, countryByISP, termContext))
      {
         return;
      }

      // Limits come from SearchTermRoleIdentifyHelper. For example, Mexico gets an admin limit of
      // 9+2=11 and a state limit of 5+2=7, while an unlisted or null country gets 8, 6 and 5.
      int maxGramOfState = SearchTermRoleIdentifyHelper.getStateMaxGramCount(countryByISP);
      int maxGramOfCounty = SearchTermRoleIdentifyHelper.getCountyMaxGramCount(countryByISP);
      int maxGramOfAdmin = SearchTermRoleIdentifyHelper.getAdminMaxGramCount(countryByISP);

      // The admin limit caps every role, so a longer gram is not even tried as a postal code or
      // country.
      if (term.getGram() > maxGramOfAdmin)
      {
         return;
      }

      List<String> languages = null;
      RegionStandardizer adminStd = null;

      // languages and adminStd stay null unless the country is in the nearby list and a region
      // cache exists, which switches off the standardized body lookups further down. Both are
      // assigned together, so wherever adminStd is non-null, languages is set too.
      if (countryByISP != null && identifyContext.queryTaggingContext.getNearbyCountries().contains(countryByISP))
      {
         ACLanguage ol = OfficialLanguageHelper.getOfficialLanguage(countryByISP);
         RegionStdCache regionStdCache = StdCacheManager.getRegionCache(countryByISP, ol);
         // For China with an English request language, the English cache replaces the
         // official-language one.
         if (ACCountry.CHINA == countryByISP && Locale.ENGLISH.toString().equals(identifyContext.queryTaggingContext.getRequestLanguage()))
         {
            regionStdCache = StdCacheManager.getRegionCache(countryByISP, ACLanguage.ENGLISH);
         }
         if (regionStdCache != null)
         {
            languages = LanguageConfigHelper.getSearchedLanguage(countryByISP);
            adminStd = regionStdCache.getStandardizer();
         }
      }

      // Postal codes are only tried for terms of one or two grams.
      if (AdminConstrain.isRoleSupported(Tag.TagType.POSTALCODE, countryByISP) && term.getGram() <= 2)
      {
         Term zipTerm = getAdminTerm(AddressSchema.STR_TYPE_POSTALCODE.getField(), term.getTerm());

         // With no country, the EU region first tries GB patterns. A valid pattern, or a
         // GB-normalized form present in the index, marks the term as a pattern-matched zip and
         // sniffs GB with confidence 1.0. Outside that path, a plain index hit counts only if the
         // term is not an invalid GB pattern.
         if (countryByISP == null)
         {
            boolean isZip = false;
            if (Region.is(Region.EU))
            {
               if (ZipCodeIdentifier.isValidGBZipCodeAcrossRegion(term.getTerm()))
               {
                  isZip = true;
               }
               else
               {
                  String norZip = ZipCodeIdentifier.normalizeGBZipCode(term.getTerm());
                  if (norZip != null && adminReader.docFreq(getAdminTerm(AddressSchema.STR_TYPE_POSTALCODE.getField(), norZip)) > 0)
                  {
                     isZip = true;
                  }
               }
               if (isZip)
               {
                  term.setZip(true);
                  term.setZipPatternMatch(true);
               }
               if (isZip && identifyContext != null && identifyContext.queryTaggingContext != null)
               {
                  identifyContext.queryTaggingContext.addSniffedACCountries(Arrays.asList(new SniffedCountry(ACCountry.GB, 1.0)));
               }
            }
            if (!isZip && adminReader.docFreq(zipTerm) > 0 && !ZipCodeIdentifier.isInValidGBZipCodeAcrossRegion(term.getTerm()))
            {
               term.setZip(true);
            }
         }
         // With a known country, the length check gates everything. An index hit alone sets zip,
         // while a pattern match sets both zip and the pattern flag.
         if (countryByISP != null && ZipCodeIdentifier.isZipCodeLengthValid(term.getTerm(), countryByISP))
         {
            if (adminReader.docFreq(zipTerm) > 0)
            {
               term.setZip(true);
            }

            if (ZipCodeIdentifier.isZipCode(term.getTerm(), countryByISP))
            {
               term.setZip(true);
               term.setZipPatternMatch(true);
            }
            // After a pattern match, the standardized body is stored only if that body is itself
            // indexed. If the standardizer gives no body, a rewritten zip is stored instead.
            if (term.isZipPatternMatch() && adminStd != null)
            {
               PostalCode postalCode = adminStd.standardizePostalCode(term.getTerm());
               if (postalCode != null && StringUtils.isNotBlank(postalCode.getBody()))
               {
                  String norZip = postalCode.getBody();
                  if (adminReader.docFreq(getAdminTerm(AddressSchema.STR_TYPE_POSTALCODE.getField(), norZip)) > 0)
                  {
                     term.setZipBody(postalCode.getBody());
                  }
               }
               else
               {
                  term.setRewrittedZip(ZipCodeIdentifier.getRewritedZipTerm(term.getTerm(), countryByISP));
               }
            }
         }
         // A term recognized as a zip gets no other role.
         if (term.isZip())
         {
            return;
         }
      }

      if (StringUtils.isNumeric(term.getTerm()))
      {
         return;
      }

      // position + gram is the index of the token that follows the term, and +1 and +2 look one
      // and two tokens further on.
      if (termContext != null && termContext.tokens != null)
      {
         // Check streetType in Begin of streetName
         if (termContext.fromEnd && StreetTypeIdentifier.isPrefixStreetTypeContext(countryByISP, term.getPosition() + term.getGram(), termContext, identifyContext))
         {
            // The following token starts the query
            if (termContext.tokens.get(term.getPosition() + term.getGram()).start == 0)
            {
               // Marking the term unknown and returning stops every later role check for it.
               term.setUnknown(true);
               return;
            }
            // Ambiguous between street and admin names: keep as streetName content, but not as any place type.
            if (StreetAdminTaggingException.isStreetAdminAmbiguous(countryByISP, term.getTerm()))
            {
               term.setUnknown(true);
               return;
            }
         }
         // Check street type in context
         if (termContext.fromEnd && StreetTypeIdentifier.isXStreet(countryByISP, term.getPosition() + term.getGram(), termContext))
         {
            // A term followed by a cross-street pattern is treated as part of a street, not an
            // admin.
            term.setUnknown(true);
            return;
         }
         // China / Taiwan with Chinese request language: a term followed by street type context is not an admin.
         if ((countryByISP == ACCountry.CHINA || countryByISP == ACCountry.TAIWAN) && Locale.CHINESE.getLanguage().equalsIgnoreCase(identifyContext.queryTaggingContext.getRequestLanguage()))
         {
            // The three checks below look at the tokens after the term for a street type, an
            // ordinal then a street type, or a direction, ordinal and street type.
            if (StreetTypeIdentifier.isStreetType(countryByISP, term.getPosition() + term.getGram(), termContext))
            {
               term.setUnknown(true);
               return;
            }
            if (StreetTypeIdentifier.isOrdinal(countryByISP, term.getPosition() + term.getGram(), termContext) && StreetTypeIdentifier.isStreetType(countryByISP, term.getPosition() + term.getGram() + 1, termContext))
            {
               // example: 1ST BLOCK ave
               term.setUnknown(true);
               return;
            }
            if (StreetTypeIdentifier.isDirection(countryByISP, term.getPosition() + term.getGram(), termContext) && StreetTypeIdentifier.isStreetType(countryByISP, term.getPosition() + term.getGram() + 1, termContext))
            {
               // example: E ave
               term.setUnknown(true);
               return;
            }
            if (StreetTypeIdentifier.isDirection(countryByISP, term.getPosition() + term.getGram(), termContext) && StreetTypeIdentifier.isOrdinal(countryByISP, term.getPosition() + term.getGram() + 1, termContext)
                  && StreetTypeIdentifier.isStreetType(countryByISP, term.getPosition() + term.getGram() + 2, termContext))
            {
               // example: East 70th St
               term.setUnknown(true);
               return;
            }
         }
      }

      // The exact state field is tried first. If it misses, the abbreviation table is tried, and a
      // hit there also adds every matching entity's full state name as a normalized state. The
      // gram limit is 10 for China and 6 by default.
      if (AdminConstrain.isRoleSupported(Tag.TagType.STATE, countryByISP) && term.getGram() <= maxGramOfState && !TaggingException.isInValidState(term.getTerm()))
      {
         Term stateTerm = getAdminTerm(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), term.getTerm());
         if (adminReader.docFreq(stateTerm) > 0)
         {
            term.setState(true);
         }
         else
         {
            String stateKey = StateAbbreviation.getStateUniqueKey(term.getTerm());
            if (StateAbbreviation.getInstance().getStateAbbreviationEntityByState().containsKey(stateKey))
            {
               term.setState(true);
               List<StateAbbreviationEntity> stateAbbreviationEntities = StateAbbreviation.getInstance().getStateAbbreviationEntityByState().get(stateKey);
               if (CollectionUtils.isNotEmpty(stateAbbreviationEntities))
               {
                  for (StateAbbreviationEntity stateAbbreviationEntity : stateAbbreviationEntities)
                  {
                     term.addNormalizedState(stateAbbreviationEntity.getStateName());
                  }
               }
            }
         }
      }
      // County uses only the exact field, limited to 7 grams for the Netherlands, 6 for Portugal
      // and 5 by default.
      if (AdminConstrain.isRoleSupported(Tag.TagType.COUNTY, countryByISP) && term.getGram() <= maxGramOfCounty)
      {
         Term countyTerm = getAdminTerm(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), term.getTerm());
         if (adminReader.docFreq(countyTerm) > 0)
         {
            term.setCounty(true);
         }
      }
      // Direction words keep any state or county flags already set but never become a city,
      // locality or country.
      if (StreetTypeIdentifier.isDirection(countryByISP, term.getTerm()))
      {
         return;
      }
      // A street type that collides with an admin name goes on only when the query has exactly one
      // token or the sniffed admin candidate is confident. A plain street type stops here.
      if (CollisionIdentifer.isStreetTypeCollisonWithAdmin(countryByISP, term.getTerm()))
      {
         boolean isOnlyOneAdmin = (termContext != null && termContext.tokens != null && termContext.tokens.size() == 1);
         if (!isOnlyOneAdmin && !TaggingContextualHelper.isSniffedAdminCandidateConfident(identifyContext))
         {
            return;
         }
      }
      else if (StreetTypeIdentifier.isStreetType(countryByISP, term.getTerm()))
      {
         return;
      }

      // City is set by the exact field, and then may also be set by the standardized body in each
      // searched language.
      if (AdminConstrain.isRoleSupported(Tag.TagType.CITY, countryByISP))
      {
         Term cityTerm = getAdminTerm(AddressSchema.STR_INDEXED_CITY_EXACT.getField(), term.getTerm());
         if (adminReader.docFreq(cityTerm) > 0)
         {
            term.setCity(true);
         }
         // isNormalized comes from the context; the three-argument overload always sets it to
         // true.
         if (adminStd != null && identifyContext.isNormalized)
         {
            Admin admin = adminStd.standardizeAdmin(term.getTerm());
            Map<String, String> cityBodyByLangs = new HashMap<String, String>();
            if (admin != null && StringUtils.isNotBlank(admin.getBody()))
            {
               for (String lang : languages)
               {
                  String body = admin.getBody();
                  // The body must be longer than this value: by default that means at least 4
                  // characters, so a 3-letter body such as "rio" is skipped, and for China or
                  // Taiwan with a zh request at least 2 characters.
                  int minBodyLength = 3;
                  if (countryByISP == ACCountry.CHINA || countryByISP == ACCountry.TAIWAN)
                  {
                     if (Locale.CHINESE.getLanguage().equalsIgnoreCase(identifyContext.queryTaggingContext.getRequestLanguage()))
                     {
                        //For Chinese / Chinese Traditional user locale, they have different search configuration
                        //For China / Taiwan, minimum gram should be 1
                        minBodyLength = 1;
                     }
                  }
                  if (body.length() <= minBodyLength)
                  {
                     continue;
                  }
                  // The field name is specific to the language. The lookup value is the plain
                  // body, or the body with its direction when the admin has one and the combined
                  // text is not empty, or the body with prefix and suffix when the raw term
                  // contains "centro".
                  String cityField = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_CITY_BODY.getField(), lang);
                  Term cityBodyTerm = getAdminTerm(cityField, admin.getBody());
                  if (StringUtils.isNotBlank(admin.getDirection()))
                  {
                     body = KnowledgeHelper.getBodyWithDirection(admin);
                     if (StringUtils.isNotEmpty(body))
                     {
                        cityBodyTerm = getAdminTerm(cityField, body);
                     }
                     else
                     {
                        body = admin.getBody();
                     }
                  }
                  else if (StringUtils.containsIgnoreCase(term.getTerm(), "centro"))
                  {
                     body = KnowledgeHelper.getBodyWithPrefixAndSuffix(admin);
                     if (StringUtils.isNotEmpty(body))
                     {
                        cityBodyTerm = getAdminTerm(cityField, body);
                     }
                  }
                  // Street-type terms never gain the city flag through the body lookup, though the
                  // exact-field check above may already have set it.
                  if (!StreetTypeIdentifier.isStreetType(countryByISP, term.getTerm()))
                  {
                     if (adminReader.docFreq(cityBodyTerm) > 0)
                     {
                        term.setCity(true);
                        cityBodyByLangs.put(lang, body);
                     }
                  }
               }
            }
            // The map is never null here, so the setter runs on every pass through this block and
            // gets an empty map when no language matched.
            if (cityBodyByLangs != null)
            {
               term.setCityBodyByLangs(cityBodyByLangs);
            }
         }
         // Runs after every city check, so it overrides both the exact and the body matches.
         if (countryByISP == null && farawayCityNameBlackSet.contains(term.getTerm()))
         {
            // When not sure which country, some names should not be regarded as City to avoid admin conflict.
            term.setCity(false);
         }
      }

      // Same as the city block, except that the street-type guard also covers the exact-field
      // lookup.
      if (AdminConstrain.isRoleSupported(Tag.TagType.LOCALITY, countryByISP))
      {
         Term localityTerm = getAdminTerm(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), term.getTerm());
         if (!StreetTypeIdentifier.isStreetType(countryByISP, term.getTerm()))
         {
            if (adminReader.docFreq(localityTerm) > 0)
            {
               term.setLocality(true);
            }
         }
         if (adminStd != null && identifyContext.isNormalized)
         {
            Admin admin = adminStd.standardizeAdmin(term.getTerm());
            Map<String, String> localityBodyByLangs = new HashMap<String, String>();
            if (admin != null && StringUtils.isNotBlank(admin.getBody()))
            {

               for (String lang : languages)
               {
                  String body = admin.getBody();

                  int minBodyLength = 3;
                  if (countryByISP == ACCountry.CHINA || countryByISP == ACCountry.TAIWAN)
                  {
                     if (Locale.CHINESE.getLanguage().equalsIgnoreCase(identifyContext.queryTaggingContext.getRequestLanguage()))
                     {
                        //For Chinese / Chinese Traditional user locale, they have different search configuration
                        //For China / Taiwan, minimum gram should be 1
                        minBodyLength = 1;
                     }
                  }

                  if (body.length() <= minBodyLength)
                  {
                     continue;
                  }

                  String localityField = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_LOCALITY_BODY.getField(), lang);
                  Term cityBodyTerm = getAdminTerm(localityField, admin.getBody());
                  if (StringUtils.isNotBlank(admin.getDirection()))
                  {
                     body = KnowledgeHelper.getBodyWithDirection(admin);
                     if (StringUtils.isNotEmpty(body))
                     {
                        cityBodyTerm = getAdminTerm(localityField, body);
                     }
                     else
                     {
                        body = admin.getBody();
                     }
                  }
                  else if (StringUtils.containsIgnoreCase(term.getTerm(), "centro"))
                  {
                     body = KnowledgeHelper.getBodyWithPrefixAndSuffix(admin);
                     if (StringUtils.isNotEmpty(body))
                     {
                        cityBodyTerm = getAdminTerm(localityField, body);
                     }
                  }
                  if (!StreetTypeIdentifier.isStreetType(countryByISP, term.getTerm()))
                  {
                     if (adminReader.docFreq(cityBodyTerm) > 0)
                     {
                        term.setLocality(true);
                        localityBodyByLangs.put(lang, body);
                     }
                  }
               }
            }
            // As with cities, an empty map is passed when no language produced a body match.
            if (localityBodyByLangs != null)
            {
               term.setLocalityBodyByLangs(localityBodyByLangs);
            }
         }
      }

      if (AdminConstrain.isRoleSupported(Tag.TagType.COUNTRY, countryByISP))
      {
         // A blacklisted term ends the method, so the position check below is not reached.
         if (countryNameBlackSet.contains(term.getTerm()))
         {
            //If only "england", don't tag it as a country.
            return;
         }

         // "de" counts as a country only as the first or last token: with three tokens, positions
         // 0 and 2 pass and position 1 returns.
         if (termContext != null && term.getTerm().equalsIgnoreCase("de"))
         {
            if (term.getPosition() != 0 && term.getPosition() != termContext.tokens.size() - 1)
            {
               // "de" is a country code, but also a common word
               // Ex: maison de pere, only regard the country name "de" in begining or tail.
               return;
            }
         }

         // With a known country, the flag is set only when the term names that same country, and
         // no normalized country is recorded. The direct parse is tried first, then the alias map
         // and the repository.
         if (countryByISP != null)
         {
            //try fast approach
            if (countryByISP.equals(ACCountry.parse(term.getTerm())))
            {
               term.setCountry(true);
            }
            else
            {
               ACCountry knowledgeCountry = parseCountry(term);

               if (knowledgeCountry != null && countryByISP.equals(knowledgeCountry))
               {
                  term.setCountry(true);
               }
            }
         }
         else
         {
            // With no country, any recognized country sets the flag and records the country as the
            // normalized value.
            ACCountry knowledgeCountry = parseCountry(term);
            if (knowledgeCountry != null)
            {
               term.setCountry(true);
               term.setNormalizedCountry(knowledgeCountry);
            }
         }

         // This check reads the country flag just set, so it must stay after the parsing above.
         if (isCountryPositionInvalid(term, identifyContext))
         {
            // Cases like "china city", "brazil island", "new zeland part" for Chinese locale, shouldn't tag a admin role.
            term.setCountry(false);
         }
      }
   }

   /**
    * Returns true only when the term is not the first token, is flagged as a country, the region
    * follows the Chinese habit, and the request language is "zh".
    */
   private boolean isCountryPositionInvalid(SearchTerm term, ExtendAdminCandidateGenerator.IdentifyContext identifyContext)
   {
      // Cases like "china city", "brazil island", "new zeland part", shouldn't tag a admin role.
      if (term.getPosition() > 0 && term.isCountry && KnowledgeHelper.isChineseHabitRegion() && "zh".equalsIgnoreCase(identifyContext.queryTaggingContext.getRequestLanguage()))
      {
         return true;
      }
      return false;
   }

   /**
    * Looks up the lowercased term in the alias map first, then falls back to the country
    * repository with the raw term and converts its ISO3 code. Returns null if neither finds a
    * country.
    */
   public static ACCountry parseCountry(SearchTerm term)
   {
      ACCountry knowledgeCountry = countryNameMap.get(normalizeCountryKey(term.getTerm()));
      if (knowledgeCountry == null)
      {
         CountryKnowledgeType kcountry = countryRepo.getCountry(term.getTerm());
         if (kcountry != null)
         {
            knowledgeCountry = ACCountry.parse(kcountry.getIso3_code());
         }
      }
      return knowledgeCountry;
   }

   /**
    * Runs the value through the admin analyzer so that lookups match the indexed form. If the
    * analyzer returns tokens a and b, the term text is "a b". If it returns no tokens, the raw
    * value is used unchanged.
    */
   public static Term getAdminTerm(String fieldName, String value) throws IOException
   {
      List<String> adminToken = TokenUtility.getTokens(fieldName, value, adminAnalyzer);
      // Join all tokens with single spaces
      if (adminToken != null && !adminToken.isEmpty())
      {

         StringBuffer buffer = new StringBuffer();
         for (String token : adminToken)
         {
            buffer.append(token).append(" ");
         }

         return new Term(fieldName, buffer.toString().trim());
      }
      return new Term(fieldName, value);
   }

   /**
    * Uses the POI analyzer and keeps only the first token, falling back to the raw value when
    * there are no tokens.
    */
   public static Term getPlaceTerm(String fieldName, String value) throws IOException
   {
      List<String> adminToken = TokenUtility.getTokens(fieldName, value, poiAnalyzer);
      // Take first token if we have multple tokens
      if (adminToken != null && !adminToken.isEmpty())
      {
         Iterator<String> iter = adminToken.iterator();
         if (iter.hasNext())
         {
            String token = iter.next();
            return new Term(fieldName, token);
         }
      }
      return new Term(fieldName, value);
   }

   /**
    * Parses each supported country name, skips names that do not parse, and maps every alias of
    * the country to it. If two countries share an alias, the one processed later overwrites the
    * earlier entry.
    */
   private static void initializeCountryNameMapper(Collection<String> supportedCountrySet)
   {
      countryNameMap = new HashMap<String, ACCountry>();
      for (String name : supportedCountrySet)
      {
         ACCountry country = ACCountry.parse(name);
         if (country == null)
            continue;
         for (String alias : ACCountry.getAlias(country))
         {
            countryNameMap.put(normalizeCountryKey(alias), country);
         }
      }
   }

   /**
    * Lowercases using the default locale. Map keys and lookups both go through this method, so
    * they stay consistent.
    */
   private static String normalizeCountryKey(String origName)
   {
      // simplest normalization
      String key = origName.toLowerCase();
      return key;
   }

}
