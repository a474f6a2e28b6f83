/*
 * Parses a text of '%xx=<byte length>,<value>' pairs into a SourceMichellinAttributes, which sorts
 * each value by its key into one of three maps: plain values, language-tagged values and a media
 * relationship. That result can be serialized to JSON. The reverse path reads such JSON back and
 * builds a MichelinAttributes whose fields carry display values, descriptions and image names.
 * These are looked up in the MichelinConfigFactory maps by group type plus key, for the languages
 * LanguageUtil derives from a locale and charset, so those maps must be loaded before the JSON
 * path runs. Malformed input mostly yields partial results, an empty string or null rather than an
 * exception.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.vendor.MichelinAttributes;
import com.fenvovel.entity.service.model.common.vendor.Relationship;
import com.fenvovel.entity.service.model.common.vendor.RichAttributeData;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinConfigAttribute;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinConfigBmpDescription;
import com.fenvovel.onboard.commons.datatypes.richattributes.MichelinRichAttributeKey;
import com.fenvovel.onboard.commons.datatypes.richattributes.SourceMichellinAttributes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * All members are static, and the only shared state is the compiled patterns and the key list,
 * which are not reassigned anywhere in this class; each call builds its own Matcher objects.
 */
public class MichelinAttributeConverter {

    /**
     * A pair is '%', any two characters, '=', a decimal byte length, a comma and the rest of the
     * input. '.' also matches line terminators, so a value may hold line breaks.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN = Pattern.compile("^(%.{2})=([0-9]+),(.*)$", Pattern.DOTALL);

    /**
     * Group 1 stops lazily at the first "%xx=<digits>," that follows. It is used only when the
     * declared byte length does not locate the value's end, and then value text containing such a
     * sequence is cut there. The cut value then usually fails the length check and is dropped, and
     * parsing resumes at the false key.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN2 = Pattern.compile("^(.*?)(%.{2}=[0-9]+,.*)$", Pattern.DOTALL);

    /**
     * Group 1 is an optional sign and the digits up to the first comma, and group 2 is the rest.
     * Without DOTALL, '.' does not match line terminators, so a relationship string holding one
     * fails this match and no field is stored.
     */
    private static Pattern KEY_RELATION_SHIP_PAIR_PATTERN = Pattern.compile("^([\\-\\+]?[0-9]+?),(.*)$");

    /**
     * Group 1 stops lazily at the first comma that is followed by an optionally signed number and
     * another comma, which is taken as the next field's length; group 2 starts at that length. A
     * field value containing such a sequence is cut there, and the cut value usually fails the
     * length check.
     */
    private static Pattern KEY_RELATION_SHIP_PAIR_PATTERN2 = Pattern.compile("^(.*?),([\\-\\+]?([0-9]+),.*)$");

    /**
     * Matches a backslash and exactly three digits, such as the "\123" in "ab\1234"; the fourth
     * digit stays as plain text.
     */
    private static Pattern KEY_ESCAPE_MAPPING = Pattern.compile("[\\\\](\\d{3,3})");

    /**
     * Language-tagged values under these keys may hold escape codes, so they are passed through
     * getMappingValue before use; the other language-tagged keys keep their text as stored.
     */
    private static final List<MichelinRichAttributeKey> ESCAPTE_NAME_VALUE_KEY = Arrays
            .asList(MichelinRichAttributeKey.ROOMPRICE, MichelinRichAttributeKey.BREAKFASTPRICE,
                    MichelinRichAttributeKey.SUBWAY, MichelinRichAttributeKey.TEXTOFHANGS,
                    MichelinRichAttributeKey.COMMENTS, MichelinRichAttributeKey.MEALPRICE,
                    MichelinRichAttributeKey.PLATINE, MichelinRichAttributeKey.NOTABENE,
                    MichelinRichAttributeKey.SPECIALITE);

    /**
     * A declared length of -1 with this value, ignoring case, passes validateValue. Only the
     * relationship patterns accept a signed length, so within this class only relationship fields
     * can use it.
     */
    private static String NULL_VALUE_STR = "null";

    /**
     * Warm up.
     */
    public static void warmUp() {
    }

    /**
     * Convert txd string to json format string.
     *
     * @param txdStr the text string.
     * @return the json format string.
     */
    public static String convertTxd2JsonStr(String txdStr) {
        // txdStr must not be null: the called method builds its Matcher outside its try block, so
        // a null input throws here instead of yielding an empty result.
        SourceMichellinAttributes mcAttrs = convertTxd2SourceMichellinAttributes(txdStr);
        String json = "";
        try {
            // Any serialization exception is swallowed, so a failure returns the empty string set
            // just above.
            json = EntityJsonConverter.toJson(mcAttrs);
        } catch (Exception e) {
            // do nothing.
        }
        return json;
    }

    /**
     * Convert json format string to michellin attributes.
     *
     * @param jsonStr the json format string.
     * @param locale the locale.
     * @param charsetName the name of charset.
     * @return the michellin attributes.
     */
    public static MichelinAttributes convertJsonStr2MichellinAttributes(String jsonStr, Locale locale,
            String charsetName) {

        // Null or empty JSON returns null at once, before the language list is resolved.
        if (StringUtils.isEmpty(jsonStr)) {
            return null;
        }

        // Languages are in order of preference; every localized lookup below picks the first of
        // these that a candidate list holds, or else that list's first entry.
        List<String> languages = LanguageUtil.getRichAttributeDisplayLanguage(locale, charsetName);

        // Malformed JSON gives null here; the code then skips all filling and returns an empty
        // MichelinAttributes rather than null.
        SourceMichellinAttributes srcMcAttrs = convertJsonStr2SourceMichellinAttributes(jsonStr);

        MichelinAttributes mcAttrs = new MichelinAttributes();
        if (srcMcAttrs != null) {

            Map<String, String> simpleValue = srcMcAttrs.getSimpleValue();
            Map<String, List<NameValue>> valueWithLanguage = srcMcAttrs.getValueWithLanguage();
            Map<String, Relationship> relationshipValue = srcMcAttrs.getRelationshipValue();

            String groupTypeStr = "";
            if (simpleValue != null) {
                // The group type comes only from the "%AA" plain value; without it the whole
                // result is null, even when other values are present.
                groupTypeStr = simpleValue.get("%AA");
            }
            if (StringUtils.isEmpty(groupTypeStr)) {
                return null;
            } else {
                // The group type prefixes every configuration lookup made by the helpers below, so
                // it must be set before any field is filled.
                mcAttrs.setGroupType(groupTypeStr);
            }

            if (simpleValue != null) {
                Set<String> keys = simpleValue.keySet();
                for (String key : keys) {
                    // Each key is mapped back to its enum constant, and keys with no case below
                    // reach the default branch and are ignored. Map iteration order does not
                    // matter, because each case fills a different field.
                    switch (MichelinRichAttributeKey.parse(key)) {

                        case STRIKING:
                            mcAttrs.setStriking(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case FORCHILDREN:
                            mcAttrs.setForChildren(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case CATEGORIES:
                            mcAttrs.setCategories(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case PRICECLASSIFICATION:
                            mcAttrs.setPriceClassification(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case SPORT:
                            mcAttrs.setSport(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case DISABLEDROOMS:
                            mcAttrs.setDisabledRooms(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case CONFERENCEHALL:
                            mcAttrs.setConferenceHall(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case PLEASANT:
                            mcAttrs.setPleasant(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case AIRCONDITIONING:
                            mcAttrs.setAirConditioning(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case GARDEN:
                            mcAttrs.setGarden(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case NODOG:
                            mcAttrs.setNoDog(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case NOSMOKE:
                            mcAttrs.setNoSmoke(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case HYDROTHERAPY:
                            mcAttrs.setHydrotherapy(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case AQUATIC:
                            mcAttrs.setAquatic(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case BIBHOTEL:
                            mcAttrs.setBibHotel(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case BIBGOURMAND:
                            mcAttrs.setBibGourmand(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case QUIET:
                            mcAttrs.setQuiet(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case NBROOMS:
                            mcAttrs.setNbRooms(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case MICHELINSTARS:
                            mcAttrs.setMichelinStars(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case GOODVALUEMENU:
                            mcAttrs.setGoodValueMenu(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case CARPARK:
                            mcAttrs.setCarPark(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case BRUNCH:
                            mcAttrs.setBrunch(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case EATLATE:
                            mcAttrs.setEatLate(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case SAKE:
                            mcAttrs.setSake(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case COCKTAIL:
                            mcAttrs.setCocktail(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case CHEF:
                            mcAttrs.setChef(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case COOKINGID:
                            mcAttrs.setCookingId(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case RATING:
                            mcAttrs.setRating(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case NBSUITES:
                            mcAttrs.setNbSuites(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case CASHONLY:
                            mcAttrs.setCashOnly(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case VALET:
                            mcAttrs.setValet(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case MEALSINGARDEN:
                            mcAttrs.setMealsInGarden(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case SMALLPLATES:
                            mcAttrs.setSmallPlates(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case INTERESTINGWINELIST:
                            mcAttrs.setInterestingWineList(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case OPENFORBREAKFAST:
                            mcAttrs.setOpenForBreakfast(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;

                        case BREAKFASTPRICEINCLUDED:
                            mcAttrs.setBreakfastPriceIncluded(getSimpleRichAttributeData(mcAttrs.getGroupType(), key,
                                    simpleValue.get(key), languages));
                            break;
                        default:
                            break;
                    }
                }
            }

            if (valueWithLanguage != null) {
                Set<String> keys = valueWithLanguage.keySet();
                for (String key : keys) {
                    // Only one stored entry per key is used: the one tagged with the most
                    // preferred language, or else the first entry stored for that key.
                    switch (MichelinRichAttributeKey.parse(key)) {

                        case BREAKFASTPRICE:
                            mcAttrs.setBreakfastPrice(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case TEXTOFHANGS:
                            mcAttrs.setTextOfHangs(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case OPENINGTIMES:
                            mcAttrs.setOpeningTimes(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;
                        case PRICES:
                            mcAttrs.setPrices(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case COMMENTS:
                            mcAttrs.setComments(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case MEALPRICE:
                            mcAttrs.setMealPrice(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case PLATINE:
                            mcAttrs.setPlatine(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case FACILITIES:
                            mcAttrs.setFacilities(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case NOTABENE:
                            mcAttrs.setNotaBene(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case CREDITCARDS:
                            mcAttrs.setCreditCards(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case SUBWAY:
                            mcAttrs.setSubway(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case ROOMPRICE:
                            mcAttrs.setRoomPrice(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case SPECIALITE:
                            mcAttrs.setSpecialite(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;

                        case WINE:
                            mcAttrs.setWine(getNameValueRichAttributeData(mcAttrs.getGroupType(), key,
                                    getValueByLanguage(valueWithLanguage.get(key), languages), languages));
                            break;
                        default:
                            break;
                    }
                }
            }

            if (relationshipValue != null) {
                Set<String> keys = relationshipValue.keySet();
                for (String key : keys) {
                    switch (MichelinRichAttributeKey.parse(key)) {
                        case MEDIARELATIONSHIP:
                            // The relationship parsed from the text is stored as it is, with no
                            // configuration lookup or localization.
                            mcAttrs.setMediaRelationship(relationshipValue.get(key));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Fields whose keys were absent from the JSON are never set here.
        return mcAttrs;
    }

    /**
     * get michellin simple rich attribute data.
     *
     * @param groupType the group type.
     * @param key the key.
     * @param value the value.
     * @param languages the list of languages.
     * @return the rich attribute data.
     */
    private static RichAttributeData getSimpleRichAttributeData(String groupType, String key, String value,
            List<String> languages) {
        // Both maps are read from MichelinConfigFactory on each call. The attribute map is
        // dereferenced directly, so this method needs the configuration loaded.
        Map<String, MichelinConfigAttribute> michelinConfigAttributeMapper =
                MichelinConfigFactory.getMichelinConfigAttributeMapper();
        Map<String, MichelinConfigBmpDescription> michelinConfigBmpDescriptionMapper =
                MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();

        RichAttributeData data = new RichAttributeData();
        // Attribute configuration is keyed by the plain concatenation of group type and key, so
        // group "R" with key "%AB" looks up "R%AB". This entry supplies only the description.
        MichelinConfigAttribute attr = michelinConfigAttributeMapper.get(groupType + key);
        if (attr != null) {
            // set the description of rich attribute.
            NameValue description = getValueByLanguage(attr.getDescriptions(), languages);
            if (description != null) {
                data.setDescription(description.getValue());
            }
        }

        MichelinRichAttributeKey michekinKey = MichelinRichAttributeKey.parse(key);
        // parse the value of rich attribute if we don't know the type of the value. An empty value,
        // which isNumeric accepts, is taken as text.
        if (StringUtils.isEmpty(value) || !StringUtils.isNumeric(value)) {
            // parse the value with language.
            if (michekinKey == MichelinRichAttributeKey.CHEF || michekinKey == MichelinRichAttributeKey.COOKINGID) {
                // For CHEF and COOKINGID, escape codes in the text are swapped for localized image
                // descriptions, and the language of the last description used becomes the data's
                // language.
                NameValue nameValue = getMappingValue(value, languages);
                if (nameValue != null) {
                    data.setValue(nameValue.getValue());
                    data.setLang(nameValue.getName());
                }
            } else {
                // regular string data
                data.setValue(value);
            }
        } else {
            // numeric value, check if it is bitmap.
            attr = michelinConfigAttributeMapper.get(groupType + key + value);
            // A numeric value appends itself to the lookup key, so value "3" of key "%AB" in group
            // "R" looks up "R%AB3". isNumeric allows digits only, so "-1" or "2.5" take the text
            // branch above.
            if (attr != null) {
                // The configured description replaces the value always for COOKINGID, and for
                // other keys unless the value is "0" or "1". For example, "2" becomes its
                // localized label while "1" stays "1".
                if (michekinKey == MichelinRichAttributeKey.COOKINGID || (!"0".equalsIgnoreCase(value)
                        && !"1".equalsIgnoreCase(value))) {
                    // set the value of rich attribute.
                    NameValue nameValue = getValueByLanguage(attr.getDescriptions(), languages);
                    if (nameValue != null) {
                        data.setValue(nameValue.getValue());
                        data.setLang(nameValue.getName());
                    }
                } else {
                    data.setValue(value);
                }
                // set the bmpFile of rich attribute.
                if (StringUtils.isNotEmpty(attr.getBmpid())) {
                    // An image id on the value-level entry adds the image name and its localized
                    // description. The bmp map must hold that id, because its result is used
                    // without a null check.
                    MichelinConfigBmpDescription bmpDescription =
                            michelinConfigBmpDescriptionMapper.get(attr.getBmpid());
                    data.setBmpFile(bmpDescription.getBmpname());
                    // set the bmpFileDescription of rich attribute.
                    NameValue bmpFileDesc = getValueByLanguage(bmpDescription.getDescriptions(), languages);
                    if (bmpFileDesc != null) {
                        data.setBmpFileDescription(bmpFileDesc.getValue());
                    }
                }
            } else {
                // numeric regular value
                data.setValue(value);
            }
        }
        // The description comes from the key-level entry and the image data from the value-level
        // entry, so either may be missing while the other is set.
        return data;
    }

    /**
     * get michellin name value rich attribute data.
     *
     * @param groupType the group type.
     * @param key the key.
     * @param value the name value.
     * @param languages the list of languages.
     * @return the rich attribute data.
     */
    private static RichAttributeData getNameValueRichAttributeData(String groupType, String key, NameValue value,
            List<String> languages) {
        Map<String, MichelinConfigAttribute> michelinConfigAttributeMapper =
                MichelinConfigFactory.getMichelinConfigAttributeMapper();
        Map<String, MichelinConfigBmpDescription> michelinConfigBmpDescriptionMapper =
                MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();

        RichAttributeData data = new RichAttributeData();
        // A key with no stored entries yields an empty RichAttributeData rather than null, so the
        // field is still set.
        if (value == null) {
            return data;
        }

        MichelinRichAttributeKey michewlinKey = MichelinRichAttributeKey.parse(key);
        // For the listed keys only the mapped text is kept; the language recorded below is always
        // the stored entry's tag, never one from the mapping.
        if (ESCAPTE_NAME_VALUE_KEY.contains(michewlinKey)) {
            NameValue nameValue = getMappingValue(value.getValue(), languages);
            if (nameValue != null) {
                data.setValue(nameValue.getValue());
            }
        } else {
            data.setValue(value.getValue());
        }
        data.setLang(value.getName());

        // Unlike the plain-value path, both the description and the image come from the key-level
        // entry; the value is never appended to the lookup key.
        MichelinConfigAttribute attr = michelinConfigAttributeMapper.get(groupType + key);
        if (attr != null) {
            // set the description of rich attribute.
            NameValue description = getValueByLanguage(attr.getDescriptions(), languages);
            if (description != null) {
                data.setDescription(description.getValue());
            }

            // set the bmpFile of rich attribute.
            if (StringUtils.isNotEmpty(attr.getBmpid())) {
                MichelinConfigBmpDescription bmpDescription = michelinConfigBmpDescriptionMapper.get(attr.getBmpid());
                data.setBmpFile(bmpDescription.getBmpname());

                // set the bmpFileDescription of rich attribute.
                NameValue bmpFileDesc = getValueByLanguage(bmpDescription.getDescriptions(), languages);
                if (bmpFileDesc != null) {
                    data.setBmpFileDescription(bmpFileDesc.getValue());
                }
            }
        }
        return data;
    }

    /**
     * get value of the escape string.
     *
     * @param value the value.
     * @param languages the list of languages.
     * @return the name value.
     */
    private static NameValue getMappingValue(String value, List<String> languages) {
        String text = value;
        String lang = "";

        // Each pass finds the first remaining escape code, replaces all its occurrences and then
        // rescans the new text from the start.
        Matcher matcher = KEY_ESCAPE_MAPPING.matcher(text);
        while (matcher.find()) {
            // escapeCode holds the backslash and three digits, such as "\123"; only the digits are
            // compared below.
            String escapeCode = StringUtils.substring(text, matcher.start(), matcher.end());
            Map<String, MichelinConfigBmpDescription> bmpDescMap =
                    MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();
            // Without loaded image configuration, the text is returned unchanged with an empty
            // language.
            if (bmpDescMap == null) {
                System.out.println("Please init michelin environment.");
                break;
            }

            Collection<MichelinConfigBmpDescription> bmpDescSet = bmpDescMap.values();
            boolean found = false;
            for (MichelinConfigBmpDescription bmpDesc : bmpDescSet) {
                // An image matches when the part of its name before the first dot equals the three
                // digits, ignoring case, so "\123" matches a name such as "123.bmp". Names without
                // a dot are skipped.
                if (StringUtils.isNotEmpty(bmpDesc.getBmpname()) && bmpDesc.getBmpname().contains(".")) {
                    String tKey = bmpDesc.getBmpname().substring(0, bmpDesc.getBmpname().indexOf("."));
                    if (escapeCode.substring(1).equalsIgnoreCase(tKey)) {
                        String tDesc = "";
                        NameValue descNv = getValueByLanguage(bmpDesc.getDescriptions(), languages);
                        if (descNv != null) {
                            tDesc = descNv.getValue();
                            lang = descNv.getName();
                        }
                        // StringUtils.replace swaps every occurrence, so a repeated code is
                        // handled in one pass. When no description exists in any language, the
                        // code is simply removed and the language keeps its previous value.
                        text = StringUtils.replace(text, escapeCode, tDesc);
                        found = true;
                        break;
                    }
                }
            }

            // The first code with no matching image stops all mapping; that code and any codes
            // after it stay in the text as they are.
            if (!found) {
                System.out.println("Can not found valid data in bmpdesc.txt");
                break;
            }

            // The matcher must be rebuilt because text has changed, and the old matcher would
            // still scan the old string.
            matcher = KEY_ESCAPE_MAPPING.matcher(text);
        }

        // A NameValue is always returned; its name is the language of the last description used,
        // or empty when none was used.
        NameValue nameValue = new NameValue();
        nameValue.setName(lang);
        nameValue.setValue(text);

        return nameValue;
    }

    /**
     * get value of the language.
     *
     * @param values the list of name value, key is name, value is value.
     * @param languages the list of languages.
     * @return the name value.
     */
    private static NameValue getValueByLanguage(List<NameValue> values, List<String> languages) {
        // Null or empty candidates give null.
        if (CollectionUtils.isNotEmpty(values)) {
            if (CollectionUtils.isNotEmpty(languages)) {
                // Languages are tried in preference order and names are compared ignoring case.
                // With languages ["fr", "en"] and values tagged "en" then "FR", the "FR" entry
                // wins.
                for (String lang : languages) {
                    for (NameValue nv : values) {
                        if (StringUtils.isNotEmpty(nv.getName()) && nv.getName().equalsIgnoreCase(lang)) {
                            return nv;
                        }
                    }
                }
            }
            // With no language match, or no languages at all, the first candidate is the fallback.
            return values.get(0);
        }

        return null;
    }

    /**
     * Convert json format string to source michellin attributes.
     *
     * @param jsonStr the json format string.
     * @return the source michellin attributes.
     */
    public static SourceMichellinAttributes convertJsonStr2SourceMichellinAttributes(String jsonStr) {
        SourceMichellinAttributes srcMcAttrs = null;
        try {
            // Any exception from parsing is swallowed and leaves the result null.
            srcMcAttrs = EntityJsonConverter.fromJson(jsonStr, SourceMichellinAttributes.class);
        } catch (Exception e) {
            // do nothing.
        }
        return srcMcAttrs;
    }

    /**
     * Convert txd string to source michellin attributes.
     *
     * @param txdStr the text string.
     * @return the source michellin attributes.
     */
    public static SourceMichellinAttributes convertTxd2SourceMichellinAttributes(String txdStr) {
        SourceMichellinAttributes mcAttrs = new SourceMichellinAttributes();
        // The first pair must start the input; otherwise the loop never runs and an empty
        // SourceMichellinAttributes is returned.
        Matcher matcher = KEY_VALUE_PAIR_PATTERN.matcher(txdStr);
        try {
            // Each pass consumes one pair and rebuilds matcher on the remaining text. Trace
            // "%AB=3,abc%AC=2,xy": the first pass takes "abc" for "%AB", since three bytes end
            // right before a key. The second pass takes "xy" for "%AC", since two bytes reach the
            // end of input, and the loop then returns.
            while (matcher.matches()) {
                String key = matcher.group(1);
                String length = matcher.group(2);
                String value = null;
                String nValue = null; // value before the next key/value pair.

                Matcher matcherTmp;
                // The declared byte length is trusted first when it lands exactly on the input end
                // or on the start of another pair. Value text that merely looks like a key is then
                // kept intact.
                int end = getDeclaredValueEnd(matcher.group(3), length);
                if (end >= 0) {
                    // the declared byte length ends the value at the end of input or before a key.
                    matcherTmp = KEY_VALUE_PAIR_PATTERN2.matcher(matcher.group(3).substring(end));
                    // matcherTmp runs on the text after the value: it matches with an empty group
                    // 1 and the next pair in group 2, or fails on empty text, which ends the loop
                    // below.
                    value = matcher.group(3).substring(0, end);
                } else if ((matcherTmp = KEY_VALUE_PAIR_PATTERN2.matcher(matcher.group(3))).matches()) {
                    // we know the key/value and we need to parse next portion of the value string.
                    nValue = matcherTmp.group(1);
                    // As a fallback, the value is split at the first key-like sequence; it is kept
                    // only if its byte count matches the declared length.
                    value = nValue;
                } else {
                    // value is the rest of the entire string, there is no more key/value pair found for the rest of
                    // string.
                    value = matcher.group(3);
                }

                // A value that fails the length check is dropped, but parsing still continues with
                // the next pair. For the declared-length split this check always passes.
                if (validateValue(length, value)) {
                    if (nValue != null) {
                        populateSourceMichellinAttributes(mcAttrs, key, nValue);
                    } else {
                        populateSourceMichellinAttributes(mcAttrs, key, value);
                    }
                }

                // matches() also runs the match for the first branch, where matcherTmp has not
                // been matched yet. When the whole rest was taken as the value, matcherTmp never
                // matches and parsing ends.
                if (matcherTmp.matches()) {
                    matcher = KEY_VALUE_PAIR_PATTERN.matcher(matcherTmp.group(2));
                } else {
                    return mcAttrs;
                }
            }
        } catch (Exception e) {
            // do nothing
        }

        // Any exception, such as one from encoding, ends parsing silently and returns the pairs
        // stored so far.
        return mcAttrs;
    }

    /**
     * Find where a value of the declared UTF-8 byte length ends in the rest of the input.
     *
     * @param rest the rest of the input.
     * @param strLength the declared byte length.
     * @return the char index after the value, or -1 if it does not end at the input end or a key.
     */
    private static int getDeclaredValueEnd(String rest, String strLength) throws UnsupportedEncodingException {
        // An unparseable or int-overflowing length becomes -1; the loop then does not run, bytes
        // stays 0 and -1 is returned.
        int length = NumberUtils.toInt(strLength, -1);
        int bytes = 0;
        int i = 0;
        // Walks whole code points, summing each one's UTF-8 size, until the declared bytes are
        // reached or the input ends. For length 3 and rest "éa%AB=1,x", "é" adds 2 bytes and "a"
        // adds 1, stopping at char index 2.
        while (bytes < length && i < rest.length()) {
            int cp = rest.codePointAt(i);
            // Encoding one code point at a time keeps a surrogate pair together, so a
            // supplementary character counts its 4 bytes once.
            bytes += new String(Character.toChars(cp)).getBytes("utf-8").length;
            i += Character.charCount(cp);
        }
        // A code point that overshoots, such as a 2-byte "é" when one byte was left, or input
        // shorter than declared, means the length cannot mark the end. A length of 0 returns 0
        // when the rest is empty or starts with a pair.
        if (bytes != length) {
            return -1;
        }
        String next = rest.substring(i);
        // The end counts only if nothing follows or what follows parses as a full pair. In the
        // trace above, the rest "%AB=1,x" qualifies, so 2 is returned.
        return next.isEmpty() || KEY_VALUE_PAIR_PATTERN.matcher(next).matches() ? i : -1;
    }

    /**
     * Populate source michellin attributes.
     *
     * @param mcAttrs the source michellin attributes.
     * @param key the key.
     * @param value the value.
     */
    private static void populateSourceMichellinAttributes(SourceMichellinAttributes mcAttrs, String key, String value) {
        // Values are stored under the enum's own key string rather than the raw key, and keys with
        // no case here are dropped by the default branch.
        MichelinRichAttributeKey michelinKey = MichelinRichAttributeKey.parse(key);
        switch (michelinKey) {

            case STRIKING:
            case FORCHILDREN:
            case CATEGORIES:
            case PRICECLASSIFICATION:
            case SPORT:
            case DISABLEDROOMS:
            case CONFERENCEHALL:
            case PLEASANT:
            case AIRCONDITIONING:
            case GARDEN:
            case NODOG:
            case NOSMOKE:
            case HYDROTHERAPY:
            case AQUATIC:
            case BIBHOTEL:
            case BIBGOURMAND:
            case QUIET:
            case NBROOMS:
            case MICHELINSTARS:
            case GOODVALUEMENU:
            case CARPARK:
            case BRUNCH:
            case EATLATE:
            case SAKE:
            case COCKTAIL:
            case CHEF:
            case COOKINGID:
            case RATING:
            case NBSUITES:
            case CASHONLY:
            case VALET:
            case MEALSINGARDEN:
            case SMALLPLATES:
            case INTERESTINGWINELIST:
            case OPENFORBREAKFAST:
            case BREAKFASTPRICEINCLUDED:
            case GROUPTYPE:
                // A repeated plain key overwrites the earlier value.
                mcAttrs.getSimpleValue().put(michelinKey.getValue(), value);
                break;

            case BREAKFASTPRICE:
            case TEXTOFHANGS:
            case OPENINGTIMES:
            case PRICES:
            case COMMENTS:
            case MEALPRICE:
            case PLATINE:
            case FACILITIES:
            case NOTABENE:
            case CREDITCARDS:
            case SUBWAY:
            case ROOMPRICE:
            case SPECIALITE:
            case WINE:
                List<NameValue> nvPairs = mcAttrs.getValueWithLanguage().get(michelinKey.getValue());
                // A missing or empty list is replaced by a new list stored in the map, so repeated
                // keys append their entries in input order.
                if (CollectionUtils.isEmpty(nvPairs)) {
                    nvPairs = new ArrayList<NameValue>();
                    mcAttrs.getValueWithLanguage().put(michelinKey.getValue(), nvPairs);
                }
                // The language tag follows the last colon, so "12:30:fr" gives value "12:30" and
                // language "fr". Without a colon, the whole string is the value and the language
                // is empty.
                String nvPair = StringUtils.substringBeforeLast(value, ":");
                String lang = StringUtils.substringAfterLast(value, ":");
                NameValue nv = new NameValue();
                nv.setName(lang);
                nv.setValue(nvPair);
                nvPairs.add(nv);
                break;

            case MEDIARELATIONSHIP:
                Relationship relationship = new Relationship();
                populateRelationship(relationship, value);
                // A repeated relationship key replaces the earlier relationship.
                mcAttrs.getRelationshipValue().put(michelinKey.getValue(), relationship);
                break;
            default:
                break;
        }
    }

    /**
     * Populate relationship.
     *
     * @param relationship the relationship.
     * @param value the value.
     */
    private static void populateRelationship(Relationship relationship, String value) {
        String rLength = null;
        String rValue = null;
        int count = 0;
        Matcher matcherRs = KEY_RELATION_SHIP_PAIR_PATTERN.matcher(value);
        try {
            // Trace "2,ab,3,xyz,1,c,1,h,4,full": passes one to four store "ab", "xyz", "c" and
            // "h". The fifth pass finds no further length, so "full" becomes the representative.
            while (matcherRs.matches()) {
                count++;
                rLength = matcherRs.group(1);
                Matcher matcherTmp;
                if ((matcherTmp = KEY_RELATION_SHIP_PAIR_PATTERN2.matcher(matcherRs.group(2))).matches()) {
                    rValue = matcherTmp.group(1);
                    if (validateValue(rLength, rValue)) {
                        // count advances even when a value fails its length check, so later fields
                        // keep their positions; a fifth or later field in mid-string is ignored.
                        if (count == 1) {
                            relationship.setIdentifier(rValue);
                        } else if (count == 2) {
                            relationship.setAuthor(rValue);
                        } else if (count == 3) {
                            relationship.setCopyright(rValue);
                        } else if (count == 4) {
                            relationship.setOrientation(rValue);
                        }
                    }

                    matcherRs = KEY_RELATION_SHIP_PAIR_PATTERN.matcher(matcherTmp.group(2));
                } else {
                    // With no following length field, the rest is the last value, and it is stored
                    // only when it is the fifth field; a string with fewer or more fields loses
                    // its last value.
                    rValue = matcherRs.group(2);
                    // the last portion of string values
                    if (validateValue(rLength, rValue) && count == 5) {
                        relationship.setRepresentative(rValue);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Validate the value pairs.
     *
     * @param strLength the string length.
     * @param value the value.
     * @return the boolean result.
     */
    public static boolean validateValue(String strLength, String value) throws UnsupportedEncodingException {
        // A length that is not a valid int becomes 0, so with it only an empty value passes.
        int length = NumberUtils.toInt(strLength);
        // NULLVALUE is a special case which must be treated as a valid value.
        if (length == -1 && NULL_VALUE_STR.equalsIgnoreCase(value)) {
            return true;
        }

        // Compares UTF-8 bytes, not chars: "é" passes with length "2" and fails with "1". value
        // must not be null.
        if (value.getBytes("utf-8").length == length) {
            return true;
        }
        return false;
    }

}
