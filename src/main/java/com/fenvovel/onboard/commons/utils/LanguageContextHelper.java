/*
 * Builds LanguageContext objects, which hold ordered primary, secondary and display language codes
 * for a search, from the countries in play, the client locale and the script of the query. The
 * main path first takes countries from a TagCandidate, or from countries near the position if the
 * candidate gives none. It then gathers their official languages (per street region for Canada in
 * the NA region) and their transliteration languages. Next it either applies the strict
 * single-language rule or runs setSearchLanguages and then setDisplayLanguages. The script of the
 * query is detected by a charset detector and mapped to Russian, Greek or Arabic, and this steers
 * both the search order and the display choice. Display-only contexts for a search country and a
 * location country are kept in a shared 16-entry LRU cache, keyed by locale language, query
 * languages and both countries.
 */
package com.fenvovel.onboard.commons.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.helper.StreetRegion;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.command.parser.ParsingCommand;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.search.commons.language.WritingSystem;
import com.fenvovel.search.knowledge.util.CharsetDetectorKnowledge;
import com.fenvovel.search.knowledge.util.CharsetEnum;
import com.fenvovel.search.knowledge.util.CharsetKnowledge;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;
import com.fenvovel.search.knowledge.util.TransliterationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The helper class to generate language context.
 *
 */
public class LanguageContextHelper {

    /**
     * Three-letter English code, appended as a fallback search or display language in several
     * branches below.
     */
    private static final String ENG = ACLanguage.ENGLISH.getLanguage();
    /**
     * Used only by generateDisplayLanguageContext and shared across threads.
     * ConcurrentLinkedHashMap with its default weigher counts each entry as 1, so at most 16
     * contexts are kept and the least recently used one is evicted first.
     */
    private static ConcurrentMap<String, LanguageContext> displayLanguageContextCache = new ConcurrentLinkedHashMap.Builder<String, LanguageContext>()
            .maximumWeightedCapacity(16).build();

    /**
     * Generate search languages and display languages according to the parameters
     * @param position the anchor/location point
     * @param locale the locale passing from the client. The codes are two-letter code(ISO 639-1)
     * @param query the search query. When the query has a specified language, should use it
     * @return the LanguageContext. The search languages and display languages contain three-letter language codes(ISO 639-2b)
     */
    public static LanguageContext generateLanguageContext(GeoCode position, Locale locale, String query,
                                                          TagCandidate candidate) {
        // The timer entry opened here is closed by the pop below, with the built context recorded
        // in between.
        STimer.push(LanguageContext.class.getSimpleName());
        // Both later steps read this same country list.
        List<String> list = getSearchableCountryies(position, candidate);
        List<String> officialLanguages = getOfficialLanguages(list, position, locale, candidate);
        LanguageContext languageContext = null;
        // Strict mode looks only at official languages and the locale; transliteration and query
        // script are not consulted.
        if (FeatureManager.isStrictLanguage()) {
            languageContext = generateStrictLanguageContext(locale, officialLanguages);
        } else {
            List<String> transliteratedLanguages = getTransliteratedLanguages(list);
            languageContext = generateLanguageContext(locale, query, officialLanguages, transliteratedLanguages);
        }
        STimer.info(LanguageContext.class.getSimpleName(), languageContext);
        STimer.pop();
        return languageContext;
    }

    public static LanguageContext generateLanguageContext(GeoCode position, Locale locale, String query,
                                                          ParsedPath parsedPath, boolean isOneBox) {
        return generateLanguageContext(position, locale, query, ParsingCommand.convert2Candidate(parsedPath));
    }

    /**
     * Generate search languages and display languages based on locale and the given country, without a query
     * @param locale the locale passing from the client. The codes are two-letter code(ISO 639-1)
     * @param country the country iso3 used for official languages and transliterated languages
     * @return the LanguageContext. The search languages and the display languages contain three-letter language codes(ISO 639-2b)
     */
    public static LanguageContext generateLanguageContext(Locale locale, String country) {
        // A null query means no query script is detected, so the display choice rests on the
        // locale and the country's lists.
        return generateLanguageContext(locale, null, country);
    }

    /**
     * Generate search languages and display languages according to explicit parameters
     * @param locale the locale passing from the client. The codes are two-letter code(ISO 639-1)
     * @param query the search query. When the query has a specified language, should use it
     * @param country the resolved country iso3. Then this country is used for official languages and transliterated languages
     * @return the LanguageContext. The search languages and the display languages contain three-letter language code(ISO 639-2b)
     */
    public static LanguageContext generateLanguageContext(Locale locale, String query, String country) {
        STimer.push(LanguageContext.class.getSimpleName());
        // The official and transliterated languages of this single country are copied into fresh
        // lists before the shared builder runs.
        LanguageContext languageContext = generateLanguageContext(locale, query,
                new ArrayList<>(OfficialLanguageUtil.getOfficialLanguages(country)),
                new ArrayList<>(TransliterationUtil.getSupportedTLLang(country)));
        STimer.info(LanguageContext.class.getSimpleName(), languageContext);
        STimer.pop();
        return languageContext;
    }

    /**
     * Returns iso3 codes in order. A candidate country that parses is used alone; otherwise the
     * candidate's knowledge countries are used. A candidate country that does not parse leaves the
     * list empty and does not fall through to the knowledge countries.
     */
    private static List<String> getSearchableCountryies(GeoCode position, TagCandidate candidate) {
        List<String> list = new ArrayList<>();
        if (candidate != null) {
            if (StringUtils.isNotEmpty(candidate.getCountry())) {
                ACCountry parseACCountry = KnowledgeUtil.getInstance().parseACCountry(candidate.getCountry());
                if (parseACCountry != null) {
                    list.add(parseACCountry.getIso3Name());
                }
            } else if (CollectionUtils.isNotEmpty(candidate.getCountriesFromKnowledge())) {
                for (ACCountry country : candidate.getCountriesFromKnowledge()) {
                    list.add(country.getIso3Name());
                }
            }
        }

        // An empty list after the candidate step, including the case of a null candidate, triggers
        // the nearby-country lookup around the position. If that also finds nothing, the result
        // stays empty.
        if (CollectionUtils.isEmpty(list)) {
            Collection<ACCountry> nearByCountries = SearcherFactory.getAdminSearcher().getNearByCountries(position);
            if (CollectionUtils.isNotEmpty(nearByCountries)) {
                for (ACCountry country : nearByCountries) {
                    list.add(country.getIso3Name());
                }
            }
        }
        return list;
    }

    /**
     * Generate language context when feature manager setting strict language is on.<br/>
     * Firstly, try to set call phone request Locale as display language.<br/>
     * If failed to set call phone request Locale as display language, try to set first element of official languages as display language.
     * @param locale Call phone request Locale, null if not provide
     * @param officialLanguages the official languages, may be empty
     * @return LanguageContext
     */
    public static LanguageContext generateStrictLanguageContext(Locale locale, List<String> officialLanguages) {
        LanguageContext languageContext = new LanguageContext();
        // The assert only runs with assertions enabled. An empty list gives empty primary and
        // display languages.
        assert officialLanguages != null;
        if (officialLanguages.isEmpty()) {
            languageContext.setPrimaryLanguages(new ArrayList<String>());
            languageContext.setDisplayLanguages(new ArrayList<String>());
            return languageContext;
        }
        // Example: with official [A, B], a locale mapping to B gives B, a locale mapping to C
        // falls back to A, and a null locale gives A.
        String chooseLanguage = officialLanguages.get(0);
        if (locale != null) {
            chooseLanguage = ACLanguage.parse(locale.getLanguage()).getLanguage();
            if (!officialLanguages.contains(chooseLanguage)) {
                chooseLanguage = officialLanguages.get(0);
            }
        }
        // Primary and display always hold the same single language here, and no secondary
        // languages are set.
        languageContext.setPrimaryLanguages(new ArrayList<>(Arrays.asList(chooseLanguage)));
        languageContext.setDisplayLanguages(new ArrayList<>(Arrays.asList(chooseLanguage)));
        return languageContext;
    }

    /**
     * Merges official languages over the countries in list order, dropping duplicates and keeping
     * first-seen order.
     */
    private static List<String> getOfficialLanguages(List<String> list, GeoCode position, Locale locale,
                                                     TagCandidate candidate) {
        List<String> officialLanguages = new ArrayList<>();
        for (String iso3 : list) {
            // Only in the NA region is Canada resolved below country level. Its official languages
            // are taken for each street region found for the candidate's address, and these are
            // used instead of the country-wide set.
            if (Region.getCurrentRegion() == Region.NA && iso3.equalsIgnoreCase(ACCountry.CANADA.getIso3Name())) {
                List<StreetRegion> streetRegions = getStreetRegions(position, locale, candidate, iso3);
                if (CollectionUtils.isNotEmpty(streetRegions)) {
                    for (StreetRegion streetRegion : streetRegions) {
                        for (String langugue : OfficialLanguageUtil.getOfficialLanguages(KnowledgeUtil.getInstance()
                                .parseACCountry(streetRegion.getCountry()).getIso3Name(),
                                streetRegion.getRegion())) {
                            if (!officialLanguages.contains(langugue)) {
                                officialLanguages.add(langugue);
                            }
                        }
                    }
                } else {
                    // No street region was found, so Canada's country-level official languages are
                    // used.
                    for (String langugue : OfficialLanguageUtil.getOfficialLanguages(iso3)) {
                        if (!officialLanguages.contains(langugue)) {
                            officialLanguages.add(langugue);
                        }
                    }
                }
            } else {
                for (String langugue : OfficialLanguageUtil.getOfficialLanguages(iso3)) {
                    if (!officialLanguages.contains(langugue)) {
                        officialLanguages.add(langugue);
                    }
                }
            }
        }
        return officialLanguages;
    }

    /**
     * Union of transliteration languages over the countries in first-seen order; null or empty
     * sets are skipped.
     */
    private static List<String> getTransliteratedLanguages(List<String> list) {
        Set<String> transliteratedLanguages = new LinkedHashSet<>();
        for (String iso3 : list) {
            Set<String> set = TransliterationUtil.getSupportedTLLang(iso3);
            if (CollectionUtils.isNotEmpty(set)) {
                transliteratedLanguages.addAll(set);
            }
        }
        return new ArrayList<>(transliteratedLanguages);
    }

    /**
     * Builds a STREET geocoding request from the candidate's address parts, the anchor point and
     * the locale, and hands it to StreetRegionConfigHelper to resolve street regions. Without a
     * candidate, only the country is set on the address.
     */
    private static List<StreetRegion> getStreetRegions(GeoCode position, Locale locale, TagCandidate candidate,
                                                       String iso3) {
        Address address = new Address();
        address.setCountry(iso3);
        if (candidate != null) {
            address.setState(candidate.getState(" "));
            address.setCity(candidate.getCity(" "));
            address.setLocality(candidate.getSubCity(" "));
            address.setLocalityOrCity(candidate.getLocalityOrCity(" "));
            address.setPostalcode(candidate.getZip(" "));
        }
        GeoCodingRequest geoCodingRequest = new GeoCodingRequest(address);
        geoCodingRequest.setAnchorpoint(position);
        geoCodingRequest.setLocale(locale);
        //get the StreetRegion for Canada
        geoCodingRequest.setType(GeoCodingRequest.SearchType.STREET);
        return StreetRegionConfigHelper.getStreetRegions(geoCodingRequest);
    }

    /**
     * Shared non-strict builder. The locale is normalized once through ACLanguage.parse and the
     * query's script languages are detected once; both feed the search step and the display step.
     * An empty locale language is treated like a missing locale.
     */
    private static LanguageContext generateLanguageContext(Locale locale, String query,
                                                           List<String> official, List<String> transliterated) {
        LanguageContext lc = new LanguageContext();
        String localeLanguage = null;
        if (locale != null && StringUtils.isNotEmpty(locale.getLanguage())) {
            localeLanguage = ACLanguage.parse(locale.getLanguage()).getLanguage();
        }

        List<String> nonLatinLanguageFromQuery = getNonLatinLanguageFromQuery(query);

        setSearchLanguages(lc, localeLanguage, official, transliterated, nonLatinLanguageFromQuery);
        setDisplayLanguages(lc, localeLanguage, official, transliterated, nonLatinLanguageFromQuery);

        return lc;
    }

    /**
     * Chooses search languages in four cases. With no locale, officials and then transliterated
     * languages are all primary. If the locale is official, officials are primary, and English
     * (unless official) plus transliterated languages are secondary. If the locale is not official
     * and nothing is transliterated, officials are primary, and the locale plus English are
     * secondary. Otherwise the query script decides.
     */
    private static void setSearchLanguages(LanguageContext languageContext, String localeLanguage,
                                           List<String> officialLanguages, List<String> transliteratedLanguages,
                                           List<String> queryLanguage) {
        Set<String> primaryLanguages = new LinkedHashSet<>();
        Set<String> secondaryLanguages = new LinkedHashSet<>();

        if (StringUtils.isEmpty(localeLanguage)) {
            primaryLanguages.addAll(officialLanguages);
            primaryLanguages.addAll(transliteratedLanguages);
        } else {
            primaryLanguages.addAll(officialLanguages);
            if (officialLanguages.contains(localeLanguage)) {
                // The secondary set is still empty at this point, so only primary membership
                // decides whether English is added.
                if (!primaryLanguages.contains(ENG) && !secondaryLanguages.contains(ENG)) {
                    secondaryLanguages.add(ENG);
                }
                secondaryLanguages.addAll(transliteratedLanguages);
            } else {
                if (CollectionUtils.isEmpty(transliteratedLanguages)) {
                    secondaryLanguages.add(localeLanguage);
                    if (!primaryLanguages.contains(ENG) && !secondaryLanguages.contains(ENG)) {
                        secondaryLanguages.add(ENG);
                    }
                } else {
                    boolean needTL = true;
                    // Only Russian or Greek in the query take this branch; an Arabic-only query
                    // goes to the transliteration branch. Example: official [X] (not English),
                    // transliterated [T] and a Cyrillic query give primary [X, Russian] and
                    // secondary [T, English].
                    if (queryLanguage.contains(ACLanguage.RUSSIAN.getLanguage())
                            || queryLanguage.contains(ACLanguage.GREEK.getLanguage())) {
                        //non-Latin query: move the query languages to the end and keep transliterated ones secondary
                        primaryLanguages.removeAll(queryLanguage);
                        // Calling addAll after removeAll appends the query languages even when
                        // none of them was official, so they always end up primary, after the
                        // officials.
                        primaryLanguages.addAll(queryLanguage);
                        secondaryLanguages.addAll(transliteratedLanguages);
                        if (!primaryLanguages.contains(ENG) && !secondaryLanguages.contains(ENG)) {
                            secondaryLanguages.add(ENG);
                        }
                        needTL = false;
                    }
                    if (needTL) {
                        // A Latin or Arabic query with transliteration available puts
                        // transliterated languages and English into the primary set. Example:
                        // official [X] and transliterated [T] give primary [X, T, English] with
                        // nothing secondary.
                        primaryLanguages.addAll(transliteratedLanguages);
                        if (!primaryLanguages.contains(ENG)) {
                            primaryLanguages.add(ENG);
                        }
                    }
                }
            }
        }

        // The copies keep LinkedHashSet order. A language that is both official and transliterated
        // can appear in both lists.
        languageContext.setPrimaryLanguages(new ArrayList<>(primaryLanguages));
        languageContext.setSecondaryLanguages(new ArrayList<>(secondaryLanguages));
    }

    /**
     * Orders display languages. Strict mode keeps one language. Otherwise a non-Latin query script
     * picks official languages written in that script first; without a query, the locale and its
     * writing system lead. When a match is found, the remaining officials, transliterated
     * languages and English are appended at the end.
     */
    private static void setDisplayLanguages(LanguageContext languageContext, String localeLanguage,
                                            List<String> officialLanguages, List<String> transliteratedLanguages,
                                            List<String> queryLanguage) {
        Set<String> displayLanguages = new LinkedHashSet<>();

        if (FeatureManager.isStrictLanguage()) {
            // Same rule as generateStrictLanguageContext, except that an empty official list
            // leaves the display list empty.
            if (StringUtils.isNotEmpty(localeLanguage) && officialLanguages.contains(localeLanguage)) {
                displayLanguages.add(localeLanguage);
            } else if (CollectionUtils.isNotEmpty(officialLanguages)) {
                displayLanguages.add(officialLanguages.get(0));
            }

            languageContext.setDisplayLanguages(new ArrayList<>(displayLanguages));
            return;
        }

        // flag records whether some official language shares the script picked from the query or
        // the locale, and it decides which tail is appended at the end.
        boolean flag = false;
        if (CollectionUtils.isNotEmpty(queryLanguage)) {
            // Only Cyrillic, Greek and Arabic scripts are kept. The loop stops at the first script
            // that has a matching official language, and that script adds at most two languages.
            Set<WritingSystem> queryWritingSystems = getQueryWritingSystem(queryLanguage);
            for (WritingSystem wSystem : queryWritingSystems) {
                flag = getDisplayLsFromOffical(displayLanguages, wSystem, officialLanguages);
                if (flag) {
                    break;
                }
            }
            // Two script matches are narrowed to the locale alone when the locale is itself
            // official. Example: officials [A, B] both in Cyrillic, a Cyrillic query and locale B
            // start the display as [B]; the tail then appends A, the transliterated languages and
            // English.
            if (flag && displayLanguages.size() > 1 && StringUtils.isNotEmpty(localeLanguage)
                    && officialLanguages.contains(localeLanguage)) {
                displayLanguages.clear();
                displayLanguages.add(localeLanguage);
            }

            // When no official language is in the query's script, the locale leads and only the
            // officials follow it.
            if (!flag && StringUtils.isNotEmpty(localeLanguage)) {
                displayLanguages.add(localeLanguage);
            }
        } else {
            if (StringUtils.isNotEmpty(localeLanguage)) {
                // Reassigns the local list, so every later use in this call, including the tail,
                // sees the writing-system order.
                officialLanguages = com.fenvovel.search.commons.language.LanguageUtil
                        .sortByWritingSystem(officialLanguages);

                WritingSystem localeWritingSytem = WritingSystem.getWritingSystem(localeLanguage);
                // flag stays false on this branch, so only the sorted officials follow HEX.
                if (WritingSystem.Hebrew.equals(localeWritingSytem)) {
                    //a Hebrew locale is displayed as HEX
                    displayLanguages.add(ACLanguage.HEX.getLanguage());
                } else {
                    displayLanguages.add(localeLanguage);
                    // A Latin locale returns early with its own order and never reaches the shared
                    // tail.
                    if (WritingSystem.Latin.equals(localeWritingSytem)) {
                        // An English locale gives [English, transliterated..., officials...].
                        // Another Latin locale L gives [L, Latin-script officials up to and
                        // including English, transliterated..., English, remaining officials].
                        if (ACLanguage.ENGLISH.getLanguage().equals(localeLanguage)) {
                            addLanguages(displayLanguages, transliteratedLanguages);
                        } else {
                            getLocaleDisplayLsFromOffical(displayLanguages, localeWritingSytem, officialLanguages);
                            addLanguages(displayLanguages, transliteratedLanguages);
                            addLanguage(displayLanguages, ENG);
                        }
                        //append the remaining official languages
                        addLanguages(displayLanguages, officialLanguages);

                        languageContext.setDisplayLanguages(new ArrayList<>(displayLanguages));
                        return;
                    }
                    // For other locale scripts, flag is true when an official language shares the
                    // locale's script, and that brings in the transliterated languages and English
                    // in the tail.
                    flag = getLocaleDisplayLsFromOffical(displayLanguages, localeWritingSytem, officialLanguages);
                }
            }
        }
        // The tail after a match is officials in writing-system order, then transliterated
        // languages, then English, skipping any already present.
        if (flag) {
            addLanguages(displayLanguages,
                    com.fenvovel.search.commons.language.LanguageUtil.sortByWritingSystem(officialLanguages));
            addLanguages(displayLanguages, transliteratedLanguages);
            addLanguage(displayLanguages, ENG);
        } else {
            // With no match, or with neither a query script nor a locale, only the officials are
            // appended, in the order the list holds at this point.
            addLanguages(displayLanguages, officialLanguages);
        }

        languageContext.setDisplayLanguages(new ArrayList<>(displayLanguages));
    }

    /**
     * Adds, in list order, the official languages written in the locale's script and reports
     * whether any matched. Adding English ends the scan, so Latin-script officials after English
     * are left to the caller's later steps.
     */
    private static boolean getLocaleDisplayLsFromOffical(Set<String> localeDisplayLs, WritingSystem localeWs,
                                                         List<String> offical) {
        boolean flag = false;
        if (localeDisplayLs != null && localeWs != null && !CollectionUtils.isEmpty(offical)) {
            for (String ls : offical) {
                WritingSystem ws = WritingSystem.getWritingSystem(ls);
                if (localeWs.equals(ws)) {
                    addLanguage(localeDisplayLs, ls);
                    flag = true;
                    if (ACLanguage.ENGLISH.getLanguage().equalsIgnoreCase(ls)) {
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Works like getLocaleDisplayLsFromOffical, but stops once the target set holds more than one
     * language, counting any entries added earlier.
     */
    private static boolean getDisplayLsFromOffical(Set<String> localeDisplayLs, WritingSystem wSystem,
                                                   List<String> offical) {
        boolean flag = false;
        if (localeDisplayLs != null && wSystem != null && !CollectionUtils.isEmpty(offical)) {
            for (String ls : offical) {
                WritingSystem ws = WritingSystem.getWritingSystem(ls);
                if (wSystem.equals(ws)) {
                    addLanguage(localeDisplayLs, ls);
                    flag = true;
                    if (localeDisplayLs.size() > 1) {
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Any script other than Cyrillic, Greek or Arabic is dropped; an empty result makes the
     * caller's loop do nothing.
     */
    private static Set<WritingSystem> getQueryWritingSystem(List<String> queryLanguage) {
        Set<WritingSystem> querySet = new HashSet<>();
        for (String ls : queryLanguage) {
            WritingSystem ws = WritingSystem.getWritingSystem(ls);
            if (WritingSystem.Cyrillic.equals(ws)) {
                querySet.add(WritingSystem.Cyrillic);
            } else if (WritingSystem.Greek.equals(ws)) {
                querySet.add(WritingSystem.Greek);
            } else if (WritingSystem.Arabic.equals(ws)) {
                querySet.add(WritingSystem.Arabic);
            }
        }
        return querySet;
    }

    /**
     * Appends in list order and ignores null arguments.
     */
    private static void addLanguages(Set<String> all, List<String> addition) {
        if (all != null && addition != null) {
            for (String addItem : addition) {
                if (!all.contains(addItem)) {
                    all.add(addItem);
                }
            }
        }
    }

    /**
     * Null or empty codes are ignored.
     */
    private static void addLanguage(Set<String> all, String addition) {
        if (all != null && StringUtils.isNotEmpty(addition) && !all.contains(addition)) {
            all.add(addition);
        }
    }

    /**
     * Each Cyrillic, Greek or Arabic charset entry reported for the query adds Russian, Greek or
     * Arabic respectively, so a language can repeat; other charsets add nothing. An empty query,
     * or an IOException from detection, gives an empty list.
     */
    private static List<String> getNonLatinLanguageFromQuery(String query) {
        List<String> queryLanguage = new ArrayList<>();
        if (StringUtils.isEmpty(query)) {
            return queryLanguage;
        }
        try {
            List<CharsetKnowledge> list = CharsetDetectorKnowledge.getCharset(query);

            for (CharsetKnowledge ck : list) {
                if (ck.getCharsetEnum() == CharsetEnum.CYRILLIC) {
                    queryLanguage.add(ACLanguage.RUSSIAN.getLanguage());
                } else if (ck.getCharsetEnum() == CharsetEnum.GREEK) {
                    queryLanguage.add(ACLanguage.GREEK.getLanguage());
                } else if (ck.getCharsetEnum() == CharsetEnum.ARABIC) {
                    queryLanguage.add(ACLanguage.ARABIC.getLanguage());
                }
            }
        } catch (IOException e) {
            //ignore
        }

        return queryLanguage;
    }

    /**
     * Moves the languages accepted by isNonLatinLanguage to the end and keeps relative order in
     * both groups. This happens only when local is non-empty and is not one of those languages.
     * Example: [X, Russian, Y, Greek] becomes [X, Y, Russian, Greek].
     */
    private static void putNonLatinLanguageToEnd(List<String> langs, String local) {
        //if local language is non-Latin, the list is left in its original order
        if (StringUtils.isNotEmpty(local) && !isNonLatinLanguage(local)) {
            List<String> nonLatinLangs = new ArrayList<>();
            for (int i = 0; i < langs.size(); ++i) {
                if (isNonLatinLanguage(langs.get(i))) {
                    nonLatinLangs.add(langs.get(i));
                    // Decrementing i after the removal makes the next pass re-read the element
                    // that shifted into this index.
                    langs.remove(i--);
                }
            }
            if (CollectionUtils.isNotEmpty(nonLatinLangs)) {
                langs.addAll(nonLatinLangs);
            }
        }
    }

    private static boolean isNonLatinLanguage(String language) {
        // A code that does not parse is treated as not non-Latin.
        ACLanguage acl = ACLanguage.parse(language);
        if (acl == null) {
            return false;
        }
        return (ACLanguage.RUSSIAN.equals(acl) || ACLanguage.BELARUSIAN.equals(acl) || ACLanguage.UKRAINIAN
                .equals(acl) || ACLanguage.GREEK.equals(acl) || ACLanguage.ARABIC.equals(acl));
    }

    /**
     * Generate display languages of search results
     *
     * @param iso3   the country iso3
     * @return display languages of search results
     */
    public static List<String> generateDisplayLanguages(Locale locale, String query, ServiceRequest request, String iso3) {
        // The empty list is the result when no context is built.
        List<String> displayLanguages = new ArrayList<>();
        LanguageContext languageContext = generateDisplayLanguageContext(locale, query, request, iso3);
        if(languageContext != null){
            displayLanguages = languageContext.getDisplayLanguages();
        }
        return displayLanguages;
    }

    /**
     * Generate display languages of search results
     * 
     * @param searchCountry
     *            the search country iso3
     * @param locationCountry
     *            the location country iso3
     * @return display languages of search results
     */
    public static List<String> generateDisplayLanguages(Locale locale, String query, String searchCountry,
            String locationCountry) {
        List<String> displayLanguages = new ArrayList<>();
        LanguageContext languageContext = generateDisplayLanguageContext(locale, query, searchCountry, locationCountry);
        if (languageContext != null) {
            displayLanguages = languageContext.getDisplayLanguages();
        }
        return displayLanguages;
    }

    /**
     * Generate display language context
     *
     * @param iso3Name the country iso3
     * @return display language context, where only display languages set
     */
    public static LanguageContext generateDisplayLanguageContext(Locale locale, String query, ServiceRequest request,
            String iso3Name) {
        String csCountry = null;
        // The request's location country is passed on as the search country, and iso3Name as the
        // location country. Without a location country, the search country is null.
        if (request != null && request.getLocationContext() != null && request.getLocationContext().getAcCountry() != null) {
            csCountry = request.getLocationContext().getAcCountry().getIso3Name();
        }
        return generateDisplayLanguageContext(locale, query, csCountry, iso3Name);
    }

    /**
     * Generate display language context
     * 
     * @param searchCountry
     *            the search country iso3
     * @param locationCountry
     *            the location country iso3
     * @return display language context, where only display languages set
     */
    public static LanguageContext generateDisplayLanguageContext(Locale locale, String query, String searchCountry,
            String locationCountry) {
        String localeLanguage = null;
        if (locale != null && StringUtils.isNotEmpty(locale.getLanguage())) {
            localeLanguage = ACLanguage.parse(locale.getLanguage()).getLanguage();
        }
        List<String> queryLanguage = getNonLatinLanguageFromQuery(query);
        // On a hit, the exact instance stored by an earlier call is returned.
        String cacheKey = getDisplayLanguageKey(localeLanguage, queryLanguage, searchCountry, locationCountry);
        LanguageContext languageContext = displayLanguageContextCache.get(cacheKey);
        if (languageContext != null){
            return languageContext;
        } else {
            languageContext = new LanguageContext();
        }
        languageContext.setDisplayLanguages(new ArrayList<String>());
        //generate the display languages based on the search country and location country
        List<String> official = new ArrayList<>(OfficialLanguageUtil.getOfficialLanguages(searchCountry));
        List<String> transliterated = new ArrayList<>(TransliterationUtil.getSupportedTLLang(searchCountry));
        List<String> offcialOfLocationCountry = new ArrayList<>(OfficialLanguageUtil.getOfficialLanguages(locationCountry));
        List<String> transliteratedOfLocationCountry = new ArrayList<>(
                TransliterationUtil.getSupportedTLLang(locationCountry));
        // Search-country lists come first and location-country lists are appended after them, so
        // the search country's languages lead. Duplicates between the two are skipped when added
        // to the display set.
        official.addAll(offcialOfLocationCountry);
        transliterated.addAll(transliteratedOfLocationCountry);
        setDisplayLanguages(languageContext, localeLanguage, official, transliterated, queryLanguage);
        // Concurrent misses on one key each build a context, and the later put replaces the
        // earlier one.
        displayLanguageContextCache.put(cacheKey, languageContext);
        return languageContext;
    }

    /**
     * Example: locale L, query languages [R, G] and countries S and T give "L-R_G-S-T".
     * StringUtils.join writes null parts as empty strings, so a null locale gives "-R_G-S-T".
     */
    static String getDisplayLanguageKey(String locale, List<String> queryLanguage, String searchCountry,
            String locationCountry){
        String commaSeparatedQueryLanguages = StringUtils.join(queryLanguage, "_");
        List<String> keys = Arrays.asList(locale, commaSeparatedQueryLanguages, searchCountry, locationCountry);
        return StringUtils.join(keys, "-");
    }

    /**
     * Generate LanguageContext for CN region: an English locale gives English, any other or
     * null locale Chinese. Primary and display hold that one language.
     */
    public static LanguageContext generateLanguageContextForCN(Locale locale) {
        String language = ACLanguage.CHINESE.getLanguage();
        if (locale != null && Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
            language = ACLanguage.ENGLISH.getLanguage();
        }
        LanguageContext result = new LanguageContext();
        // Arrays.asList lists have a fixed size, unlike the ArrayLists the other builders set, so
        // adding to them throws UnsupportedOperationException.
        result.setPrimaryLanguages(Arrays.asList(language));
        result.setDisplayLanguages(Arrays.asList(language));
        return result;
    }
}
