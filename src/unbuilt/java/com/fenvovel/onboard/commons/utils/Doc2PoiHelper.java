/*
 * Converts stored Lucene index documents into search result objects by reading named fields, many
 * of which carry a language suffix such as CITY_ENG. doc2Poi is the main path: it chooses a
 * display name through setPoiNameByLanguage and setOfficialName, resolves address fields through
 * the fallback chain in getValueByLanguage, decodes letter-tagged phone strings, and then adds
 * region-specific rich content and open-hours data. retrieveRichPOI instead gathers every name and
 * address value across the country's search languages without choosing one, and doc2SourceGroupPoi
 * only extracts coordinates and category ids. The instance's language context, request locale,
 * byPoiInfo flag and query pair are set by the constructors and setByPoiInfo before conversion,
 * and they decide which language each lookup tries first.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.Period;
import com.fenvovel.entity.service.model.common.Price;
import com.fenvovel.entity.service.model.common.TimeRange;
import com.fenvovel.entity.service.model.v4.FacetOpenHours;
import com.fenvovel.entity.service.model.v4.FacetOverview;
import com.fenvovel.entity.service.model.v4.FacetPriceInfo;
import com.fenvovel.entity.service.model.v4.FacetPriceLevel;
import com.fenvovel.entity.service.model.v4.FacetRating;
import com.fenvovel.entity.service.model.v4.Review;
import com.fenvovel.onboard.commons.datatypes.EncodedPhone;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.datatypes.RichPOI;
import com.fenvovel.onboard.commons.datatypes.richattributes.AutoNaviRichContent;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.timedomain.TimeDomainInterval;
import com.fenvovel.onboard.commons.timedomain.TimeDomainNode;
import com.fenvovel.onboard.commons.utils.group.GroupPoiHelper;
import com.fenvovel.onboard.commons.utils.group.SourceGroupPoi;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichCity;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.places.commands.ranking.NameScorer;
import com.fenvovel.search.commons.util.LanguageCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

/**
 * Each instance keeps one language context and an optional query pair, and these shape every
 * conversion it performs.
 */
public class Doc2PoiHelper {
    private static final String UNDERSCORE = "_";
    /**
     * Separator for the PARENT_ID and CHILD_ID_GATHER lists; these values are split on the whole
     * two-character token, not on single characters.
     */
    private static final String DELIMITER_LEVEL1 = "``";
    /**
     * Importance levels that upgrade a CN acronym or wordgram match to LANDMARK_WORDGRAM in
     * doc2Poi.
     */
    private static final EnumSet<PoiImportance> LANDMARKS = EnumSet.of(PoiImportance.NATIONAL, PoiImportance.STATE);
    private static final int AIRPORT_CATEGORY = InsensitiveCategoryHelper.AIRPORT_CATEGORY;
    /**
     * Region defaults for display languages, chosen by the no-argument constructor: CN uses CHI,
     * TW uses CHT, and every other region uses ENG.
     */
    private static final List<String> DEFAULT_LANGS = Arrays.asList("ENG");
    private static final List<String> CN_DEFAULT_LANGS = Arrays.asList("CHI");
    private static final List<String> TW_DEFAULT_LANGS = Arrays.asList("CHT");
    /**
     * Replaced by the Locale constructor or the LanguageContext constructor. Its display languages
     * are the first ones tried for names and address fields.
     */
    private LanguageContext languageContext = new LanguageContext();
    /**
     * When true and a request locale is set, the name fallback in setPoiNameByLanguage uses
     * languages derived from the locale and the POI's country instead of the country's official
     * languages.
     */
    private boolean byPoiInfo;
    private Locale requestLocale;
    /**
     * Handed to NameScorer only when non-empty; realQuery travels along with it.
     */
    private String userQuery;
    private String realQuery;

    /**
     * Sets the region default languages. Every other constructor chains here first, so a null
     * argument elsewhere still leaves this default in place.
     */
    public Doc2PoiHelper() {
        if (Region.is(Region.CN)) {
            languageContext.setDisplayLanguages(CN_DEFAULT_LANGS);
        } else  if (Region.is(Region.TW)) {
            languageContext.setDisplayLanguages(TW_DEFAULT_LANGS);
        } else {
            languageContext.setDisplayLanguages(DEFAULT_LANGS);
        }
    }

    /**
     * A non-null locale replaces the default context with a new one that holds a single ISO
     * 639-2/B code built from the locale's language and country. A null locale keeps the region
     * default and leaves requestLocale unset, which also disables the byPoiInfo override.
     */
    public Doc2PoiHelper(Locale requestLocale) {
        this();
        if (requestLocale != null) {
            this.requestLocale = requestLocale;
            languageContext = new LanguageContext();
            languageContext.setDisplayLanguages(Arrays.asList(LanguageCode.getISO6392BLanguageCode(requestLocale.getLanguage(), requestLocale.getCountry())));
        }
    }

    /**
     * A null context keeps the region default set by the chained constructor.
     */
    public Doc2PoiHelper(LanguageContext languageContext) {
        this();
        if (languageContext != null) {
            this.languageContext = languageContext;
        }
    }

    /**
     * Same language handling as the single-argument form, plus the query pair used to re-select
     * names against user input.
     */
    public Doc2PoiHelper(LanguageContext languageContext, String userQuery, String realQuery) {
        this(languageContext);
        this.userQuery = userQuery;
        this.realQuery = realQuery;
    }

    public Doc2PoiHelper(Locale requestLocale, String userQuery, String realQuery) {
        this(requestLocale);
        this.userQuery = userQuery;
        this.realQuery = realQuery;
    }

    public LanguageContext getLanguageContext() {
        return languageContext;
    }

    /**
     * Builds the lightweight form used for grouping: coordinates plus category ids. The result
     * comes from GroupPoiHelper.borrowInstance(). An entry is added only when CATEGORY_ID_GATHER
     * exists, so a document without it yields a result with nothing added. A missing or
     * non-numeric LATITUDE or LONGITUDE throws NumberFormatException.
     */
    public SourceGroupPoi doc2SourceGroupPoi(Document doc) {
        SourceGroupPoi result = GroupPoiHelper.borrowInstance();
        GeoPoint point = new GeoPoint(Integer.parseInt(doc.get("LATITUDE")),
                Integer.parseInt(doc.get("LONGITUDE")));
        String catIdsGather = doc.get("CATEGORY_ID_GATHER");
        if (catIdsGather != null) {
            // The pipe is escaped because split takes a regex, where a bare pipe means
            // alternation. For example, "12|34" becomes {12, 34}.
            String[] idStrs = catIdsGather.split("\\|");
            int[] categoryIds = new int[idStrs.length];
            for (int i = 0; i < categoryIds.length; i++) {
                categoryIds[i] = Integer.parseInt(idStrs[i]);
            }
            result.add(doc.get("ID"), point.getLat(), point.getLon(), categoryIds);
        }
        return result;
    }

    /**
     * Builds a full POI from one document. Names are resolved first, because the language they
     * settle on is then tried first for every address field. CN-specific rich content and open
     * hours follow, and Lonely Planet attributes are added last, creating facets only when needed.
     */
    public POI doc2Poi(Document doc, MatchType matchType) {
        POI poi = new POI();
        poi.setCountry(doc.get("COUNTRY"));
        poi.setId(doc.get("ID"));
        // Only in the CN region, acronym-prefix and wordgram matches can be upgraded below.
        // Because importances are checked after categories, a document that is both an airport and
        // a NATIONAL or STATE landmark ends up with LANDMARK_WORDGRAM.
        boolean importantFlag = Region.is(Region.CN) && (matchType == MatchType.ACRONYM_PREFIX || matchType == MatchType.WORDGRAM);
        String catIdsGather = doc.get("CATEGORY_ID_GATHER");
        if (catIdsGather != null) {
            String[] idStrs = catIdsGather.split("\\|");
            int[] categoryIds = new int[idStrs.length];
            for (int i = 0; i < categoryIds.length; i++) {
                categoryIds[i] = Integer.valueOf(idStrs[i]);
                if (importantFlag && categoryIds[i] == AIRPORT_CATEGORY) {
                    matchType = MatchType.AIRPORT_WORDGRAM;
                }
            }
            poi.setCategoryIds(categoryIds);
        }
        String[] impStrs = doc.getValues("IMPORTANCE");
        if (impStrs != null && impStrs.length > 0) {
            PoiImportance[] importances = new PoiImportance[impStrs.length];
            for (int i = 0; i < importances.length; i++) {
                // valueOf throws IllegalArgumentException for any stored value that is not a
                // PoiImportance constant.
                importances[i] = PoiImportance.valueOf(impStrs[i]);
                if (importantFlag && LANDMARKS.contains(importances[i])) {
                    matchType = MatchType.LANDMARK_WORDGRAM;
                }
            }
            poi.setImportances(importances);
        }
        poi.setMatchType(matchType);
        String parentIdGather = doc.get("PARENT_ID");
        if (parentIdGather != null) {
            // Empty tokens are preserved. For example, "a````b" splits into ["a", "", "b"], so
            // positions between consecutive separators survive.
            poi.setParentIds(StringUtils.splitByWholeSeparatorPreserveAllTokens(parentIdGather, DELIMITER_LEVEL1));
        }

        // Must run before validLangs is built, because the language it selects goes first in that
        // list.
        setPoiNameByLanguage(doc, poi);
        // Puts the name's language first, then the display languages, skipping duplicates. For
        // example, with the selected language FRE and display languages [ENG, FRE], the list
        // becomes [FRE, ENG].
        List<String> validLangs = new ArrayList<String>();
        if (poi.getSelectedLang() != null) {
            validLangs.add(poi.getSelectedLang());
        }
        for (String language : languageContext.getDisplayLanguages()) {
            if (!validLangs.contains(language)) {
                validLangs.add(language);
            }
        }

        // A missing coordinate field makes Integer.valueOf throw, so every document is expected to
        // carry LATITUDE and LONGITUDE.
        poi.setIntLat(Integer.valueOf(doc.get("LATITUDE")));
        poi.setIntLon(Integer.valueOf(doc.get("LONGITUDE")));
        poi.setNavLat(doc.get("NAV_LATITUDE"));
        poi.setNavLon(doc.get("NAV_LONGITUDE"));
        poi.setDisDoorNum(doc.get("DIS_DOOR"));
        String[] vendorIdStrs = doc.getValues("VENDOR_ID");
        // Putting the values into a HashSet removes repeated vendor ids and codes.
        poi.setVendorId(vendorIdStrs == null ? null : new HashSet<String>(Arrays.asList(vendorIdStrs)));
        String[] vendorCodeStrs = doc.getValues("VENDOR_CODE_STORE");
        poi.setVendorCode(vendorCodeStrs == null ? null : new HashSet<String>(Arrays.asList(vendorCodeStrs)));
        poi.setNavDoorNum(doc.get("NAV_DOOR"));
        // Only the street and city values are camel-cased. BUILD_UP, STATE and COUNTY keep their
        // stored form.
        poi.setDisStreet(DisplayUtil.camelCase(getValueByLanguage(doc, poi, validLangs, "DIS_STREET")));
        poi.setNavStreet(DisplayUtil.camelCase(getValueByLanguage(doc, poi, validLangs, "NAV_STREET")));
        poi.setBuildUp(getValueByLanguage(doc, poi, validLangs, "BUILD_UP"));
        poi.setCity(DisplayUtil.camelCase(getValueByLanguage(doc, poi, validLangs, "CITY")));
        poi.setState(getValueByLanguage(doc, poi, validLangs, "STATE"));
        poi.setCounty(getValueByLanguage(doc, poi, validLangs, "COUNTY"));
        poi.setPostalcode(doc.get("POSTALCODE"));

        poi.setBrandCode(getBrandcode(doc));

        // Phones are decoded first, and the flat phone list is then derived from the decoded
        // entries.
        poi.setEncodedPhone(getEncodedPhones(doc));
        poi.setPhone(getPhoneNumbers(poi.getEncodedPhone()));
        poi.setAirportCode(doc.get("AIRPORT_CODE"));
        // A missing BRAND_ICON field gives an empty array from getValues, so no icons are added.
        for (String icon : doc.getValues("BRAND_ICON")) {
            poi.addBrandIcon(icon);
        }

        poi.setEmail(doc.get("EMAIL"));
        poi.setWebsite(doc.get("WEBSITE"));
        poi.setPvID(doc.get("PV_ID"));
        if (Region.is(Region.CN)) {
            // PRIORITY is required here. A missing or non-numeric value throws
            // NumberFormatException out of doc2Poi.
            poi.setPriority(Integer.parseInt(doc.get("PRIORITY")));

            for (AutoNaviRichContent.Type type : AutoNaviRichContent.Type.values()) {
                // Each rich content type maps to a field named AN_RICH_ followed by the type name.
                // Blank or absent values are skipped.
                String value = doc.get("AN_RICH_" + type.name());

                if (value != null && !value.trim().isEmpty()) {
                    switch (type) {
                    case RATING:
                        if (poi.getRating() == null) {
                            poi.setRating(new FacetRating());
                        }
                        // Parsing failures for the rating and price types are not caught. Only the
                        // open-hours case below is wrapped in try.
                        poi.getRating().setAverageRating(Double.valueOf(value));
                        break;

                    case PRICE_DETAILS:
                        if (poi.getPriceInfo() == null) {
                            poi.setPriceInfo(new FacetPriceInfo());
                        }

                        Price price = new Price();
                        // Each type is visited once, so this branch adds at most one price detail
                        // per document.
                        price.setAmount(Double.valueOf(value));
                        poi.getPriceInfo().addPriceDetail(price);
                        break;

                    case OPEN_CLOSE_TIME:
                        if (poi.getOpenHours() == null) {
                            poi.setOpenHours(new FacetOpenHours());
                        }

                        FacetOpenHours openHours = poi.getOpenHours();
                        // The raw string is stored before parsing, so it survives even when
                        // parsing fails and no regular hours are built.
                        openHours.setGdfTime(value);

                        try {
                            TimeDomainNode root = TimeDomainNode.parseTimeDomain(value);
                            if (root != null) {
                                // The calendar starts at the current time. Setting the first day
                                // of the week to 1 and the minimal days in the first week to 1
                                // fixes week numbering so it does not depend on the JVM locale's
                                // week settings.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setMinimalDaysInFirstWeek(1);
                                calendar.setFirstDayOfWeek(1);
                                List<Period> periods = new ArrayList<Period>();
                                List<TimeDomainInterval> openTimes;
                                Date openDate = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat();

                                // build one period per day for the coming week
                                for (int i = 0; i < 7; i++) {
                                    Period period = new Period();
                                    // Asks the parsed time domain for the open intervals on the
                                    // calendar's current date. An empty result leaves this day's
                                    // period without open times, but the day is still recorded.
                                    openTimes = root.match(calendar, true);
                                    if (openTimes.isEmpty()) {
                                        openDate.setTime(calendar.getTimeInMillis());
                                    } else {
                                        // The pattern formats start and end as 24-hour clock
                                        // times. It is applied once per day with intervals, on a
                                        // formatter created with default settings.
                                        sdf.applyPattern("HH:mm:ss");
                                        for (TimeDomainInterval openTime : openTimes) {
                                            TimeRange timeRange = new TimeRange();
                                            openDate.setTime(openTime.getEnd());
                                            String timeStr = sdf.format(openDate);
                                            // An interval that ends at midnight is shown as
                                            // 24:00:00, so it reads as the end of the day rather
                                            // than its start. For example, 18:00 to 00:00 becomes
                                            // from 18:00:00 to 24:00:00.
                                            if (timeStr.equals("00:00:00")) {
                                                timeStr = "24:00:00";
                                            }
                                            timeRange.setTo(timeStr);
                                            // openDate is reused, so the start is formatted only
                                            // after the end string has been taken.
                                            openDate.setTime(openTime.getStart());
                                            timeRange.setFrom(sdf.format(openDate));
                                            period.addOpenTime(timeRange);
                                        }
                                    }
                                    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Seven
                                    // iterations cover today and the following six days, in
                                    // calendar order starting from today.
                                    period.setDay(Integer.toString(calendar.get(Calendar.DAY_OF_WEEK)));
                                    periods.add(period);
                                    calendar.add(Calendar.DATE, 1);
                                }
                                openHours.setRegularOpenHours(periods);
                            }
                        } catch (Exception ex) {
                            // unparsable time domain: keep only the raw GDF time
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        String childrenIdsGather = doc.get("CHILD_ID_GATHER");
        if (childrenIdsGather != null) {
            // Child ids use the same separator and empty-token rule as the parent ids.
            poi.setChildrenIds(StringUtils.splitByWholeSeparatorPreserveAllTokens(childrenIdsGather, DELIMITER_LEVEL1));
        }
        // The source document is kept on the POI, so its other fields can still be read later.
        poi.setDocument(doc);

        String chainIdArray[] = doc.getValues("CHAIN_ID");
        Set<Integer> chainIdSet = new HashSet<Integer>();
        // NumberUtils.toInt turns a non-numeric id into 0, and the set collapses duplicates. A
        // missing CHAIN_ID field yields an empty set.
        for (String cidStr : chainIdArray) {
            chainIdSet.add(NumberUtils.toInt(cidStr));
        }
        poi.setChainIds(chainIdSet);

        // The Lonely Planet open-hour text is added to any FacetOpenHours created by the CN
        // branch, so GDF time, regular hours and display text can all sit on one facet.
        String ah = doc.get("LP_ATTR_OPEN_HOUR");
        if (ah != null) {
            if (poi.getOpenHours() == null) {
                poi.setOpenHours(new FacetOpenHours());
            }
            poi.getOpenHours().setDisplayText(ah);
        }

        String lpReview = doc.get("LP_ATTR_SUMMARY_REVIEW");
        // The summary and full reviews share one Review. Whichever is present first creates it,
        // and the summary item is always added before the full one.
        if (lpReview != null) {
            if (poi.getReview() == null) {
                Review review = new Review();
                review.setItems(new ArrayList<NameValue>());
                review.setProvider("Lonely Planet");
                poi.setReview(review);
            }
            NameValue nv = new NameValue();
            nv.setName("Summary Review");
            nv.setValue(lpReview);
            poi.getReview().getItems().add(nv);
        }
        lpReview = doc.get("LP_ATTR_FULL_REVIEW");
        if (lpReview != null) {
            if (poi.getReview() == null) {
                Review review = new Review();
                review.setItems(new ArrayList<NameValue>());
                review.setProvider("Lonely Planet");
                poi.setReview(review);
            }
            NameValue nv = new NameValue();
            nv.setName("Full Review");
            nv.setValue(lpReview);
            poi.getReview().getItems().add(nv);
        }
        String priceCategory = doc.get("LP_ATTR_PRICE_CATEGORY");
        if (priceCategory != null) {
            if (poi.getPriceLevel() == null) {
                poi.setPriceLevel(new FacetPriceLevel());
            }
            // A non-numeric price category becomes level 0 instead of failing.
            poi.getPriceLevel().setLevel(NumberUtils.toInt(priceCategory));
        }
        String keyWord = doc.get("LP_ATTR_KEY_WORD");
        if (keyWord != null) {
            if (poi.getOverview() == null) {
                poi.setOverview(new FacetOverview());
            }
            poi.getOverview().setKeywords(keyWord);
        }

        String twentyFourHour = doc.get("LP_ATTR_24_HOUR");
        if (twentyFourHour != null) {
            if (poi.getOpenHours() == null) {
                poi.setOpenHours(new FacetOpenHours());
            }
            // The value must be exactly "T" or "F". BooleanUtils throws IllegalArgumentException
            // for anything else, including "t" or "true".
            poi.getOpenHours().setOpen24hours(BooleanUtils.toBoolean(twentyFourHour, "T", "F"));
        }
        return poi;
    }

    /**
     * Strict greater-than keeps the first of several names with equal length. For example, ["AB",
     * "CD", "E"] gives "AB". An empty array returns null.
     */
    private static String getLongestName(String[] names) {
        int maxLen = Integer.MIN_VALUE;
        String maxName = null;
        for (String name : names) {
            if (name.length() > maxLen) {
                maxName = name;
                maxLen = name.length();
            }
        }
        return maxName;
    }

    /**
     * First pass: for each display language in order, records official and plain names in the
     * ranking maps, and takes the first one found as the display name. Official names are checked
     * before plain names within each language. If nothing is found, the fallbacks are tried in
     * order: the country's official or locale-derived languages (official names, then plain
     * names), then the document's OFFICIAL_LANG list, then any OFFICIAL_NAME or NAME field.
     */
    private void setPoiNameByLanguage(Document doc, POI poi) {
        String name = null;
        List<String> languages = languageContext.getDisplayLanguages();
        if (CollectionUtils.isNotEmpty(languages)) {
            boolean hasName = false;
            for (String language : languages) {
                // The compound OR still calls setOfficialName for every language after a hit, so
                // official names in all display languages reach the ranking map.
                hasName |= setOfficialName(doc, poi, language);
                String[] names = doc.getValues("NAME" + UNDERSCORE + language);
                if (names != null && names.length > 0) {
                    ArrayList<String> namesArr = new ArrayList<String>();
                    Collections.addAll(namesArr, names);
                    poi.getPoiNameForRank().getOtherNames().put(language, namesArr);
                    // Because official names are checked first per language, a language's official
                    // name beats its own plain name. A plain name in an earlier language still
                    // beats an official name in a later one. For example, with display languages
                    // [ENG, FRE] and fields NAME_ENG and OFFICIAL_NAME_FRE, the English plain name
                    // is shown.
                    if (poi.getName() == null) {
                        poi.setName(names[0]);
                        poi.setSelectedLang(language);
                    }
                    hasName = true;
                }
            }
            if (Region.is(Region.CN)) {
                String[] names = doc.getValues("ALIAS");
                if (names != null && names.length > 0) {
                    // CN aliases are stored under a null language key, next to the per-language
                    // name lists.
                    poi.getPoiNameForRank().getOtherNames().put(null, Arrays.asList(names));
                }
            }
            if (hasName) {
                // The name chosen above is passed to NameScorer together with both queries and the
                // display languages. This happens only when a user query exists.
                if (StringUtils.isNotEmpty(userQuery)) {
                    NameScorer nameScorer = new NameScorer();
                    nameScorer.setDisplayLanguages(languages);
                    nameScorer.selectNameByUserInput(poi, userQuery, realQuery);
                }
                return;
            }

        }
        // In Chinese habit regions no further fallback is tried, so the POI can be left without a
        // name.
        if (KnowledgeHelper.isChineseHabitRegion()) {
            return;
        }
        Collection<String> officialLanguages = PoiMultilangHelper.getOfficialLanguageByCountry(poi.getCountry());
        if (byPoiInfo && requestLocale != null) {
            officialLanguages = LanguageContextHelper.generateLanguageContext(requestLocale, poi.getCountry()).getDisplayLanguages();
        }
        if (name == null) {
            // Two separate passes: official names in every fallback language are preferred over
            // any plain name. Languages already tried as display languages are skipped.
            if (!officialLanguages.isEmpty()) {
                for (String official : officialLanguages) {
                    if (!languages.contains(official)) {
                        if (setOfficialName(doc, poi, official)) {
                            return;
                        }
                    }
                }
                for (String official : officialLanguages) {
                    if (!languages.contains(official)) {
                        name = doc.get("NAME" + UNDERSCORE + official);
                        if (name != null) {
                            poi.setName(name);
                            // Plain names found here set the display name but, unlike the first
                            // pass, are not recorded in the ranking map.
                            poi.setSelectedLang(official);
                            return;
                        }
                    }
                }
            }
        }
        if (name == null) {
            // Falls back to the languages listed in the document itself, checking official names
            // only.
            String[] officialLangArr = doc.getValues("OFFICIAL_LANG");
            if (officialLangArr != null) {
                for (String language : officialLangArr) {
                    if (setOfficialName(doc, poi, language)) {
                        return;
                    }
                }
            }
        }
        if (name == null) {
            // Last resort: scans every field in document order. The longest value from fields
            // starting with OFFICIAL_NAME wins; otherwise the first field starting with NAME is
            // used. No selected language is set on this path.
            List<IndexableField> fields = doc.getFields();
            List<String> officialNames = new ArrayList<String>();
            List<String> otherNames = new ArrayList<String>();
            for (IndexableField field : fields) {
                if (field.name().startsWith("OFFICIAL_NAME")) {
                    officialNames.add(field.stringValue());
                } else if (field.name().startsWith("NAME")) {
                    otherNames.add(field.stringValue());
                }
            }
            if (!officialNames.isEmpty()) {
                poi.setName(getLongestName(officialNames.toArray(new String[officialNames.size()])));
                return;
            } else if (!otherNames.isEmpty()) {
                if (poi.getName() == null) {
                    poi.setName(otherNames.get(0));
                }
                return;
            }
        }
    }

    /**
     * Picks the longest official name in the language as the display name, but only if none is set
     * yet. It always stores every official name under that language. It returns true whenever
     * names exist, even when an earlier language already supplied the display name.
     */
    private boolean setOfficialName(Document doc, POI poi, String language) {
        String[] names = doc.getValues("OFFICIAL_NAME" + UNDERSCORE + language);
        if (names != null && names.length > 0) {
            String name = getLongestName(names);
            if (poi.getName() == null) {
                poi.setName(name);
                poi.setSelectedLang(language);
            }
            ArrayList<String> namesArr = new ArrayList<String>();
            Collections.addAll(namesArr, names);
            poi.getPoiNameForRank().getOfficialNames().put(language, namesArr);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves a language-suffixed field through a chain of fallbacks and returns the first
     * non-null value. The order is: the given languages in order; the country's official
     * languages; the languages in OFFICIAL_LANG; the NUL suffix; and finally any field starting
     * with the field name plus an underscore that has a non-empty value. For example, for CITY
     * with languages [FRE], only CITY_ENG stored, and ENG as an official language, the second step
     * returns the English value.
     */
    protected static String getValueByLanguage(Document doc, POI poi, List<String> languages, String fieldName) {
        String value = null;
        for (String language : languages) {
            if (language != null) {
                value = doc.get(fieldName + UNDERSCORE + language);
            }
            if (value != null) {
                return value;
            }
        }
        if (value == null) {
            // In Chinese habit regions with at least one language requested, the chain stops here
            // and returns null instead of using values in other languages.
            if (KnowledgeHelper.isChineseHabitRegion() && CollectionUtils.isNotEmpty(languages)) {
                return value;
            }
            Collection<String> officialLanguages = PoiMultilangHelper.getOfficialLanguageByCountry(poi.getCountry());
            for (String official : officialLanguages) {
                value = doc.get(fieldName + UNDERSCORE + official);
                if (value != null) {
                    return value;
                }
            }
        }
        if (value == null) {
            String[] officialLangArr = doc.getValues("OFFICIAL_LANG");
            if (officialLangArr != null) {
                for (String language : officialLangArr) {
                    value = doc.get(fieldName + UNDERSCORE + language);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        if (value == null) {
            value = doc.get(fieldName + UNDERSCORE + "NUL");
        }
        if (value == null) {
            // The final scan goes in document field order. Unlike the earlier steps, it skips
            // empty strings.
            List<IndexableField> fields = doc.getFields();
            for (IndexableField field : fields) {
                if (field.name().startsWith(fieldName + UNDERSCORE)) {
                    if (!field.stringValue().isEmpty()) {
                        return field.stringValue();
                    }
                }
            }
        }
        return value;
    }

    /**
     * Only the first BRANDTAG value is used. Any further values are ignored.
     */
    private static String getBrandcode(Document doc) {
        String[] brandCodes = doc.getValues("BRANDTAG");
        return (brandCodes == null || brandCodes.length == 0) ? null : brandCodes[0];
    }

    /**
     * Prefers the raw string. Otherwise it joins area code and local number directly, so area "30"
     * and local "123" give "30123". Entries with neither form are dropped, prefix and country code
     * are ignored, and the HashSet removes duplicates but gives no fixed order.
     */
    private static String[] getPhoneNumbers(List<EncodedPhone> encodedPhones) {
        Set<String> set = new HashSet<String>();
        if (encodedPhones != null && encodedPhones.size() > 0) {
            for (EncodedPhone encodedPhone : encodedPhones) {
                if (encodedPhone != null) {
                    if (StringUtils.isNotBlank(encodedPhone.getRawData())) {
                        set.add(encodedPhone.getRawData());
                    } else if (StringUtils.isNotBlank(encodedPhone.getAreaCode()) &&
                            StringUtils.isNotBlank(encodedPhone.getLocalNumber())) {
                        set.add(encodedPhone.getAreaCode() + encodedPhone.getLocalNumber());
                    }
                }
            }
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * Always returns a list, never null. Blank encoded strings decode to null and are left out.
     */
    private static List<EncodedPhone> getEncodedPhones(Document doc) {
        EncodedPhone encodedPhone;
        String[] encodedPhoneStrs = doc.getValues("ENCODED_PHONE");
        if (encodedPhoneStrs == null || encodedPhoneStrs.length == 0) {
            return new ArrayList<EncodedPhone>();
        } else {
            List<EncodedPhone> result = new ArrayList<EncodedPhone>();
            for (int i = 0; i < encodedPhoneStrs.length; i++) {
                encodedPhone = getEncodedPhone(encodedPhoneStrs[i]);
                if (encodedPhone != null) {
                    result.add(encodedPhone);
                }
            }
            return result;
        }
    }

    // Each letter marks the start of a phone part; the digits following it belong to that part.
    private static EncodedPhone getEncodedPhone(String encodedPhoneStr) {
        // Blank input yields null, which callers drop instead of keeping an empty phone.
        if (StringUtils.isBlank(encodedPhoneStr)) {
            return null;
        }
        EncodedPhone result = new EncodedPhone();
        int length = encodedPhoneStr.length();
        char tmp;
        StringBuffer tmpStr = new StringBuffer();
        Encode encodeStatus = null;
        // Digits collect in the buffer until the next tag letter flushes them into the previous
        // part. For example, "C49A30L123" gives country code 49, area code 30 and local number
        // 123. Characters other than digits and the five tags are skipped.
        for (int i = 0; i < length; i++) {
            tmp = encodedPhoneStr.charAt(i);
            switch (tmp) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    tmpStr.append(tmp);
                    break;
                case 'P':
                    // The first flush has no part yet, so any digits before the first tag letter
                    // are discarded.
                    assignEncode(encodeStatus, tmpStr, result);
                    encodeStatus = Encode.Prefix;
                    break;
                case 'C':
                    assignEncode(encodeStatus, tmpStr, result);
                    encodeStatus = Encode.CountryCode;
                    break;
                case 'A':
                    assignEncode(encodeStatus, tmpStr, result);
                    encodeStatus = Encode.AreaCode;
                    break;
                case 'L':
                    assignEncode(encodeStatus, tmpStr, result);
                    encodeStatus = Encode.LocalNumber;
                    break;
                case 'R':
                    assignEncode(encodeStatus, tmpStr, result);
                    encodeStatus = Encode.RawData;
                    break;
                default:
                    break;
            }
        }
        // Flushes the digits that follow the last tag letter, which the loop alone would lose.
        assignEncode(encodeStatus, tmpStr, result);
        return result;
    }

    /**
     * A null status drops the buffered digits. The buffer is cleared in every case so the next
     * part starts empty. A tag followed directly by another tag stores an empty string, and a
     * repeated tag overwrites the earlier value.
     */
    private static void assignEncode(Encode encodeStatus,
                                     StringBuffer tmpStr,
                                     EncodedPhone encodedPhone) {
        if (encodeStatus != null) {
            if (encodeStatus == Encode.Prefix) {
                encodedPhone.setPrefix(tmpStr.toString());
            } else if (encodeStatus == Encode.CountryCode) {
                encodedPhone.setCountryCode(tmpStr.toString());
            } else if (encodeStatus == Encode.AreaCode) {
                encodedPhone.setAreaCode(tmpStr.toString());
            } else if (encodeStatus == Encode.LocalNumber) {
                encodedPhone.setLocalNumber(tmpStr.toString());
            } else if (encodeStatus == Encode.RawData) {
                encodedPhone.setRawData(tmpStr.toString());
            }
        }
        tmpStr.delete(0, tmpStr.length());
    }

    /**
     * Joins with a colon. For example, "ENG" and "Cafe" give "ENG:Cafe".
     */
    public static String encodeLangAndName(String language, String name) {
        return language + ":" + name;
    }

    private static String getId(Document doc) {
        return doc.get("ID");
    }

    private String getCountryCode(Document doc) {
        return doc.get("COUNTRY");
    }

    private Collection<String> getSearableLanguageByCountry(String countryCode) {
        return PoiMultilangHelper.getSearchLanguageByCountry(countryCode);
    }

    /**
     * Returns a default GeoPoint when either coordinate is missing or empty. A non-numeric value
     * still throws NumberFormatException.
     */
    private GeoPoint getDisplayPoint(Document doc) {
        GeoPoint result = new GeoPoint();
        String intLatStr = doc.get("LATITUDE");
        String intLonStr = doc.get("LONGITUDE");
        if (null == intLatStr ||
            null == intLonStr ||
            intLatStr.isEmpty() ||
            intLonStr.isEmpty()) {
            return result;
        }
        result.setIntLat(Integer.valueOf(intLatStr));
        result.setIntLon(Integer.valueOf(intLonStr));
        return result;
    }

    /**
     * Returns an empty string instead of null when the field is absent. getNavgationDoor and
     * getAirportCode follow the same rule.
     */
    private String getDisplayDoor(Document doc) {
        String result = doc.get("DIS_DOOR");
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Adds at most one street per language, in the collection's order. Languages without a value
     * are skipped.
     */
    private List<RichName> getDisplayStreetNames(Document doc, Collection<String> officialLangs) {
        List<RichName> result = new ArrayList<RichName>();
        for (String language : officialLangs) {
            String value = doc.get(getFieldName("DIS_STREET", language));
            if (null == value) {
                continue;
            }
            RichName name = new RichName();
            name.setName(value);
            name.setLanguage(language);
            result.add(name);
        }
        return result;
    }

    private String getNavgationDoor(Document doc) {
        String result = doc.get("NAV_DOOR");
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Same rules as getDisplayPoint, applied to the navigation coordinates.
     */
    private GeoPoint getNavgationPoint(Document doc) {
        GeoPoint result = new GeoPoint();
        String intLatStr = doc.get("NAV_LATITUDE");
        String intLonStr = doc.get("NAV_LONGITUDE");
        if (null == intLatStr ||
            null == intLonStr ||
            intLatStr.isEmpty() ||
            intLonStr.isEmpty()) {
            return result;
        }
        result.setIntLat(Integer.valueOf(intLatStr));
        result.setIntLon(Integer.valueOf(intLonStr));
        return result;
    }

    private List<RichName> getNavStreetNames(Document doc, Collection<String> officialLangs) {
        List<RichName> result = new ArrayList<RichName>();
        for (String language : officialLangs) {
            String value = doc.get(getFieldName("NAV_STREET", language));
            if (null == value) {
                continue;
            }
            RichName name = new RichName();
            name.setName(value);
            name.setLanguage(language);
            result.add(name);
        }
        return result;
    }

    /**
     * Keeps every value per language, not just the first. getCounty, getCity and getLocality
     * follow the same pattern for their own fields.
     */
    private RichState getState(Document doc, Collection<String> officialLangs) {
        RichState result = new RichState();
        for (String language : officialLangs) {
            String[] names = doc.getValues(getFieldName("STATE", language));
            for (String stateName : names) {
                RichName name = new RichName();
                name.setName(stateName);
                name.setLanguage(language);
                result.addName(name);
            }
        }
        return result;
    }

    private RichField getCounty(Document doc, Collection<String> officialLangs) {
        RichField result = new RichField();
        for (String language : officialLangs) {
            String[] names = doc.getValues(getFieldName("COUNTY", language));
            for (String countyName : names) {
                RichName name = new RichName();
                name.setName(countyName);
                name.setLanguage(language);
                result.addName(name);
            }
        }
        return result;
    }

    private RichCity getCity(Document doc, Collection<String> officialLangs) {
        RichCity result = new RichCity();
        for (String language : officialLangs) {
            String[] names = doc.getValues(getFieldName("CITY", language));
            for (String cityName : names) {
                RichName name = new RichName();
                name.setName(cityName);
                name.setLanguage(language);
                result.addName(name);
            }
        }
        return result;
    }

    private RichField getLocality(Document doc, Collection<String> officialLangs) {
        RichField result = new RichField();
        for (String language : officialLangs) {
            String[] names = doc.getValues(getFieldName("BUILD_UP", language));
            for (String localityName : names) {
                RichName name = new RichName();
                name.setName(localityName);
                name.setLanguage(language);
                result.addName(name);
            }
        }
        return result;
    }

    /**
     * Returns the first value from the first language that has one, or an empty string. It reads
     * the language-suffixed POSTALCODE fields, while doc2Poi reads the plain POSTALCODE field.
     */
    private String getZipCode(Document doc, Collection<String> officialLangs) {
        for (String language : officialLangs) {
            String[] zipCodes = doc.getValues(getFieldName("POSTALCODE", language));
            for (String zipCode : zipCodes) {
                return zipCode;
            }
        }
        return "";
    }

    /**
     * For each language, official names come before plain names, so the result is grouped by
     * language in the collection's order.
     */
    private List<RichName> getNames(Document doc, Collection<String> officialLangs) {
        List<RichName> result = new ArrayList<RichName>();
        for (String language : officialLangs) {
            String[] names = doc.getValues(getFieldName("OFFICIAL_NAME", language));
            for (String name : names) {
                RichName richName = new RichName();
                richName.setName(name);
                richName.setLanguage(language);
                result.add(richName);
            }
            names = doc.getValues(getFieldName("NAME", language));
            for (String plainName : names) {
                RichName richName = new RichName();
                richName.setName(plainName);
                richName.setLanguage(language);
                result.add(richName);
            }
        }
        return result;
    }

    private String getAirportCode(Document doc) {
        String result = doc.get("AIRPORT_CODE");
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Builds a suffixed field name. For example, "CITY" and "ENG" give "CITY_ENG".
     */
    private String getFieldName(String fieldName, String language) {
        StringBuilder fieldNameBuilder = new StringBuilder();
        fieldNameBuilder.append(fieldName).append(UNDERSCORE).append(language);
        return fieldNameBuilder.toString();
    }

    /**
     * Uses the country's searchable languages, not the instance's display languages, and keeps
     * every name and address value instead of choosing one. Missing door and airport fields become
     * empty strings. Importance parsing throws on unknown values, just as in doc2Poi.
     */
    public RichPOI retrieveRichPOI(Document doc) {
        RichPOI result = new RichPOI();
        String countryCode = getCountryCode(doc);
        result.setCountry(countryCode);
        Collection<String> officialLangs = getSearableLanguageByCountry(countryCode);
        result.setId(getId(doc));
        for (RichName name : getNames(doc, officialLangs)) {
            result.addName(name);
        }
        result.setDisplayPoint(getDisplayPoint(doc));
        result.setDisplayDoor(getDisplayDoor(doc));
        for (RichName name : getDisplayStreetNames(doc, officialLangs)) {
            result.addDisplayStreet(name);
        }
        result.setNavPoint(getNavgationPoint(doc));
        result.setNavDoor(getNavgationDoor(doc));
        for (RichName name : getNavStreetNames(doc, officialLangs)) {
            result.addNavStreet(name);
        }
        result.setState(getState(doc, officialLangs));
        result.setCounty(getCounty(doc, officialLangs));
        result.setCity(getCity(doc, officialLangs));
        result.setLocality(getLocality(doc, officialLangs));
        result.setPostalCode(getZipCode(doc, officialLangs));
        String[] impStrs = doc.getValues("IMPORTANCE");
        if (impStrs != null && impStrs.length > 0) {
            List<PoiImportance> importances = new ArrayList<PoiImportance>();
            for (int i = 0; i < impStrs.length; i++) {
                importances.add(PoiImportance.valueOf(impStrs[i]));
            }
            result.setImportance(importances);
        }
        result.setAirportCode(getAirportCode(doc));
        return result;
    }

    /**
     * Read only by the name fallback in doc2Poi, so it must be set before conversion to have any
     * effect.
     */
    public void setByPoiInfo(boolean byPoiInfo) {
        this.byPoiInfo = byPoiInfo;
    }

    /**
     * Parser states for getEncodedPhone: each one names the phone part that the buffered digits
     * will be assigned to.
     */
    private enum Encode {
        Prefix,
        CountryCode,
        AreaCode,
        LocalNumber,
        RawData
    }
}
