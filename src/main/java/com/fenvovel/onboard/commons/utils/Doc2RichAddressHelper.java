/*
 * Builds a RichAddress from the stored fields of a Lucene Document. Name fields are stored per
 * language under prefix + "_" + lowercase language. getRichAddress reads every language variant by
 * scanning field names for each level's prefix. getRichAddressByDisplay reads only the requested
 * languages plus alias names. getSimplifiedRichAddress keeps one ON-tagged name per level and
 * retries state, county, city and locality in the country's own languages when the first pass
 * yields no name. The class holds no per-call state; the only shared member is the state-name
 * helper.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichCounty;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.datatype.rich.RichZip;
import com.fenvovel.onboard.search.address.door.DoorCalculatorV2;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;
import com.fenvovel.onboard.search.address.helper.RichStateNameHelper;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class Doc2RichAddressHelper {

  /**
   * Delegates with a null locale.
   */
  public static RichAddress getRichAddress(Document doc) {
    return getRichAddress(doc, null);
  }

  /**
   * Used only by getRichAddressByDisplay, to enrich the state built from the requested languages
   * with the document's country.
   */
  private static RichStateNameHelper stateNameHelper = RichStateNameUtil.getInstance();

  public static RichAddress getRichAddress(Document doc, Locale locale) {
    ACCountry country = getCountry(doc);

    RichAddress rich = new RichAddress();
    rich.setCountry(country);

    rich.setId(getId(doc));

    rich.setCity(getCity(doc));

    rich.setCounty(getCounty(doc));

    rich.setNeighbourhood(getNeighbourhood(doc));

    rich.setLocality(getLocality(doc));

    rich.setSubLocality(getSubLocality(doc));

    // assign state
    rich.setState(getState(doc));
    // assign country
    rich.setCountry(country);
    // assign postal code
    rich.setPostalCode(getPostalCode(doc));

    rich.setStreet(getStreet(doc));

    rich.setType(getType(doc));
    rich.setTop(getTop(doc));
    // The mask is stored as a decimal string; Integer.valueOf throws NumberFormatException if it
    // is not an integer, and an absent field leaves the mask code unset.
    String mask = doc.get(AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField());
    if(mask!=null)
    {
      AddressMaskCode addressMaskCode = new AddressMaskCode(Integer.valueOf(mask));
      rich.setMaskCode(addressMaskCode);
    }

    return rich;
  }

  public static RichAddress getRichAddressByDisplay(Document doc, List<ACLanguage> languages) {
    ACCountry country = getCountry(doc);

    // Languages come back lowercased and deduplicated, in HashSet order. A null or empty input
    // gives an empty list, which makes the state, county, locality, sub-locality, neighbourhood
    // and street lookups return null. The city lookup still returns a RichCity holding only alias
    // names.
    List<String> outputLanguages = getDisplayLanguages(languages);

    RichAddress rich = new RichAddress();
    rich.setId(getId(doc));
    rich.setCountry(country);

    rich.setCity(getCity(doc, outputLanguages));

    rich.setCounty(getCounty(doc, outputLanguages));

    rich.setNeighbourhood(getNeighbourhood(doc, outputLanguages));

    rich.setLocality(getLocality(doc, outputLanguages));

    rich.setSubLocality(getSubLocality(doc, outputLanguages));

    // assign state
    rich.setState(stateNameHelper.enrich(rich.getCountry(), getState(doc, outputLanguages)));
    // assign postal code
    rich.setPostalCode(getPostalCode(doc));

    rich.setStreet(getStreet(doc, outputLanguages));

    rich.setType(getType(doc));
    rich.setTop(getTop(doc));
    String mask = doc.get(AddressSchema.STR_STORED_CAPITAL_MASK_VALUE.getField());
    if(mask!=null)
    {
      AddressMaskCode addressMaskCode = new AddressMaskCode(Integer.valueOf(mask));
      rich.setMaskCode(addressMaskCode);
    }

    return rich;
  }
  
  /**
   * Each level gets at most one ON-tagged name, and no alias names are added.
   */
  public static RichAddress getSimplifiedRichAddress(Document doc, List<ACLanguage> languages) {
    ACCountry country = getCountry(doc);

    List<String> outputLanguages = getDisplayLanguages(languages);

    RichAddress rich = new RichAddress();
    rich.setId(getId(doc));
    rich.setType(getType(doc));
    rich.setCountry(country);
    rich.setState(getSimpilifiedState(doc, outputLanguages));
    rich.setCounty(getSimpilifiedCounty(doc, outputLanguages));
    rich.setCity(getSimpilifiedCity(doc, outputLanguages));
    rich.setLocality(getSimpilifiedLocality(doc, outputLanguages));
    rich.setNeighbourhood(getSimpileNeighbourhood(doc, outputLanguages));
    // country
    List<String> countrySearchedLanguages = getDisplayLanguages(rich.getCountry().getLanguages());
    // check state
    if (rich.getState() == null || CollectionUtils.isEmpty(rich.getState().getOfficialNames())
        || StringUtils.isEmpty(rich.getState().getOfficialNames().get(0).getName())) {
      // A level counts as missing when it is null, has no official names, or its first official
      // name is empty. Only then is it rebuilt from the country's languages; the neighbourhood is
      // not retried.
      rich.setState(getSimpilifiedState(doc, countrySearchedLanguages));
    }
    // check county
    if (rich.getCounty() == null || CollectionUtils.isEmpty(rich.getCounty().getOfficialNames())
        || StringUtils.isEmpty(rich.getCounty().getOfficialNames().get(0).getName())) {
      rich.setCounty(getSimpilifiedCounty(doc, countrySearchedLanguages));
    }
    // check city
    if (rich.getCity() == null || CollectionUtils.isEmpty(rich.getCity().getOfficialNames())
        || StringUtils.isEmpty(rich.getCity().getOfficialNames().get(0).getName())) {
      rich.setCity(getSimpilifiedCity(doc, countrySearchedLanguages));
    }
    // check locality
    if (rich.getLocality() == null || CollectionUtils.isEmpty(rich.getLocality().getOfficialNames())
        || StringUtils.isEmpty(rich.getLocality().getOfficialNames().get(0).getName())) {
      rich.setLocality(getSimpilifiedLocality(doc, countrySearchedLanguages));
    }

    return rich;
  }

  public static String getType(Document doc) {
    return doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
  }

  public static String getTop(Document doc) {
    return doc.get(AddressSchema.STR_STORED_TOP.getField());
  }

  /**
   * Collects the locale's language (if any) and the searched languages of the country.
   *
   * @param country country
   * @param locale locale
   * @return List<String>
   */
  public static List<String> getLanguages(ACCountry country, Locale locale) {
    // The locale's language is converted to an ISO 639-2/B code and merged with the country's
    // searched languages. The set drops duplicates, and the returned list does not keep insertion
    // order.
    Set<String> languages = new HashSet<String>();
    // client passed in locale
    if (null != locale) {
      languages.add(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
    }

      List<String> searchedLanguages = LanguageConfigHelper.
          getSearchedLanguage(country);
      languages.addAll(searchedLanguages);
    return new ArrayList<String>(languages);
  }

  public static List<String> getDisplayLanguages(List<ACLanguage> languages) {
    Set<String> displayLanguages = new HashSet<String>();
    if (CollectionUtils.isNotEmpty(languages)) {
      for (ACLanguage acLanguage : languages) {
        String lang = acLanguage.getLanguage();
        // Lowercasing here matches the lowercase suffixes used to build the per-language field
        // names.
        displayLanguages.add(lang.toLowerCase());
      }
    }
    return new ArrayList<String>(displayLanguages);
  }

  /**
   * Parse city
   *
   * @param doc Document
   * @return RichCity
   */
  public static RichCity getCity(Document doc) {
    // Cities use a dedicated scan so that country-specific attribute tagging can be applied to
    // each name.
    return  getCityAllRichStoreField(doc, AddressSchema.STR_INDEXED_CITY_STORE.getField(), new RichCity());
  }

  public static RichCity getCity(Document doc, List<String> outputLanguages)
  {
    return  getCityRichStoreField(doc, AddressSchema.STR_INDEXED_CITY_STORE.getField(), 
        new RichCity(), outputLanguages);
  }
  
  public static RichCity getSimpilifiedCity(Document doc, List<String> outputLanguages)
  {
    // The cast holds because getOneRichStoreField returns the same object it was given, or null.
    return  (RichCity) getOneRichStoreField(doc, AddressSchema.STR_INDEXED_CITY_STORE.getField(), 
        new RichCity(), outputLanguages);
  }

  public static RichState getState(Document doc) {
    return (RichState) getAllRichStoreField(doc, AddressSchema.STR_INDEXED_STATE_STORE.getField(),
            new RichState());
  }

  public static RichState getState(Document doc, List<String> outputLanguages)
  {
   return (RichState) getRichStoreField(doc, AddressSchema.STR_INDEXED_STATE_STORE.getField(),
            new RichState(), outputLanguages);
  }
  
  public static RichState getSimpilifiedState(Document doc, List<String> outputLanguages)
  {
    return (RichState) getOneRichStoreField(doc, AddressSchema.STR_INDEXED_STATE_STORE.getField(),
    		new RichState(), outputLanguages);
  }

  public static RichStreet getStreet(Document doc) {
    return (RichStreet) getAllRichStoreField(doc, AddressSchema.STR_INDEXED_STREET_STORE.getField(),
                                         new RichStreet());
  }

  public static RichStreet getStreet(Document doc, List<String> outputLanguages)
  {
    return (RichStreet) getRichStoreField(doc, AddressSchema.STR_INDEXED_STREET_STORE.getField(),
                              new RichStreet(), outputLanguages);
  }

  public static RichCounty getCounty(Document doc) {
    return (RichCounty) getAllRichStoreField(doc, AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                                        new RichCounty());
  }

  public static RichCounty getCounty(Document doc, List<String> outputLanguages)
  {
    return (RichCounty) getRichStoreField(doc, AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
                               new RichCounty(), outputLanguages);
  }
  
  public static RichCounty getSimpilifiedCounty(Document doc, List<String> outputLanguages)
  {
    return (RichCounty) getOneRichStoreField(doc, AddressSchema.STR_INDEXED_COUNTY_STORE.getField(),
    		new RichCounty(), outputLanguages);
  }

  public static RichField getLocality(Document doc) {
    return  getAllRichStoreField(doc, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(),
                                             new RichField());
  }

  public static RichField getLocality(Document doc, List<String> outputLanguages)
  {
    return  getRichStoreField(doc, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(),
                                new RichField(), outputLanguages);
  }
  
  public static RichField getSimpilifiedLocality(Document doc, List<String> outputLanguages)
  {
    return  getOneRichStoreField(doc, AddressSchema.STR_INDEXED_LOCALITY_STORE.getField(),
    		new RichField(), outputLanguages);
  }

  public static RichField getSubLocality(Document doc) {
    return  getAllRichStoreField(doc,
          AddressSchema.STR_INDEXED_SUB_LOCALITY_STORE.getField(), new RichField());
  }

  public static RichField getSubLocality(Document doc, List<String> outputLanguages) {
    return  getRichStoreField(doc,
                              AddressSchema.STR_INDEXED_SUB_LOCALITY_STORE.getField(),
                             new RichField(),  outputLanguages);
  }

  public static RichField getNeighbourhood(Document doc) {
    return  getAllRichStoreField(doc,
          AddressSchema.STR_INDEXED_NEIGHBOURHOOD_STORE.getField(), new RichField());
  }

  public static RichField getNeighbourhood(Document doc, List<String> outputLanguages)
  {
    return  getRichStoreField(doc, AddressSchema.STR_INDEXED_NEIGHBOURHOOD_STORE.getField(),
                             new RichField(), outputLanguages);
  }
  
  public static RichField getSimpileNeighbourhood(Document doc, List<String> outputLanguages)
  {
    return  getOneRichStoreField(doc, AddressSchema.STR_INDEXED_NEIGHBOURHOOD_STORE.getField(),
    		new RichField(), outputLanguages);
  }
  /**
   * Parse country
   *
   * @param doc Document
   * @return ACCountry
   */

  public static ACCountry getCountry(Document doc) {
    KnowledgeUtil knUtil = KnowledgeUtil.getInstance();
    // The stored country string is parsed through KnowledgeUtil; an unrecognised string may leave
    // the address without a country.
    return knUtil.parseACCountry(doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField()));
  }

  public static String getId(Document doc) {
    return doc.get(AddressSchema.STR_INDEXED_ID.getField());
  }

  public static RichZip getPostalCode(Document doc) {
    // Document.getValues returns an empty array for an absent field, so each list is empty rather
    // than null; wrapping in ArrayList gives mutable lists.
    RichZip zip = new RichZip();
    zip.setZips(new ArrayList<String>(
        Arrays.asList(doc.getValues(AddressSchema
            .STR_STORED_POSTALCODE.getField()))));
    zip.setRichZips(new ArrayList<String>(
        Arrays.asList(doc.getValues(AddressSchema
            .STR_STORED_RICH_POSTALCODE.getField()))));
    zip.setRichZipLats(new ArrayList<String>(
        Arrays.asList(doc.getValues(AddressSchema
            .STR_STORED_RICH_POSTALCODE_LAT.getField()))));
    return zip;
  }

  /**
   * Collects every stored language variant by scanning all fields whose names start with the
   * prefix. The language is taken from the field name, and fields without one are skipped.
   */
  private static RichCity getCityAllRichStoreField(Document doc,
                                                   String fieldPrefix,
                                                   RichCity rich) {
    if (rich == null) {
      return null;
    }
    ACCountry country = getCountry(doc);

    List<IndexableField> fields = doc.getFields();

    Set<String> fieldNames = new HashSet<String>();
    for (IndexableField field : fields) {
      String fieldName = field.name();
      if (!fieldName.startsWith(fieldPrefix)) {
        continue;
      }
      // A multi-valued field appears once per value in getFields, while getValues already returns
      // all of them, so each name is processed only once.
      if (!fieldNames.contains(fieldName)) {
        fieldNames.add(fieldName);
      } else {
        continue;
      }
      String language = AddressSchema.getStoreFieldLanguage(fieldName);
      if (StringUtils.isEmpty(language)) {
        continue;
      }
      generateRichCity(rich, country, language, doc.getValues(fieldName));
    }
    return rich;
  }

  private static RichCity getCityRichStoreField(Document doc,
      String fieldPrefix, RichCity rich, List<String> outputLanguages) {
    if (rich == null) {
      return null;
    }
    ACCountry country = getCountry(doc);

    // outputLanguages must not be null; an empty list adds no language names, and alias names are
    // still added afterwards.
    for (String language : outputLanguages) {
      // For example, prefix P and language "ENG" read field "P_eng".
      generateRichCity(rich, country, language, doc.getValues(fieldPrefix+"_"+language.toLowerCase()));
    }

    // If the document contains alias names, add them to the structure
    addAliasName(doc, fieldPrefix, rich);
    
    return rich;
  }
  
  private static void generateRichCity(RichCity rich, ACCountry country, String language,
      String[] values) {
    if (values != null) {
      for (String each : values) {
        RichName richName = RichName.parse(each);
        richName.setLanguage(language.toLowerCase());
        // Appends the PA tag to a US city name's attribute bits when the QueryIdentifierHelper
        // check is true and the name has no city vendor tag yet.
        if (QueryIdentifierHelper.isFord() && !AddressNameAttribute.hasCityVendorTag(richName.getAttribute()) 
          && ACCountry.US.equals(country))
        {
          int value = richName.getAttribute();
          AddressNameAttribute attr = new AddressNameAttribute();
          attr.setValue(value);
          attr.append(AddressNameAttribute.Tag.PA);
          richName.setAttribute(attr.value());
        }
        rich.addName(richName);
      }
    }
  }

  private static RichField getRichStoreField(Document doc,
                                               String fieldPrefix, RichField rich, List<String> outputLanguages) {
    // Unlike the city variant, no languages means null rather than an alias-only object.
    if (rich == null || CollectionUtils.isEmpty(outputLanguages)) {
      return null;
    }
    for (String language : outputLanguages) {
      if (StringUtils.isEmpty(language)) {
        continue;
      }
      String[] values = doc.getValues(fieldPrefix+"_"+language.toLowerCase());
      if (values != null) {
        for (String each : values) {
          RichName richName = RichName.parse(each);
          richName.setLanguage(language.toLowerCase());
          rich.addName(richName);
        }
      }
    }

    // If the document contains alias names, add them to the structure
    addAliasName(doc, fieldPrefix, rich);
    
    return rich;
  }
  
  /**
   * Takes the first name tagged ON, trying languages in list order and values in stored order.
   * When outputLanguages comes from getDisplayLanguages, that order is HashSet order. If nothing
   * matches, the object is returned without names rather than null.
   */
  private static RichField getOneRichStoreField(Document doc,
		  String fieldPrefix, RichField rich, List<String> outputLanguages)
  {
	if (rich == null || CollectionUtils.isEmpty(outputLanguages)) {
      return null;
    }
	// keep only the first name tagged ON
	for (String language : outputLanguages) {
      if (StringUtils.isEmpty(language)) {
        continue;
      }
      String[] values = doc.getValues(fieldPrefix+"_"+language.toLowerCase());
      if (values != null) {
        for (String each : values) {
          RichName richName = RichName.parse(each);
          if (AddressNameAttribute.isTag(richName.getAttribute(), AddressNameAttribute.Tag.ON)) {
            richName.setLanguage(language.toLowerCase());
            rich.addName(richName);
            // The early return keeps exactly one name, even when later languages also have
            // ON-tagged names.
            return rich;
          }
        }
      }
    }
	return rich;
  }

  /**
   * Same prefix scan as the city version, but without country-specific tagging.
   */
  private static RichField getAllRichStoreField(Document doc,
      String fieldPrefix, RichField rich) {
    if (rich == null) {
      return null;
    }

    List<IndexableField> fields = doc.getFields();

    Set<String> fieldNames = new HashSet<String>();
    for (IndexableField field : fields) {
      String fieldName = field.name();
      if (!fieldName.startsWith(fieldPrefix)) {
        continue;
      }
      if (!fieldNames.contains(fieldName)) {
        fieldNames.add(fieldName);
      } else {
        continue;
      }
      String language = AddressSchema.getStoreFieldLanguage(fieldName);
      if (StringUtils.isEmpty(language)) {
        continue;
      }
      String[] values = doc.getValues(fieldName);
      if (values != null) {
        for (String each : values) {
          RichName richName = RichName.parse(each);
          richName.setLanguage(language.toLowerCase());
          rich.addName(richName);
        }
      }
    }
    return rich;
  }

  /**
   * Returns null for a blank house number or a null document. Otherwise it trims and standardises
   * the number with the region cache of the document's country, unpacks the document's address
   * points and door ranges with that cache, and leaves the matching to DoorCalculatorV2.
   */
  public static DoorMatchResult getDoorMatchResult(Document doc,
                                                   String houseNum,
                                                   List<AddressDataSource> dataSource, Locale locale) {

    if (StringUtils.isBlank(houseNum) || null == doc) {
      return null;
    }
    RegionStdCache regionCache = StdCacheManager
        .getRegionCache(Doc2RichAddressHelper.getCountry(doc), null);
    return DoorCalculatorV2.getMatchedDoor(
        regionCache,
        UnPackerFactory.getUnPacker().unpackAddressPointsAndDoorRange(doc, regionCache),
        dataSource,
        regionCache.getStdDoorNumber(houseNum.trim()), null, locale);
  }

  /**
   * Alias names are stored under the lowercase alias language suffix and are added after the
   * per-language names, tagged with that alias language.
   */
  private static void addAliasName(Document doc, String fieldPrefix, RichField rich) {
    String[] values = doc.getValues(fieldPrefix+"_"+RichField.ALIAS_LANGUAGE.toLowerCase());
    if (null != values) {
      for (String each : values) {
        RichName richName = RichName.parse(each);
        richName.setLanguage(RichField.ALIAS_LANGUAGE.toLowerCase());
        rich.addName(richName);
      }
    }
  }

}
