/*
 * Renders geocoded addresses and POIs as display strings by filling a per-country, per-locale
 * template with address parts. Each public entry point first builds a DisplayElements from its
 * source, choosing localized names, state or county abbreviations and an xmark. The shared
 * nine-argument getDisplayString then picks a TemplateType and fetches the template. It drops
 * admin levels the template lacks, runs the country's display rules over the elements, substitutes
 * the placeholders and trims leftover separators. A template split by '|' yields one string per
 * line. Static state holds the compiled cleanup patterns and a bounded cache of POI state and
 * county display names.
 */
package com.fenvovel.query.knowledge.address;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.commands.querybuilder.AdminExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.address.helper.impl.RichStateNameUtil;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate.TemplateType;
import com.fenvovel.query.knowledge.address.display.DisplayRuleManager;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ConditionRule;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;
import org.xml.sax.SAXException;

public class DisplayFormatter {

    /**
     * Placeholders recognised inside templates: format replaces each with its element value, or
     * with an empty string when that value is missing or filtered out, and getTag maps most of
     * them to Tag values.
     */
    private static String KEY_DOOR = "[door]";
    private static String KEY_STREET = "[street]";
    private static String KEY_CROSS_STREET = "[cross_street]";
    private static String KEY_CITY = "[city]";
    private static String KEY_STATE = "[state]";
    private static String KEY_POSTAL_CODE = "[postal_code]";
    private static String KEY_COUNTRY_NAME = "[country_name]";
    private static String KEY_COUNTRY_CODE = "[country_code]";
    private static String KEY_SUB_LOCALITY = "[sub_locality]";
    private static String KEY_LOCALITY = "[locality]";
    private static String KEY_NEIGHBOURHOOD = "[neighbourhood]";
    private static String KEY_POI_NAME = "[poi_name]";
    private static String KEY_COUNTY = "[county]";
    /**
     * [comma] becomes the locale-specific comma from getComma and [xmark] the conjunction picked
     * in buildDisplayElements; getTagList skips both, so neither appears in a tag list.
     */
    private static String KEY_COMMA = "[comma]";
    private static String KEY_XMARK = "[xmark]";


    /**
     * Cleanup patterns used by trim; they are compiled in the static block below because each
     * embeds every comma in ALL_COMMAS.
     */
    private static Pattern TRIM_PATTERN ;
    private static Pattern MULTIPLE_SPACE_TRIM_PATTERN;
    private static Pattern EMPTY_ENTRY_TRIM_PATTERN;
    private static Pattern PRE_SUF_SPACE_TRIM_PATTERN;
    private static Pattern PRE_SPACE_TRIM_PATTERN;
    private static Pattern EMPTY_BRACKET_TRIM_PATTERN;

    private static String DEFAULT_COMMA = ",";
    private static String ARABIC_COMMA = "،";
    private static String JAPANESE_COMMA = "、";
    private static String CHINESE_COMMA  = "，";
    /**
     * Every comma variant the cleanup patterns treat as a separator; a comma that getComma can
     * emit needs to be here for trim to collapse or strip it.
     */
    private static String[] ALL_COMMAS = new String[]{DEFAULT_COMMA, ARABIC_COMMA, JAPANESE_COMMA, CHINESE_COMMA};


    /**
     * Conjunction written for [xmark] when neither the StdAddress nor the language's knowledge
     * repository supplies one.
     */
    private static String DEFAULT_XMARK = "&";

    static {
        // The commas are joined into one string so each pattern can place them in a character
        // class; TRIM_PATTERN and EMPTY_ENTRY_TRIM_PATTERN also add the hyphen as a separator,
        // while the two space patterns consider commas only.
        StringBuilder commaString = new StringBuilder();
        for (String separate : ALL_COMMAS) {
            commaString.append(separate);
        }
        // Matches the whole text when it starts with a run of commas, hyphens or whitespace, and
        // group 1 is the rest, so ' , - Main St' gives 'Main St'.
        TRIM_PATTERN = Pattern.compile("^[[" + commaString.toString() + "-]\\s]+(.*)$");
        MULTIPLE_SPACE_TRIM_PATTERN = Pattern.compile("\\s{2,}");
        // Collapses a run of separators, with optional spaces between them, to the first one: ',
        // ,' becomes ',' and '-,' becomes '-'.
        EMPTY_ENTRY_TRIM_PATTERN = Pattern.compile("([" + commaString.toString() + "-])(\\s{0,}[" + commaString.toString() + "-]){1,}");
        PRE_SUF_SPACE_TRIM_PATTERN = Pattern.compile("\\s+[" + commaString.toString() + "]\\s+");
        PRE_SPACE_TRIM_PATTERN = Pattern.compile("\\s+([" + commaString.toString() + "])");
        // Matches brackets left empty once their placeholder resolved to nothing, such as '( )'.
        EMPTY_BRACKET_TRIM_PATTERN = Pattern.compile("\\(\\s{0,}\\)");
    }

    /**
     * Lucene's Levenshtein measure returns a similarity from 0 to 1, where 1 means identical, so
     * pickDisplayName keeps the highest score rather than the lowest.
     */
    private static StringDistance stringDistance = new LevensteinDistance();

    /**
     * Shared by all threads; keys are 'state:' or 'county:' plus the lowercased name and the
     * lowercased ISO3 code, and values are the display names computed for a POI.
     */
    private static final ConcurrentLinkedHashMap<String, String> POI_2_ADDR_CACHE;

    static {
        // Bounded to 200 entries with least-recently-used eviction, so an evicted name costs
        // another admin search on its next use.
        POI_2_ADDR_CACHE = new ConcurrentLinkedHashMap.Builder<String, String>().maximumWeightedCapacity(200).build();
    }

    /**
     * Obtaining both singletons here means that any error from reading their configuration
     * surfaces as one of the declared exceptions at startup, not inside a formatting call.
     */
    public static void init() throws SAXException, IOException, ParserConfigurationException {
        DisplayFormatterTemplate.getInstance();
        DisplayRuleManager.getInstance();
    }

    /**
     * Same as init(), but both singletons are built for the given countries.
     */
    public static void init(List<ACCountry> countries) throws SAXException, IOException, ParserConfigurationException {
        DisplayFormatterTemplate.getInstanceWithInit(countries);
        DisplayRuleManager.getInstanceWithInit(countries);
    }

    /**
     * The language context is derived from the locale, the requested language, the request and the
     * POI's country; poi is dereferenced before any null check, so it must be non-null here.
     */
    public static String getDisplayStringWithLanguageUpdate(POI poi, Locale locale, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(poi, locale, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, poi.getCountry()));
    }

    public static String getDisplayString(POI poi, Locale locale, LanguageContext languageContext) {
        return getDisplayString(poi, locale, null, languageContext);
    }

    public static String getDisplayStringWithLanguageUpdate(POI poi, Locale locale, DisplayFilter filter, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(poi, locale, filter, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, poi.getCountry()));
    }

    /**
     * Returns only the first rendered line, and an empty string rather than null when the POI is
     * null or nothing was rendered.
     */
    public static String getDisplayString(POI poi, Locale locale, DisplayFilter filter, LanguageContext languageContext) {
        if (null != poi) {
            List<String> display = getDisplayString(poi, locale, filter, AddressLine.one, null, languageContext);
            if (CollectionUtils.isNotEmpty(display)) {
                return display.get(0);
            }
        }
        return "";
    }

    public static List<String> getDisplayStringWithLanguageUpdate(POI poi, Locale locale, DisplayFilter filter, AddressLine addressLine,
                                                                  LocationContext locationContext, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(poi, locale, filter, addressLine, locationContext, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, poi.getCountry()));
    }

    public static List<String> getDisplayString(POI poi, Locale locale, DisplayFilter filter, AddressLine addressLine,
                                                LocationContext locationContext, LanguageContext languageContext) {
        // The languageContext's list, when present, is used as is; otherwise the single locale
        // language is used, and with neither the list stays empty.
        if (null != poi) {
            List<String> displayLanguage = new ArrayList<>();

            if (null != languageContext) {
                displayLanguage = languageContext.getDisplayLanguages();
            } else if (null != locale) {
                displayLanguage.add(ACLanguage.parse(locale.getLanguage()).getLanguage());
            }

            // No GeoCodedAddress, AddressType or StdAddress exists for a POI, so the template type
            // comes from whichever elements are filled, usually POI when the POI has a name.
            DisplayElements displayElements = buildDisplayElements(poi, locale, displayLanguage);
            return getDisplayString(displayElements, null, locale, filter, addressLine, locationContext, null, null, languageContext);
        }
        return null;
    }

    public static String getDisplayStringWithLanguageUpdate(GeoCodedAddress geoCodedAddress, Locale locale, StdAddress std, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(geoCodedAddress, locale, std, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, geoCodedAddress.getAddress().getCountry().getIso3Name()));
    }

    public static String getDisplayString(GeoCodedAddress geoCodedAddress, Locale locale, StdAddress std, LanguageContext languageContext) {
        return getDisplayString(geoCodedAddress, locale, null, std, languageContext);
    }

    public static String getDisplayStringWithLanguageUpdate(GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter displayFilter, StdAddress std, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(geoCodedAddress, locale, displayFilter, std, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, geoCodedAddress.getAddress().getCountry().getIso3Name()));
    }

    /**
     * Unlike the POI overload, this returns null when nothing could be rendered.
     */
    public static String  getDisplayString(GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter displayFilter, StdAddress std, LanguageContext languageContext) {
        if (null != geoCodedAddress) {
            List<String> display = getDisplayString(geoCodedAddress, locale, displayFilter, std, AddressLine.one, null, languageContext);
            if (CollectionUtils.isNotEmpty(display)) {
                return display.get(0);
            }
        }
        return null;
    }

    public static List<String> getDisplayStringWithLanguageUpdate(GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter displayFilter, StdAddress std, AddressLine addressLine, LocationContext locationContext, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(geoCodedAddress, locale, displayFilter, std, addressLine, locationContext, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, geoCodedAddress.getAddress().getCountry().getIso3Name()));
    }

    public static List<String> getDisplayString(GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter displayFilter, StdAddress std, AddressLine addressLine, LocationContext locationContext, LanguageContext languageContext) {
        if (null != geoCodedAddress) {
            // The StdAddress supplies standardized names that help choose among the rich address's
            // localized candidates, and the address type steers the template choice.
            DisplayElements displayElements = buildDisplayElements(geoCodedAddress, locale, languageContext, std);
            return getDisplayString(displayElements, geoCodedAddress, locale, displayFilter, addressLine, locationContext, geoCodedAddress.getAddressType(), std, languageContext);
        }
        return null;
    }

    public static String getDisplayString(DisplayElements displayElements, GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter filter, AddressType addressType,
                                          LanguageContext languageContext) {
        // Renders a single line from elements the caller already built, without a StdAddress or
        // location context.
        List<String> display = getDisplayString(displayElements, geoCodedAddress, locale, filter, AddressLine.one, null, addressType, null, languageContext);
        if (CollectionUtils.isNotEmpty(display)) {
            return display.get(0);
        }

        return null;
    }

    public static List<String> getDisplayString(DisplayElements displayElements, GeoCodedAddress geoCodedAddress, Locale locale,
                                                DisplayFilter filter, AddressLine addressLine, LocationContext locationContext,
                                                AddressType addressType, StdAddress std, LanguageContext languageContext) {
        // A type stored on the GeoCodedAddress wins over one derived from the address type or the
        // filled elements; when no type can be found the method returns null.
        TemplateType templateType = getTemplateType(displayElements, addressType, std, geoCodedAddress, locale, addressLine);
        String template = null;


        if (null != templateType) {
            // The country is an ISO code held in the elements and is parsed once here for the
            // template lookup, the language list and the region cache.
            ACCountry country = StringUtils.isEmpty(displayElements.getCountry()) ? null : KnowledgeUtil.getInstance().parseACCountry(displayElements.getCountry());

            if (country == ACCountry.GB && StringUtils.isNotBlank(displayElements.getCounty())) {
                //for GB, a county that parses as a country selects that country's own template
                ACCountry countyCountry = KnowledgeUtil.getInstance().parseACCountry(displayElements.getCounty());
                if (countyCountry != null) {
                    // getTemplateNoDefault yields null when the county's country has no template
                    // of its own, so the GB template below is still used in that case.
                    template = DisplayFormatterTemplate.getInstance().getTemplateNoDefault(
                            locale, templateType, countyCountry.getIso3Name(), addressLine);
                }
            }

            if (template == null) {
                // Unlike getTemplateNoDefault, getTemplate may fall back to a default template; it
                // receives a null country when the elements carry none.
                template = DisplayFormatterTemplate.getInstance().getTemplate(
                        locale, templateType, country != null ? country.getIso3Name() : null, addressLine);
            }

            if (null != template) {
                // The language list is computed once and shared by the display rules and by
                // format, so both pick names and country names in the same order.
                List<String> languages = getDisplayLanguages(locale, languageContext, country);
                try {
                    // Writing the type back lets a later call with the same GeoCodedAddress reuse
                    // it through the first branch of getTemplateType.
                    setTemplateType(templateType, geoCodedAddress);
                    // The cleanup must come before the rules, so the rules see admin levels that
                    // the template will not print as absent.
                    cleanUpDisplayElement(template, displayElements);
                    // The region cache is keyed by country and by the first display language, or
                    // by a null language when the list is empty; any exception in these steps is
                    // printed and formatting goes on with the elements as they stand.
                    applyDisplayRules(geoCodedAddress, locale, displayElements, std, languages, StdCacheManager.getRegionCache(country, CollectionUtils.isEmpty(languages) ? null : ACLanguage.parse(languages.get(0))), templateType);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // When the caller is in the same country as the address, the country is left out;
                // a filter passed in by the caller is changed in place, and a fresh one is built
                // when it is null.
                if (isInSameCountry(displayElements, locationContext)) {
                    if (filter == null) {
                        filter = DisplayFilter.builder();
                    }
                    filter.excludeCountry();
                }

                // A template such as '[street] [door]|[city] [postal_code]' gives one string per
                // part, and parts that trim to empty are dropped, so the list can be shorter than
                // the number of parts or empty.
                if (template.contains("|")) {
                    String[] templates = template.split("\\|");
                    List<String> addresses = new ArrayList<>();
                    for (String tmpl : templates) {
                        String address = trim(format(tmpl, displayElements,filter, languages, locale));
                        if (StringUtils.isNotEmpty(address)) {
                            addresses.add(address);
                        }
                    }
                    return addresses;
                }

                // A single template always gives a one-element list, even when the trimmed string
                // is empty.
                String address = trim(format(template, displayElements,filter, languages, locale));

                return Arrays.asList(address);

            }

        }

        return null;
    }

    private static void setTemplateType(TemplateType templateType, GeoCodedAddress geoCodedAddress) {
        if (null != geoCodedAddress) {
            geoCodedAddress.setTemplateType(templateType.name());
        }
    }


    /**
     * Nulls the locality, city, county and state when the template has no placeholder for them;
     * other fields are kept even when unused.
     */
    private static void cleanUpDisplayElement(String template, DisplayElements displayElements) {
        if (StringUtils.isNotEmpty(displayElements.getLocality()) && !template.contains(KEY_LOCALITY)) {
            displayElements.setLocality(null);
        }
        if (StringUtils.isNotEmpty(displayElements.getCity()) && !template.contains(KEY_CITY)) {
            displayElements.setCity(null);
        }

        if (StringUtils.isNotEmpty(displayElements.getCounty()) && !template.contains(KEY_COUNTY)) {
            displayElements.setCounty(null);
        }

        if (StringUtils.isNotEmpty(displayElements.getState()) && !template.contains(KEY_STATE)) {
            displayElements.setState(null);
        }
    }


    /**
     * Returns the context's languages when it has any; otherwise it builds a new list with the
     * locale's ISO 639-2/B code first, for example 'ger' for German, followed by the country's
     * searched languages.
     */
    private static List<String> getDisplayLanguages(Locale locale, LanguageContext languageContext, ACCountry country) {

        List<String> languages = null == languageContext ? null : languageContext.getDisplayLanguages();

        if (CollectionUtils.isEmpty(languages)) {
            languages = new ArrayList<>();

            if (null != locale) {
                String firstLanguage = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
                if (StringUtils.isNotBlank(firstLanguage)) {
                    languages.add(firstLanguage);
                }
            }

            // then add the searched languages of the country
            languages.addAll(LanguageConfigHelper.getSearchedLanguage(country));
        }

        return languages;
    }


    private static void applyDisplayRules(final GeoCodedAddress geoCodedAddress, final Locale locale, final DisplayElements displayElements, StdAddress std, List<String> languages, RegionStdCache regionCache, final TemplateType templateType) throws Exception {
        // Formatting without a country leaves the elements untouched, because the rules are looked
        // up per country.
        if (StringUtils.isEmpty(displayElements.getCountry()) || locale != null && locale.getCountry() == null)
            return;

        RichAddress richAddress = geoCodedAddress == null ? null : geoCodedAddress.getRichAddress();

        // A rich address supplies the country directly; otherwise the ISO code in the elements is
        // parsed, and the locale's country is tried as a last resort.
        ACCountry country = richAddress == null ? KnowledgeUtil.getInstance().parseACCountry(displayElements.getCountry()) : richAddress.getCountry();

        ACLanguage language = locale == null ? null : ACLanguage.parse(locale.getLanguage());

        if(country==null) {
            country = KnowledgeUtil.getInstance().parseACCountry(locale.getCountry());
        }

        if (country == null) {
            return;
        }


        List<DisplayRule> displayRules = new ArrayList<>();
        // Only condition policies for the country and the locale language are gathered; with a
        // null locale the language passed is null.
        List<ConditionRule> conditionPolicies = DisplayRuleManager.getInstance().getConditionPolicies(country, language);
        if (CollectionUtils.isNotEmpty(conditionPolicies)) {
            for (ConditionRule rule : conditionPolicies) {
                displayRules.add(rule);
            }
        }

        // The sort puts plain rules before condition rules; among condition rules, those missing
        // an operator or a condition come before those with both, and ties go by ordinal. For
        // example, A (ordinal 3, no operator), B (ordinal 1, both set) and C (ordinal 2, no
        // condition) run as C, A, B.
        Collections.sort(displayRules, new Comparator<DisplayRule>() {
            @Override
            public int compare(DisplayRule o1, DisplayRule o2) {
                boolean isRule1Condition = o1 instanceof ConditionRule;
                boolean isRule2Condition = o2 instanceof ConditionRule;
                if (isRule1Condition ^ isRule2Condition) {
                    return isRule1Condition ? 1 : -1;
                }

                if (!isRule1Condition && !isRule2Condition) {
                    return 0;
                }

                boolean isNormalRule1 = ((ConditionRule) o1).getOperator() == null || ((ConditionRule) o1).getCondition() == null;
                boolean isNormalRule2 = ((ConditionRule) o2).getOperator() == null || ((ConditionRule) o2).getCondition() == null;
                if (isNormalRule1 == isNormalRule2) {
                    return o1.ordinal - o2.ordinal;
                } else {
                    return isNormalRule1 ? -1 : 1;
                }
            }
        });


        // Deduplication runs after sorting, so the first equal rule in sorted order survives.
        displayRules = dedupDisplayRules(displayRules);

        // Rules run in order and change displayElements in place, so each operator and condition
        // check sees the edits of the rules before it.
        for (DisplayRule rule : displayRules) {
            if (rule instanceof ConditionRule) {
                // An operator that is present and false skips the rule, and so does a condition
                // that is present and not applicable; a rule with neither always applies.
                if (!((ConditionRule) rule).isEmptyOperator() && !((ConditionRule) rule).getOperator().getBooleanValue(displayElements, richAddress, std, regionCache, templateType, languages)) {
                    continue;
                }
                if (!((ConditionRule) rule).isEmptyCondition() &&
                        !((ConditionRule) rule).getCondition().isApplicable(displayElements, geoCodedAddress, std, regionCache, templateType, languages)) {
                    continue;
                }
            }
            // Each rule's failure is caught and printed separately, so one failing rule does not
            // stop the ones after it.
            try {
                rule.applyRule(displayElements, std, richAddress, languages, templateType, geoCodedAddress == null ? null : geoCodedAddress.getAddress(), regionCache);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


    /**
     * Keeps the first of each set of equal rules, as judged by equals, and preserves their order;
     * a null or empty input gives an empty list.
     */
    private static List<DisplayRule> dedupDisplayRules(List<DisplayRule> rules) {
        List<DisplayRule> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(rules)) {
            for (DisplayRule rule : rules) {
                if (result.contains(rule))
                    continue;
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * False whenever the location context, its country or the element country is missing, so the
     * country is only hidden on a confirmed match.
     */
    private static boolean isInSameCountry(DisplayElements displayElements, LocationContext locationContext) {
        if (locationContext == null || displayElements.getCountry() == null || locationContext.getAcCountry() == null) {
            return false;
        }

        return locationContext.getAcCountry().equals(KnowledgeUtil.getInstance().parseACCountry(displayElements.getCountry()));
    }

    private static TemplateType getTemplateType(DisplayElements displayElements, AddressType addressType, StdAddress std, GeoCodedAddress geoCodedAddress, Locale locale, AddressLine addressLine) {
        if (null != geoCodedAddress && null != geoCodedAddress.getTemplateType()) {
            // The stored name is upper-cased with the root locale before valueOf, so a lower-case
            // stored type still resolves.
            return TemplateType.valueOf(geoCodedAddress.getTemplateType().toUpperCase(Locale.ROOT));
        }
        TemplateType type = null;

        if (null != addressType) {
            switch (addressType) {
                case ZIP:
                    type = TemplateType.ZIP_CENTER;
                    break;
                case NEIGHBOURHOOD:
                    type = TemplateType.NEIGHBOURHOOD_CENTER;
                    break;
                case CITY:
                case TOP_CITY:
                case SALVAGE_CITY:
                    // A city match with a postal code both in the request and in the elements
                    // shows as a zip centre only when that country's ZIP_CENTER template has
                    // [city]; for example, a template '[postal_code] [city]' gives ZIP_CENTER,
                    // while '[postal_code]' alone gives CITY_CENTER.
                    if (null != geoCodedAddress && null != std && (null != std.getPostalcode())
                            && StringUtils.isNotEmpty(std.getPostalcode().getOriginalName()) && StringUtils.isNotEmpty(displayElements.getPostalCode())) {
                        ACCountry acCountry = geoCodedAddress.getAddress().getCountry();
                        String template = DisplayFormatterTemplate.getInstance().getTemplate(locale, TemplateType.ZIP_CENTER, acCountry != null ? acCountry.getIso3Name() : null, addressLine);
                        if (template == null || !template.contains(KEY_CITY)) {
                            type = TemplateType.CITY_CENTER;
                        } else {
                            type = TemplateType.ZIP_CENTER;
                        }
                    } else if (GeoCodingRequest.SearchType.ZIP.equals(geoCodedAddress.getQueryType())) {
                        type = TemplateType.ZIP_CENTER;
                    } else {
                        type = TemplateType.CITY_CENTER;
                    }

                    break;
                case STREET:
                    if (StringUtils.isNotEmpty(displayElements.getStreet())) {
                        // A street whose road type value is exactly one character, 0, 1 or 2, uses
                        // the HIGHWAY template; a street match without a street name falls back to
                        // CITY_CENTER.
                        if (null != geoCodedAddress && (null != geoCodedAddress.getRt() && geoCodedAddress.getRt().matches("[012]"))) {
                            type = TemplateType.HIGHWAY;
                        } else {
                            type = TemplateType.STREET;
                        }
                    } else {
                        type = TemplateType.CITY_CENTER;
                    }
                    break;
                case COUNTY:
                    type = TemplateType.COUNTY_CENTER;
                    break;
                case KOR_OLD_ADDRESS:
                    if (StringUtils.isNotEmpty(displayElements.getLocality())) {
                        String admin = null;
                        if (null != geoCodedAddress && null != geoCodedAddress.getRequestedAdmin()) {
                            admin = geoCodedAddress.getRequestedAdmin().getCity();
                        } else if (null != std && null != std.getCity()) {
                            admin = std.getCity().getOriginalName();
                        }
                        // The requested city text, or the standardized city when no requested
                        // admin exists, is lowercased; input ending in 'dong' or '동' picks the
                        // template variant for an admin dong.
                        if (StringUtils.isNotEmpty(admin)) {
                            admin = admin.toLowerCase(Locale.ROOT);
                            if (admin.endsWith("dong") || admin.endsWith("동")) {
                                type = TemplateType.KOR_OLD_ADDRESS_INPUT_ADMIN_DONG;
                            } else {
                                type = TemplateType.KOR_OLD_ADDRESS;
                            }
                        } else {
                            type = TemplateType.KOR_OLD_ADDRESS;
                        }
                    } else {
                        type = TemplateType.CITY_CENTER;
                    }
                    break;
                case LOCALITY:
                case SALVAGE_LOCALITY:
                    // Same rule as the city case but keyed on [locality], and the element postal
                    // code is not required here.
                    if (null != geoCodedAddress && null != std && std.getPostalcode() != null && StringUtils.isNotEmpty(std.getPostalcode().getOriginalName())) {
                        ACCountry acCountry = geoCodedAddress.getAddress().getCountry();
                        String template = DisplayFormatterTemplate.getInstance().getTemplate(locale, TemplateType.ZIP_CENTER, acCountry != null ? acCountry.getIso3Name() : null, addressLine);
                        if (template == null || !template.contains(KEY_LOCALITY)) {
                            type = TemplateType.LOCALITY_CENTER;
                        } else {
                            type = TemplateType.ZIP_CENTER;
                        }
                    } else if (GeoCodingRequest.SearchType.ZIP.equals(geoCodedAddress.getQueryType())) {
                        type = TemplateType.ZIP_CENTER;
                    } else {
                        type = TemplateType.LOCALITY_CENTER;
                    }

                    break;
                case CROSS_STREET:
                    type = TemplateType.CROSS_STREET;
                    break;

                // Address types not listed above are displayed as a state centre.
                default:
                    type = TemplateType.STATE_CENTER;
                    break;
            }
        }

        // Without an address type, the first non-empty element in this order decides: POI name,
        // cross street, street, locality, postal code, city, county, state; with all of them empty
        // the result is null.
        if (null == type) {
            if (StringUtils.isNotEmpty(displayElements.getPoiName())) {
                type = TemplateType.POI;
            } else if (StringUtils.isNotEmpty(displayElements.getxStreet())) {
                type = TemplateType.CROSS_STREET;
            } else if (StringUtils.isNotEmpty(displayElements.getStreet())) {
                type = TemplateType.STREET;
            } else if (StringUtils.isNotEmpty(displayElements.getLocality())) {
                type = TemplateType.LOCALITY_CENTER;
            } else if (StringUtils.isNotEmpty(displayElements.getPostalCode())) {
                type = TemplateType.ZIP_CENTER;
            } else if (StringUtils.isNotEmpty(displayElements.getCity())) {
                type = TemplateType.CITY_CENTER;
            } else if (StringUtils.isNotEmpty(displayElements.getCounty())) {
                type = TemplateType.COUNTY_CENTER;
            } else if (StringUtils.isNotEmpty(displayElements.getState())) {
                type = TemplateType.STATE_CENTER;
            }
        }

        return type;
    }

    /**
     * Picks which localized name of an admin level to show: the original wins when any display
     * language lists it, otherwise the candidate most similar to the standardized name is used,
     * and the original is used when nothing qualifies. For example, with candidates 'Roma' and
     * 'Rome' and the standardized name 'Rome', 'Rome' scores 1.0 against 0.75 for 'Roma'.
     */
    private static String pickDisplayName(String original, String admin, RichAddress richAddress, NormalizeName stdName, List<String> languages) {
        String finalOne = null;
        // Starting far below any similarity score means the first candidate compared is always
        // taken as the current best.
        float minDist = Integer.MIN_VALUE;
        if (CollectionUtils.isNotEmpty(languages) && null != richAddress) {
            for (String lan : languages) {
                // For an address in Moldova, Romanian is looked up under the Moldovan language
                // code.
                if (lan.equalsIgnoreCase(ACLanguage.ROMANIAN.getLanguage()) && richAddress.getCountry() == ACCountry.MOLDOVA) {
                    lan = ACLanguage.MOLDOVAN.getLanguage();
                }
                try {
                    String[] tmpCandidates = RichAddressHelper.getValue(admin, richAddress, lan);
                    if (ArrayUtils.isEmpty(tmpCandidates)) {
                        continue;
                    }

                    // The original is returned at once when this language lists it, or when the
                    // best pick from an earlier language is already the original.
                    if (ArrayUtils.contains(tmpCandidates, original) || (null != finalOne && finalOne.equals(original))) {
                        return original;
                    }

                    // Without a standardized name there is nothing to compare against, so this
                    // language adds no candidates.
                    if (null == stdName || StringUtils.isBlank(stdName.getOriginalName())) {
                        continue;
                    }
                    // Candidates from all languages compete together; a later tie does not replace
                    // the earlier pick, because the comparison is strict.
                    for (String tmpCandidate : tmpCandidates) {
                        float dist = stringDistance.getDistance(stdName.getOriginalName(), tmpCandidate);
                        if (dist > minDist) {
                            minDist = dist;
                            finalOne = tmpCandidate;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (null != finalOne) {
            return finalOne;
        }
        return original;
    }


    /**
     * Builds the elements for a geocoded address: most parts come from the original address and
     * are localized through pickDisplayName, the state comes from the matched address, and the
     * door number, country code and postal code are copied as they are.
     */
    private static DisplayElements buildDisplayElements(GeoCodedAddress geoCodedAddress, Locale locale, LanguageContext languageContext, StdAddress std) {
        ACCountry acCountry = geoCodedAddress.getAddress().getCountry();
        List<String> displayLanguages = getDisplayLanguages(locale, languageContext, acCountry);
        RichAddress richAddress = geoCodedAddress.getRichAddress();
        // When the original address is missing, it is set on the GeoCodedAddress from the matched
        // address, so later calls find it already there.
        if (null == geoCodedAddress.getOriginalAddress()) {
            geoCodedAddress.setOriginalAddress(new StdAddress(geoCodedAddress.getAddress()));
        }
        StdAddress original = geoCodedAddress.getOriginalAddress();
        DisplayElements elements = new DisplayElements();

        elements.setDoorNum(original.getDoor() != null ? original.getDoor().getOriginalName() : null);
        elements.setStreet(original.getStreet() != null ? pickDisplayName(original.getStreet().getOriginalName(), "street", richAddress, std == null ? null : std.getStreet(), displayLanguages) : null);
        elements.setxStreet(original.getXstreet() != null ? pickDisplayName(original.getXstreet().getOriginalName(), "xstreet", richAddress, std == null ? null : std.getXstreet(), displayLanguages) : null);
        elements.setCity(original.getCity() != null ? pickDisplayName(original.getCity().getOriginalName(), "city", richAddress, std == null ? null : std.getCity(), displayLanguages) : null);
        String state = null;
        if (geoCodedAddress.getAddress().getState() != null) {
            // The state is taken from the matched address rather than the original one, and its
            // current rich state record supplies the candidate names.
            RichState richState = RichStateNameUtil.getInstance().getCurrentState(geoCodedAddress.getAddress().getCountry(), geoCodedAddress.getAddress().getState().getOriginalName());

            if ((richState != null) && (CollectionUtils.isNotEmpty(richState.getOfficialNames()))) {
                // A temporary rich address holding only the country and this state makes
                // pickDisplayName draw its candidates from the current state record.
                RichAddress rAdd = new RichAddress();
                rAdd.setCountry(richAddress != null ? richAddress.getCountry() : acCountry);
                rAdd.setState(richState);
                state = richState.getOfficialNames().get(0) != null ? pickDisplayName(geoCodedAddress.getAddress().getState().getOriginalName(), "state", rAdd, std == null ? null : std.getState(), displayLanguages) : null;
            } else {
                state = geoCodedAddress.getAddress().getState() != null ? pickDisplayName(geoCodedAddress.getAddress().getState().getOriginalName(), "state", richAddress, std == null ? null : std.getState(), displayLanguages) : null;
            }

        }

        // With a rich address, the chosen state may be replaced by an abbreviation; without one,
        // the picked name is used as it is.
        if (state != null) {
            if (richAddress != null) {
                elements.setState(getDisplayStateOrCounty(state, richAddress.getState(), acCountry, displayLanguages));
            } else {
                elements.setState(state);
            }
        }
        elements.setNeighbourhood(original.getNeighbourhood() != null ? pickDisplayName(original.getNeighbourhood().getOriginalName(), "neighbourhood", richAddress, std == null ? null : std.getNeighbourhood(), displayLanguages) : null);
        elements.setLocality(original.getLocality() != null ? pickDisplayName(original.getLocality().getOriginalName(), "locality", richAddress, std == null ? null : std.getLocality(), displayLanguages) : null);

        elements.setSubLocality(original.getSubLocality() != null ? pickDisplayName(original.getSubLocality().getOriginalName(), "sub_locality", richAddress, std == null ? null : std.getSubLocality(), displayLanguages) : null);
        elements.setCountry(original.getCountry() != null ? original.getCountry().getIso3Name() : null);
        elements.setPostalCode(original.getPostalcode() != null ? original.getPostalcode().getOriginalName() : null);

        // The county is not run through pickDisplayName; only the abbreviation step can change it,
        // and only when a rich address exists.
        String county = original.getCounty() != null ? original.getCounty().getOriginalName() : null;
        if (null != county) {
            if (null != richAddress) {
                elements.setCounty(getDisplayStateOrCounty(county, richAddress.getCounty(), acCountry, displayLanguages, true));
            } else {
                elements.setCounty(county);
            }
        }

        //standardize the xmark by language, falling back to the default "&"
        String xmark = std == null ? null : std.getXmark();
        if (null != locale && StringUtils.isNotEmpty(locale.getLanguage())){
            KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepositoryByLanguage(LanguageCode.getISO6392BLanguageCodeFromLocale(locale));
            if (null != knowledgeRepository) {
                // A known xmark is replaced by its root in the repository for the locale's
                // language; a blank one takes the first standard root. For example, 'and' could
                // become '&' when '&' is its root there.
                RootAliasContainer rootAlias = knowledgeRepository.getStandardXmarksRoot(xmark);
                if (null != rootAlias) {
                    xmark = rootAlias.getRoot();
                } else if (StringUtils.isBlank(xmark)) {
                    if (knowledgeRepository.getStandardXmarksList().size() > 0) {
                        xmark = knowledgeRepository.getStandardXmarksList().get(0).getRoot();
                    }
                }
            }
        }
        // Any xmark still blank here becomes '&', so [xmark] never resolves to an empty string.
        xmark = StringUtils.isBlank(xmark) ? DEFAULT_XMARK : xmark;
        elements.setXmark(xmark);
        return elements;
    }

    private static String getDisplayStateOrCounty(String state, RichState richState, ACCountry acCountry, List<String> displayLanguages) {
        return getDisplayStateOrCounty(state, richState, acCountry, displayLanguages, false);
    }

    /**
     * Returns the state or county name to show; with no rich record the input is returned
     * unchanged.
     */
    private static String getDisplayStateOrCounty(String state, RichState richState, ACCountry acCountry, List<String> displayLanguages, boolean county) {

        if (richState == null) {
            return state;
        }
        List<RichName> richNameAbbrs = richState.getAbbr();
        List<RichName> richNameSyns = richState.getSyno();

        //search state/county name in abbreviation and synonym of different language
        boolean searchName =  !county ? AddressHelper.isDisplayStateCode(acCountry) : AddressHelper.isDisplayCountyCode(acCountry);

        // Only countries configured to show codes get abbreviations: for each display language in
        // order, the shortest abbreviation wins, then the shortest synonym, and the first language
        // with either decides.
        if (searchName) {
            for (String ln : displayLanguages) {
                String result = getShortedNameByLang(richNameAbbrs, ln);
                if (StringUtils.isNotEmpty(result)) {
                    return result;
                }
                result = getShortedNameByLang(richNameSyns, ln);
                if (StringUtils.isNotEmpty(result)) {
                    return result;
                }
            }
        }

        //search state/county ArealName in known display languages.
        if (StringUtils.isEmpty(state)) {
            // Only reached for an empty input name: the first display language with official names
            // supplies one, preferring a name tagged ON.
            for (String ln : displayLanguages) {
                List<RichName> officials = richState.getNames(ln);
                if (CollectionUtils.isEmpty(officials)) {
                    continue;
                }
                // prefer the name tagged ON, otherwise the first one
                for (RichName rn : officials) {
                    if (rn.isTag(AddressNameAttribute.Tag.ON)) {
                        return rn.getName();
                    }
                }
                return officials.get(0).getName();
            }

            //otherwise take the first name found in any display language
            for (String ln : displayLanguages) {
                List<RichName> richNames = richState.getNames(ln);
                if (CollectionUtils.isNotEmpty(richNames)) {
                    state = richNames.get(0).getName();
                    break;
                }
            }
        }

        return state;
    }

    /**
     * Returns the shortest name whose language matches case-insensitively, keeping the earlier
     * name on equal length, or an empty string when none matches; for example 'CA' beats 'Calif.'.
     */
    private static String getShortedNameByLang(List<RichName> richNames, String language) {
        String result = "";
        for (RichName richName : richNames) {
            String name = richName.getName();
            if (StringUtils.equalsIgnoreCase(richName.getLanguage(), language)) {
                if ((StringUtils.isEmpty(result)) || (name.length() < result.length())) {
                    result = name;
                }
            }
        }
        return result;
    }

    /**
     * Builds the elements from POI fields directly; its state and county may then be replaced by
     * display forms found through the cache or an admin-centre search.
     */
    private static DisplayElements buildDisplayElements(POI poi, Locale locale, List<String> displayLanguages) {
        DisplayElements elements = new DisplayElements();

        elements.setDoorNum(poi.getDoorNum());
        // The navigation street is used only when the plain street is null, not when it is empty.
        elements.setStreet(poi.getStreet() != null ? poi.getStreet() : poi.getNavStreet());

        elements.setCity(poi.getCity());
        if (StringUtils.isNotBlank(poi.getState())) {
            ACCountry acCountry = ACCountry.parseBasicCountry(poi.getCountry());
            RichState currentState = RichStateNameUtil.getInstance().getCurrentState(acCountry, poi.getState());
            if (currentState != null && CollectionUtils.isNotEmpty(currentState.getOfficialNames()) && currentState.getOfficialNames().get(0) != null) {
                elements.setState(currentState.getOfficialNames().get(0).getName());
            } else {
                elements.setState(poi.getState());
            }
        }

        // The POI's build-up area is shown as the locality.
        elements.setLocality(poi.getBuildUp());
        elements.setCountry(poi.getCountry());
        elements.setPostalCode(poi.getPostalcode());

        //todo replace doorNum & street with navDoor & navStreet ?

        elements.setPoiName(poi.getName());


        //POI has no abbreviation info, so the rich address is looked up from the search engine
        ACCountry country = poi.getCountry() == null ? null : KnowledgeUtil.getInstance().parseACCountry(poi.getCountry());
        String state = poi.getState();
        String county = poi.getCounty();
        // The cache and the search are skipped for a POI with no parseable country or with neither
        // a state nor a county, so the raw values are kept.
        if ((country != null) && ((state != null) || (county != null))) {
            String stateCache = null;
            String countyCache = null;
            String stateCacheKey = null;
            String countyCacheKey = null;
            //State and county are cached under separate keys.
            if (StringUtils.isNotEmpty(state)) {
                // The names are lowercased with the default locale, and a key holds no language,
                // so later calls in other languages reuse the name cached first.
                stateCacheKey = "state:" + state.toLowerCase() + "," + country.getIso3Name().toLowerCase();
                stateCache = POI_2_ADDR_CACHE.get(stateCacheKey);
            }
            if (StringUtils.isNotEmpty(county)) {
                countyCacheKey = "county:" + county.toLowerCase() + "," + country.getIso3Name().toLowerCase();
                countyCache = POI_2_ADDR_CACHE.get(countyCacheKey);
            }

            // The cache is used only when every non-empty part hits; for example, a state hit with
            // a county miss still searches and overwrites both.
            if (stateCache != null && countyCache != null) {
                state = stateCache;
                county = countyCache;
            } else if (stateCache != null && StringUtils.isEmpty(county)) {
                state = stateCache;
            } else if (countyCache != null && StringUtils.isEmpty(state)) {
                county = countyCache;
            } else {
                //Cache is missed.
                Address address = new Address();
                address.setCountry(poi.getCountry());
                address.setCounty(poi.getCounty());
                address.setState(poi.getState());
                // The region cache comes from the country's first configured language, so this
                // lookup does not depend on the display languages.
                StdAddress std = new StdAddress(address, StdCacheManager.getRegionCache(country, country.getLanguages().get(0)));
                try {
                    Query query = null;
                    // A county query takes precedence when the POI has a county; the first
                    // matching centre document supplies both the state and the county records.
                    if (StringUtils.isNotEmpty(poi.getCounty())) {
                        query = new AdminExactQueryBuilder().buildCountyQuery(std, ACLanguage.parse(LanguageConfigHelper.getSearchedLanguage(country)), AddressSchema.getAdminCenterSchemaName());
                    } else if (StringUtils.isNotEmpty(poi.getState())) {
                        query = new AdminExactQueryBuilder().buildStateQuery(std, AddressSchema.getAdminCenterSchemaName());
                    }
                    //todo why not use the geo coding?
                    List<Document> stateDocs = AreaAddressSearcherFactory.getAddressAdminSearcher().getCenterDocs(query);
                    // Nothing is cached when no document matches or the search throws, so the next
                    // call with this POI searches again, and the raw names are kept.
                    if (CollectionUtils.isNotEmpty(stateDocs)) {
                        RichAddress richAdd = Doc2RichAddressHelper.getRichAddress(stateDocs.get(0));
                        if (StringUtils.isNotEmpty(state)) {
                            state = getDisplayStateOrCounty(state, richAdd.getState(), country, displayLanguages);
                            POI_2_ADDR_CACHE.put(stateCacheKey, state);
                        }
                        if (StringUtils.isNotEmpty(county)) {
                            county = getDisplayStateOrCounty(county, richAdd.getCounty(), country, displayLanguages, true);
                            POI_2_ADDR_CACHE.put(countyCacheKey, county);
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }
        // The state and county worked out in this block are the values the elements carry on
        // return.
        elements.setState(state);
        elements.setCounty(county);
        return elements;
    }

    /**
     * Substitutes every placeholder with its element value or an empty string; empty values leave
     * separators behind for trim to remove. The filter hides the door, street, cross street, city,
     * state, postal code, country, locality and county, but never the neighbourhood, sub-locality
     * or POI name.
     */
    private static String format(String templateStr, DisplayElements displayElements, DisplayFilter displayFilter,List<String> languages, Locale locale) {

        // Excluding the street also hides the door number, while excluding only the door keeps the
        // street.
        String doorNum = displayFilter == null || !displayFilter.isStreetExcluded() && !displayFilter.isDoorExcluded() ? displayElements.getDoorNum() != null ? displayElements.getDoorNum() : "" : "";
        String street = displayFilter == null || !displayFilter.isStreetExcluded() ? displayElements.getStreet() != null ? displayElements.getStreet() : "" : "";
        String xStreet = displayFilter == null || !displayFilter.isStreetExcluded() ? displayElements.getxStreet() != null ? displayElements.getxStreet() : "" : "";
        templateStr = StringUtils
                .replace(StringUtils
                        .replace(StringUtils
                                        .replace(templateStr, KEY_DOOR, doorNum),
                                KEY_CROSS_STREET, xStreet)
                        , KEY_STREET, street);

        String city = displayFilter == null || !displayFilter.isCityExcluded() ? displayElements.getCity() != null ? displayElements.getCity() : "" : "";
        templateStr = StringUtils.replace(templateStr, KEY_CITY, city);


        String state = displayFilter == null || !displayFilter.isStateExcluded() ? displayElements.getState() != null ? displayElements.getState() : "" : "";
        templateStr = StringUtils.replace(templateStr, KEY_STATE, state);

        String zip = displayFilter == null || !displayFilter.isPostalCodeExcluded() ? displayElements.getPostalCode() != null ? displayElements.getPostalCode() : "" : "";
        templateStr = StringUtils.replace(templateStr, KEY_POSTAL_CODE, zip);

        // Both stay empty when the country is missing or excluded, so [country_code] and
        // [country_name] then vanish.
        String field = "";
        String countryName = "";
        if (StringUtils.isNotEmpty(displayElements.getCountry()) && (displayFilter == null || !displayFilter.isCountryExcluded())) {
            ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(displayElements.getCountry());

            field = acCountry.getIso3Name();
            // The country name comes from the first display language that has one, and otherwise
            // from the country's first configured language.
            for (String ln : languages) {
                countryName = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository()
                        .getCountryName(field, ln);
                if (StringUtils.isNotBlank(countryName)) {
                    break;
                }
            }
            //when provided languages are different with represented languages of the country, then countryName by default using the first language of country config file.
            if (StringUtils.isBlank(countryName)) {
                countryName = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository().getCountryName(field, acCountry.getLanguages().get(0).getLanguage());
            }
            countryName = countryName == null ? "" : countryName;
        }
        templateStr = StringUtils.replace(templateStr, KEY_COUNTRY_NAME, countryName);
        templateStr = StringUtils.replace(templateStr, KEY_COUNTRY_CODE, field);

        String neighbourhood = displayElements.getNeighbourhood() != null ? displayElements.getNeighbourhood() : "";
        templateStr = StringUtils.replace(templateStr, KEY_NEIGHBOURHOOD, neighbourhood);

        String locality = displayFilter == null || !displayFilter.isLocalityExcluced() ? (displayElements.getLocality() != null ? displayElements.getLocality() : "" ) : "";
        templateStr = StringUtils.replace(templateStr, KEY_LOCALITY, locality);

        String subLoc = displayElements.getSubLocality() != null ? displayElements.getSubLocality() : "";
        templateStr = StringUtils.replace(templateStr, KEY_SUB_LOCALITY, subLoc);


        String county = displayFilter == null || !displayFilter.isCountyExcluded() ? (displayElements.getCounty() != null ? displayElements.getCounty() : "" ): "";
        templateStr = StringUtils.replace(templateStr, KEY_COUNTY, county);

        String poiName = displayElements.getPoiName() == null ? "" : displayElements.getPoiName();
        templateStr = StringUtils.replace(templateStr, KEY_POI_NAME, poiName);
        
        
        // The comma follows the locale, not the display languages, so an Arabic locale gets the
        // Arabic comma for every line.
        templateStr = StringUtils.replace(templateStr, KEY_COMMA, getComma(locale));

        templateStr = StringUtils.replace(templateStr, KEY_XMARK, displayElements.getXmark());

        return templateStr;
    }

    /**
     * Removes the traces of empty placeholders. For example, '  , Main St ,, Springfield ()' loses
     * its leading separators, then '()', then the space before the commas, then the doubled comma,
     * and ends as 'Main St, Springfield'.
     */
    private static String trim(String text) {
        Matcher matcher = TRIM_PATTERN.matcher(text);
        if (matcher.matches()) {
            text = matcher.group(1);
        }
        // Empty brackets go first, so the separator-collapsing steps below see the commas on
        // either side of them.
        text = EMPTY_BRACKET_TRIM_PATTERN.matcher(text).replaceAll("");

        //in the KR region a comma surrounded by spaces becomes a single space
        if (Region.is(Region.KR)) text = PRE_SUF_SPACE_TRIM_PATTERN.matcher(text).replaceAll(" ");
        // Spaces before commas must go before the runs of separators are collapsed; otherwise ' ,'
        // inside 'a , , b' would not be seen as one run.
        String preSpace = PRE_SPACE_TRIM_PATTERN.matcher(text).replaceAll("$1");

        String mutiSpaceTrim = MULTIPLE_SPACE_TRIM_PATTERN.matcher(preSpace).replaceAll(" ");
        // Each run of separators keeps only its first one, which keeps the first comma type seen
        // in a run.
        String result = EMPTY_ENTRY_TRIM_PATTERN.matcher(mutiSpaceTrim).replaceAll("$1");
        result = result.trim();
        // Only one trailing ASCII comma or Arabic comma is stripped; other trailing separators
        // stay.
        result = result.replaceFirst(",$", "").replaceFirst("\u060C$", "");
        // The earlier steps can leave a separator at the front, so the leading run is stripped
        // once more.
        matcher = TRIM_PATTERN.matcher(result);
        if (matcher.matches()) {
            result = matcher.group(1);
        }
        result = result.trim();
        return result;
    }


    /**
     * Return how address display string is generated in the given template type.
     * How template format for the address display, Ex [street] [door] [locality], [city]
     * If not template exist in config, then return null.
     */
    public static List<Tag> getTagList(ACCountry country, ACLanguage language,
                                       TemplateType templateType) {
        // Countries without their own template give null rather than a default one; the locale is
        // built from the two-letter language and country codes.
        String template = DisplayFormatterTemplate.getInstance()
                .getTemplateNoDefault(
                        new Locale(LanguageCode.getISO2LanguageCode(language.getLanguage()),
                                country.getIso2Name()), templateType,
                        country.getIso3Name(), AddressLine.one);
        if (StringUtils.isEmpty(template)) {
            return null;
        }
        List<Tag> result = new ArrayList<>();
        // Placeholders are read in template order, so '[street] [door][comma] [city]' gives
        // STREET, DOOR, CITY; a placeholder with no mapping, such as [neighbourhood], is added as
        // Tag.UNKNOWN.
        Matcher m = KEY_WORD_PATTERN.matcher(template);
        String key;
        while (m.find()) {
            key = m.group(1);
            if (!KEY_COMMA.equalsIgnoreCase(key) && !KEY_XMARK.equalsIgnoreCase(key)) {
                Tag tag = getTag(key);
                if (null != tag) {
                    result.add(tag);
                }
            }
        }
        return result;
    }

    /**
     * Return the mapping between tag list and template type for all the template type support.
     */
    public static Map<TemplateType, List<Tag>> getTagList(ACCountry country, ACLanguage language,
                                                          TemplateType... templateTypes) {
        // Types with no template of their own are left out of the map rather than mapped to null.
        Map<TemplateType, List<Tag>>
                result = new HashMap<>();
        List<Tag> tagList;
        for (TemplateType templateType : templateTypes) {
            tagList = getTagList(country, language, templateType);
            if (tagList != null) {
                result.put(templateType, tagList);
            }
        }
        return result;
    }

    /**
     * Return the mapping between tag list and template type for all the template type support
     * in this config file.
     */
    public static Map<TemplateType, List<Tag>> getAllTagList(ACCountry country, ACLanguage language) {
        // Tries every TemplateType, so the map holds only the types this country has its own
        // templates for.
        return getTagList(country, language, TemplateType.values());
    }

    /**
     * Convert a tag string to a tag list.
     */
    public static List<Tag> toTagList(String tagStr) {
        List<Tag> result = new ArrayList<>();
        if (StringUtils.isEmpty(tagStr)) {
            return result;
        }

        // Splits on commas, pipes, ampersands and spaces, and each part must keep its brackets to
        // match; '[street],[city]|[foo]' gives STREET, CITY, while the unknown part is dropped.
        String[] tags = StringUtils.split(tagStr, ",|& ");
        if (tags.length == 0) {
            return result;
        }
        Tag tag;
        for (String s : tags) {
            tag = getTag(s);
            if (!tag.equals(Tag.UNKNOWN)) {
                result.add(tag);
            }
        }
        return result;
    }

    /**
     * Trims the key and matches it against the placeholders; most matches ignore case, but
     * [county] and [sub_locality] must match exactly, and anything else, including an empty key,
     * gives UNKNOWN.
     */
    public static Tag getTag(String key) {
        String tag = key.trim();
        if (StringUtils.isEmpty(key)) {
            return Tag.UNKNOWN;
        }

        // Both country placeholders map to COUNTRY, and [poi_name] maps to BRAND.
        if (tag.equalsIgnoreCase(KEY_DOOR)) {
            return Tag.DOOR;
        } else if (tag.equalsIgnoreCase(KEY_STREET)) {
            return Tag.STREET;
        } else if (tag.equalsIgnoreCase(KEY_CROSS_STREET)) {
            return Tag.XSTREET;
        } else if (tag.equalsIgnoreCase(KEY_CITY)) {
            return Tag.CITY;
        } else if (tag.equalsIgnoreCase(KEY_STATE)) {
            return Tag.STATE;
        } else if (tag.equalsIgnoreCase(KEY_POSTAL_CODE)) {
            return Tag.ZIP;
        } else if (tag.equalsIgnoreCase(KEY_COUNTRY_NAME)
                || key.equalsIgnoreCase(KEY_COUNTRY_CODE)) {
            return Tag.COUNTRY;
        } else if (tag.equals(KEY_COUNTY)) {
            return Tag.COUNTY;
        } else if (tag.equals(KEY_SUB_LOCALITY)) {
            return Tag.SUBLOCALITY;
        } else if (tag.equalsIgnoreCase(KEY_LOCALITY)) {
            return Tag.LOCALITY;
        } else if (tag.equalsIgnoreCase(KEY_POI_NAME)) {
            return Tag.BRAND;
        } else {
            return Tag.UNKNOWN;
        }
    }


    /**
     * These three checks are plain substring tests on the placeholder and are false for a null or
     * empty template.
     */
    public static boolean containsCounty(String template) {
        if (StringUtils.isEmpty(template)) {
            return false;
        }
        return template.contains(KEY_COUNTY);
    }


    public static boolean containsState(String template) {
        if (StringUtils.isEmpty(template)) {
            return false;
        }
        return template.contains(KEY_STATE);
    }


    public static boolean containsCountryName(String template) {
        if (StringUtils.isEmpty(template)) {
            return false;
        }
        return template.contains(KEY_COUNTRY_NAME);
    }


    /**
     * Chooses by the locale's two-letter language: Arabic, Chinese and Japanese get their own
     * comma, and every other language, or a null locale, gets ','.
     */
    private static String getComma(Locale locale) {
        if (null != locale) {
            if (LanguageCode.getISO2LanguageCode(ACLanguage.ARABIC.getLanguage()).equals(LanguageCode.getISO2LanguageCodeFromLocale(locale))) {
                return ARABIC_COMMA;
            }
            if (LanguageCode.getISO2LanguageCode(ACLanguage.CHINESE.getLanguage()).equals(LanguageCode.getISO2LanguageCodeFromLocale(locale))) {
                return CHINESE_COMMA;
            }
            if (LanguageCode.getISO2LanguageCode(ACLanguage.JAPANESE.getLanguage()).equals(LanguageCode.getISO2LanguageCodeFromLocale(locale))) {
                return JAPANESE_COMMA;
            }
        }
        return DEFAULT_COMMA;
    }

    /**
     * Matches one bracketed word such as '[city]' and captures it with its brackets, the form
     * getTag expects.
     */
    private static Pattern KEY_WORD_PATTERN = Pattern.compile("(\\[\\w+\\])");
}
