/*
 * Parses Michelin txd records, which are chains of "%xx=length,value" fields, into a
 * SourceMichellinAttributes object holding three maps: simple values, per-language name-value
 * lists and relationships. It also converts that object to and from JSON through
 * EntityJsonConverter. convertJsonStr2MichellinAttributes turns such JSON back into a
 * MichelinAttributes for one language. It resolves each value against the MichelinConfigFactory
 * maps, keyed by group type, tag and sometimes value, to add localized descriptions, bmp file
 * names and substitutions for "\ddd" escapes. Each parsed field's UTF-8 byte length is checked
 * against its declared length, and fields that fail are skipped. Parse and JSON failures are
 * swallowed, giving partial results, an empty string or null instead of exceptions.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * This is a general util class for converting michelin attribute, supporting
 * converting of txd to json, json to richAttribute
 */
public class MichelinAttributeConverter {
    /**
     * DOTALL lets a value span line breaks. The tag is '%' plus any two characters, and the length
     * accepts digits only, so the -1 length that validateValue treats as null cannot come from a
     * txd field.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN = Pattern.compile("^(%.{2})=([0-9]+),(.*)$", Pattern.DOTALL);// group1 is the tag, group2 is the value length, group 3 is the value and the rest pair.
    /**
     * The lazy first group ends the value at the earliest point where the remainder looks like
     * another "%xx=digits," header. Value text that itself contains such a sequence is cut short
     * there and then fails the length check in validateValue.
     */
    private static Pattern KEY_VALUE_PAIR_PATTERN2 = Pattern.compile("^(.*?)(%.{2}=[0-9]+,.*)$", Pattern.DOTALL);// group1 is the value, group 2 is the rest pair
    /**
     * Lengths here may carry a sign, which allows the -1 null marker. Without DOTALL, a
     * relationship string containing a line break does not match, and nothing is parsed from it.
     */
    private static Pattern KEY_RELATION_SHIP_PAIR_PATTERN = Pattern.compile("^([\\-\\+]?[0-9]+?),(.*)$");// group1 is the value length, group 2 is the value and the rest pair.
    /**
     * The value ends at the first comma that is followed by a signed number and another comma, so
     * a value that itself contains ",digits," is split early and then fails its length check.
     */
    private static Pattern KEY_RELATION_SHIP_PAIR_PATTERN2 = Pattern.compile("^(.*?),([\\-\\+]?([0-9]+),.*)$");// group1 is the value, group 2 is the rest pair.group3 is the next value length.
    /**
     * Matches a backslash followed by exactly three digits, such as "\123"; getMappingValue
     * replaces each such escape with a bmp description.
     */
    private static Pattern KEY_ESCAPE_MAPPING =  Pattern.compile("[\\\\](\\d{3,3})");
    /**
     * Name-value keys whose language-selected text is passed through getMappingValue to resolve
     * "\ddd" escapes; other name-value keys keep their text unchanged. CHEF and COOKINGID get the
     * same treatment on the simple-value path instead.
     */
    private static final List<MichelinRichAttributeKey> ESCAPTE_NAME_VALUE_KEY =
            Arrays.asList(MichelinRichAttributeKey.ROOMPRICE, MichelinRichAttributeKey.BREAKFASTPRICE,
                    MichelinRichAttributeKey.SUBWAY, MichelinRichAttributeKey.TEXTOFHANGS, MichelinRichAttributeKey.COMMENTS,
                    MichelinRichAttributeKey.MEALPRICE, MichelinRichAttributeKey.PLATINE, MichelinRichAttributeKey.NOTABENE,
                    MichelinRichAttributeKey.SPECIALITE);
    /**
     * Text that validateValue accepts for a declared length of -1 whatever its byte length; the
     * text "null" itself is then stored as the value.
     */
    private static String NULL_VALUE_STR = "null";
    
    /**
     * Empty body; calling it triggers class initialization, which compiles the patterns and builds
     * the key list before the first real conversion.
     */
    public static void warmUp(){
        
    }
    /**
     * @param txd the origin michelin data in txd type.
     * @return the json format string
     */
    public static String convertTxd2JsonStr(String txd) {
        // Any list of fields, even an unparseable one, yields an instance here, so the serializer
        // receives an object rather than null.
        SourceMichellinAttributes attributes = convertTxd2SourceMichellinAttributes(txd);
        String ret = "";
        try {
            // Any serialization failure is swallowed, and the empty string set above is returned
            // instead.
            ret = EntityJsonConverter.toJson(attributes);
        }catch (Exception e){
            
        }
        return ret;
    }
    
    /**
     * @param json the json format string
     * @param language the required language
     * @return the MichelinAttributes
     */
    public static MichelinAttributes convertJsonStr2MichellinAttributes(String json, String language) {
        // Null or empty input returns null without parsing.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        
        // This is null when the JSON cannot be parsed. The block below is then skipped, and an
        // empty MichelinAttributes is returned rather than null.
        SourceMichellinAttributes sourceAttributes =  convertJsonStr2SourceMichellinAttributes(json);
        MichelinAttributes attributes = new MichelinAttributes();
        if (sourceAttributes != null) {
            Map<String, String> simpleValue = sourceAttributes.getSimpleValue();
            Map<String, List<NameValue>> multiLanguageValue = sourceAttributes.getValueWithLanguage();
            Map<String, Relationship> relationShipValue = sourceAttributes.getRelationshipValue();
            String groupType = "";
            // The group type is the "%AA" simple value. It prefixes every config lookup below:
            // group "R" with tag "%XY" looks up "R%XY".
            if (simpleValue != null) {
                groupType = simpleValue.get("%AA");
            }
            
            // Without a group type nothing is converted and null is returned, even if other values
            // are present.
            if (StringUtils.isEmpty(groupType)) {
                return null;
            }
            
            attributes.setGroupType(groupType);
            if (simpleValue != null) {
                Set<String> simpleKeySet = simpleValue.keySet();
                // Each stored key is parsed back to its enum constant and routed to one setter.
                // Keys with no case here, GROUPTYPE among them, reach default and are ignored.
                for (String key : simpleKeySet) {
                    // Every case passes the raw stored string; getSimpleRichAttributeData decides
                    // whether it stays as it is or becomes a localized description.
                    switch (MichelinRichAttributeKey.parse(key)) {
                        case STRIKING:
                            attributes.setStriking(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case FORCHILDREN:
                            attributes.setForChildren(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case CATEGORIES:
                            attributes.setCategories(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case PRICECLASSIFICATION:
                            attributes.setPriceClassification(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case SPORT: 
                            attributes.setSport(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case DISABLEDROOMS:
                            attributes.setDisabledRooms(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case CONFERENCEHALL:
                            attributes.setConferenceHall(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case PLEASANT:
                            attributes
                                    .setPleasant(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case AIRCONDITIONING:
                            attributes.setAirConditioning(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case GARDEN:
                            attributes.setGarden(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case NODOG:
                            attributes.setNoDog(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case NOSMOKE:
                            attributes.setNoSmoke(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case HYDROTHERAPY:
                            attributes.setHydrotherapy(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case AQUATIC:
                            attributes.setAquatic(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case BIBHOTEL:
                            attributes.setBibHotel(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case BIBGOURMAND:
                            attributes.setBibGourmand(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case QUIET: 
                            attributes.setQuiet(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case NBROOMS: 
                            attributes.setNbRooms(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case MICHELINSTARS:
                            attributes.setMichelinStars(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case GOODVALUEMENU:
                            attributes.setGoodValueMenu(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case CARPARK:
                            attributes.setCarPark(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case BRUNCH:
                            attributes.setBrunch(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case EATLATE:
                            attributes.setEatLate(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case SAKE:
                            attributes.setSake(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case COCKTAIL: 
                            attributes.setCocktail(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case CHEF:
                            attributes.setChef(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case COOKINGID: 
                            attributes.setCookingId(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case RATING:
                            attributes.setRating(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case NBSUITES:
                            attributes.setNbSuites(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case CASHONLY:
                            attributes.setCashOnly(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case VALET:
                            attributes.setValet(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case MEALSINGARDEN:
                            attributes
                                    .setMealsInGarden(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case SMALLPLATES: 
                            attributes.setSmallPlates(getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case INTERESTINGWINELIST:
                            attributes.setInterestingWineList(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case OPENFORBREAKFAST:
                            attributes.setOpenForBreakfast(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        case BREAKFASTPRICEINCLUDED:
                            attributes.setBreakfastPriceIncluded(
                                    getSimpleRichAttributeData(attributes.getGroupType(), key, simpleValue.get(key), language));
                            break;
                        default: 
                            break;
                    }
                }
            }
            
            if (multiLanguageValue != null) {
                Set<String> multilanguageKeySet = multiLanguageValue.keySet();
                // For each name-value key, getValueByLanguage first picks one text from the
                // per-language list, falling back to the first entry.
                // getNameValueRichAttributeData then resolves escapes and adds the key-level
                // description and bmp.
                for (String key : multilanguageKeySet) {
                    switch (MichelinRichAttributeKey.parse(key)) {
                        case BREAKFASTPRICE:
                            attributes.setBreakfastPrice(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case TEXTOFHANGS:
                            attributes.setTextOfHangs(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case OPENINGTIMES:
                            attributes.setOpeningTimes(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case PRICES:
                            attributes.setPrices(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case COMMENTS:
                            attributes.setComments(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case MEALPRICE:
                            attributes.setMealPrice(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case PLATINE:
                            attributes.setPlatine(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case FACILITIES:
                            attributes.setFacilities(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case NOTABENE:
                            attributes.setNotaBene(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case CREDITCARDS:
                            attributes.setCreditCards(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case SUBWAY:
                            attributes.setSubway(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case ROOMPRICE:
                            attributes.setRoomPrice(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case SPECIALITE:
                            attributes.setSpecialite(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        case WINE:
                            attributes.setWine(getNameValueRichAttributeData(attributes.getGroupType(), key,
                                    getValueByLanguage(multiLanguageValue.get(key), language), language));
                            break;
                        default:
                            break;
                    }
                }
            }
            
            if (relationShipValue != null) {
                Set<String> relationshipKeySet = relationShipValue.keySet();
                for (String key : relationshipKeySet) {
                    // Only MEDIARELATIONSHIP is used, and its parsed Relationship is set as it is,
                    // with no config lookup or language selection.
                    switch (MichelinRichAttributeKey.parse(key)) {
                        case MEDIARELATIONSHIP:
                            attributes.setMediaRelationship(relationShipValue.get(key));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        
        return attributes;
    }
    
    /**
     * Builds value, description and bmp data for one simple key. The description always comes from
     * the key-level entry (groupType + key). Non-numeric values stop early, while numeric values
     * are treated as codes looked up in a value-level entry.
     */
    private static RichAttributeData getSimpleRichAttributeData(String groupType, String key, String value, String language) {
        // Both maps are used without a null check, so MichelinConfigFactory must be initialized
        // before any conversion reaches this method.
        Map<String, MichelinConfigAttribute> michelinConfigAttributes = MichelinConfigFactory.getMichelinConfigAttributeMapper();
        Map<String, MichelinConfigBmpDescription> michelinConfigBmpDescriptions = MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();
        RichAttributeData data = new RichAttributeData();
        MichelinConfigAttribute configAttribute = michelinConfigAttributes.get(groupType + key);
        if (configAttribute != null) {
            data.setDescription(getValueByLanguage(configAttribute.getDescriptions(), language));
        }
        
        MichelinRichAttributeKey kEnum = MichelinRichAttributeKey.parse(key);
        // StringUtils.isNumeric accepts only digits, so signed or decimal values such as "-1" or
        // "2.5" are taken as text. In commons-lang 2 it also returns true for an empty string,
        // so an empty value is checked separately and taken as text.
        if (StringUtils.isEmpty(value) || !StringUtils.isNumeric(value)) {
            // CHEF and COOKINGID text may contain "\ddd" escapes resolved by getMappingValue; any
            // other non-numeric value is stored as given, with no bmp.
            if (kEnum == MichelinRichAttributeKey.CHEF || kEnum == MichelinRichAttributeKey.COOKINGID) {
                data.setValue(getMappingValue(value, language));
            } else {
                data.setValue(value);
            }
            
            return data;
        }
        
        // The code becomes part of the lookup key: group "R", tag "%XY" and value "3" give
        // "R%XY3".
        configAttribute = michelinConfigAttributes.get(groupType + key + value);
        if (configAttribute != null) {
            // For the flags "0" and "1" the digit itself is kept, and the entry contributes only
            // its bmp. Any other code, and every COOKINGID code including "0" and "1", is replaced
            // by the entry's localized description, so "3" becomes the text of entry "R%XY3".
            if (kEnum != MichelinRichAttributeKey.COOKINGID && ("0".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value))) {
                data.setValue(value);
            } else {
                data.setValue(getValueByLanguage(configAttribute.getDescriptions(), language));
            }
            
            if (StringUtils.isNotEmpty(configAttribute.getBmpid())) {
                // The bmp id must be present in the bmp map, because the looked-up description is
                // used without a null check.
                MichelinConfigBmpDescription bmpDescription = michelinConfigBmpDescriptions.get(configAttribute.getBmpid());
                data.setBmpFile(bmpDescription.getBmpname());
                data.setBmpFileDescription(getValueByLanguage(bmpDescription.getDescriptions(), language));
            }
        } else {
            // With no value-level entry, the numeric code is kept as text, and only the key-level
            // description from above, if any, is set.
            data.setValue(value);
        }
        
        return data;
    }
    
    /**
     * Handles a name-value key whose text the caller has already chosen by language. Unlike the
     * simple path there is no per-value lookup, so both description and bmp come from the
     * key-level entry.
     */
    private static RichAttributeData getNameValueRichAttributeData(String groupType, String key, String value, String language) {
        Map<String, MichelinConfigAttribute> michelinConfigAttributes = MichelinConfigFactory.getMichelinConfigAttributeMapper();
        Map<String, MichelinConfigBmpDescription> michelinConfigBmpDescriptions = MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();
        RichAttributeData data = new RichAttributeData();
        
        MichelinRichAttributeKey kEnum = MichelinRichAttributeKey.parse(key);
        // Only the keys in ESCAPTE_NAME_VALUE_KEY get escape substitution; WINE or FACILITIES
        // text, for example, is stored unchanged.
        if (ESCAPTE_NAME_VALUE_KEY.contains(kEnum)) {
            data.setValue(getMappingValue(value, language));
        } else {
            data.setValue(value);
        }
        
        MichelinConfigAttribute configAttribute = michelinConfigAttributes.get(groupType + key);
        if (configAttribute != null) {
            data.setDescription(getValueByLanguage(configAttribute.getDescriptions(), language));
            if (StringUtils.isNotEmpty(configAttribute.getBmpid())) {
                // As in getSimpleRichAttributeData, the referenced bmp id must exist in the bmp
                // map.
                MichelinConfigBmpDescription bmpDescription = michelinConfigBmpDescriptions.get(configAttribute.getBmpid());
                data.setBmpFile(bmpDescription.getBmpname());
                data.setBmpFileDescription(getValueByLanguage(bmpDescription.getDescriptions(), language));
            }
        }
        
        return data;
    }
    
    /**
     * Replaces "\ddd" escapes with the localized description of the bmp whose file name, before
     * its first dot, equals the three digits. Substitution stops at the first escape that cannot
     * be resolved, and the text is returned with that escape and any later ones left in place.
     */
    private static String getMappingValue(String value, String language) {
        String ret = value;
        
        Matcher match = KEY_ESCAPE_MAPPING.matcher(ret);
        while (match.find()) {
            // The matched escape text, such as "\123".
            String filter = StringUtils.substring(ret, match.start(), match.end());
            
            boolean isDataFound = false;
            Map<String, MichelinConfigBmpDescription> bmpDescriptions = MichelinConfigFactory.getMichelinConfigBmpDescriptionMapper();
            if (bmpDescriptions != null) {
                for (MichelinConfigBmpDescription bmpDescription : bmpDescriptions.values()) {
                    // Only bmp names containing a dot take part, and only the part before the
                    // first dot is compared.
                    if (!StringUtils.isEmpty(bmpDescription.getBmpname()) && bmpDescription.getBmpname().contains(".")) {
                        // substring(1) drops the backslash, so "\123" is compared, ignoring case,
                        // with "123" taken from a name such as "123.gif".
                        if (filter.substring(1).equalsIgnoreCase(
                                bmpDescription.getBmpname().substring(0, bmpDescription.getBmpname().indexOf(".")))) {
                            String description = getValueByLanguage(bmpDescription.getDescriptions(), language);
                            if (description != null) {
                                // StringUtils.replace substitutes every occurrence of this escape
                                // at once, so a repeated escape needs a single pass.
                                ret = StringUtils.replace(ret, filter, description);
                                isDataFound = true;
                            }
                            // The scan stops at the first bmp whose name matches, even if that bmp
                            // has no descriptions. In that case isDataFound stays false and
                            // substitution ends.
                            break;
                        }
                    }
                }
                
                if (isDataFound) {
                    // The string has changed, so the old match offsets are invalid; a fresh
                    // matcher restarts the search from the beginning.
                    match = KEY_ESCAPE_MAPPING.matcher(ret);
                } else {
                    // An unresolved escape stops the whole loop. With only "123" known, "\999
                    // \123" comes back unchanged, because the restart always meets "\999" first.
                    System.out.println("Can not found valid data in bmpdesc.txt");
                    break;
                }
            } else {
                // Without the bmp map no escapes are replaced, and the input is returned
                // unchanged.
                System.out.println("Please init michelin environment.");
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Returns the value whose name equals the language, ignoring case. If none matches, it returns
     * the first entry's value; for a null or empty list it returns null, which callers store as
     * they would any other value.
     */
    private static String getValueByLanguage(List<NameValue> values, String language) {
        if (CollectionUtils.isNotEmpty(values)) {
            for (NameValue nameValue : values) {
                // Entries with empty names, such as text stored without a ":lang" suffix, are
                // never matched directly, and a null language matches no entry, so both fall back
                // to the first entry.
                if (StringUtils.isNotEmpty(nameValue.getName()) && nameValue.getName().equalsIgnoreCase(language)) {
                    return nameValue.getValue();
                }
            }
            
            //If no matched found, return the first one.
            return values.get(0).getValue();
        }
        
        return null;
    }
    
    /**
     * @param json the json format string
     * @return the SourceMichellinAttributes
     */
    public static SourceMichellinAttributes convertJsonStr2SourceMichellinAttributes(String json) {
        SourceMichellinAttributes sourceMichellinAttributes = null;
        try {
            // Any parse exception is swallowed, and the method returns null, which callers must
            // check.
            sourceMichellinAttributes = EntityJsonConverter.fromJson(json, SourceMichellinAttributes.class);
        }catch (Exception e){
            
        }
        return sourceMichellinAttributes;
    }
    
    /**
     * Routes one parsed field into one of three maps of sourceAttributes according to its enum
     * kind. Entries are stored under kEnum.getValue() rather than the raw tag, and tags with no
     * case here are dropped.
     */
    private static void populateSourceMichellinAttributes(SourceMichellinAttributes sourceAttributes, String key, String value) {
        MichelinRichAttributeKey kEnum = MichelinRichAttributeKey.parse(key);
        switch (kEnum) {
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
                // A repeated simple tag overwrites the earlier value.
                sourceAttributes.getSimpleValue().put(kEnum.getValue(), value);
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
                // Repeated name-value tags of one kind accumulate in a single list, typically one
                // entry per language.
                List<NameValue> nameValues = sourceAttributes.getValueWithLanguage().get(kEnum.getValue());
                if (CollectionUtils.isEmpty(nameValues)) {
                    nameValues = new ArrayList<>();
                    sourceAttributes.getValueWithLanguage().put(kEnum.getValue(), nameValues);
                }
                
                // The text after the last ':' becomes the NameValue name (the language) and the
                // text before it becomes the value; the local variables hold the opposite roles.
                // "Closed Monday: lunch:en" gives name "en" and value "Closed Monday: lunch",
                // while text without any ':' becomes the whole value with an empty name.
                String name = StringUtils.substringBeforeLast(value, ":");
                String rvalue = StringUtils.substringAfterLast(value, ":");
                NameValue nameValue = new NameValue();
                nameValue.setName(rvalue);
                nameValue.setValue(name);
                nameValues.add(nameValue);
                break;
            case MEDIARELATIONSHIP: 
                // A later MEDIARELATIONSHIP field replaces the Relationship stored for an earlier
                // one.
                Relationship relationShip = new Relationship();
                populateRelationship(relationShip, value);
                sourceAttributes.getRelationshipValue().put(kEnum.getValue(), relationShip);
                break;
            default: 
                break;
        }
    }
    
    private static void populateRelationship(Relationship relationShip, String value) {
        Matcher match0 = KEY_RELATION_SHIP_PAIR_PATTERN.matcher(value);
        Matcher match1;
        int i = 0;
        
        try {
            while (match0.matches()) {
                // The counter advances for fields that fail validation too, so a bad field leaves
                // its setter uncalled without shifting the later positions.
                i += 1;
                match1 = KEY_RELATION_SHIP_PAIR_PATTERN2.matcher(match0.group(2));
                
                if (match1.matches()) {
                    if (validateValue(match0.group(1), match1.group(1))) {
                        // Fields past the fourth that are followed by yet another field are parsed
                        // but discarded.
                        if (i == 1) {
                            relationShip.setIdentifier(match1.group(1));
                        } else if (i == 2) {
                            relationShip.setAuthor(match1.group(1));
                        } else if (i == 3) {
                            relationShip.setCopyright(match1.group(1));
                        } else if (i == 4) {
                            relationShip.setOrientation(match1.group(1));
                        }
                    }
                    
                    // Tracing "3,abc,4,john,1,x,1,h,2,ok": the first four passes set "abc",
                    // "john", "x" and "h", and "2,ok" then reaches the else branch as field 5.
                    match0 = KEY_RELATION_SHIP_PAIR_PATTERN.matcher(match1.group(2));
                } else {
                    if (validateValue(match0.group(1), match0.group(2))) {
                        // A record with only four fields reaches here with i == 4, so its fourth
                        // field is dropped and orientation stays unset.
                        if (i == 5) {
                            relationShip.setRepresentative(match0.group(2));
                        }
                    }
                    
                    break;
                }
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * @param txd the original txd string from Michelin source file
     * @return the SourceMichelinAttributes
     */
    public static SourceMichellinAttributes convertTxd2SourceMichellinAttributes(String txd) {
        //1. match key-value pair, return the key and value
        //2. If pattern2 not matched, the remainder is the last value, otherwise goto step 1.
        SourceMichellinAttributes sourceAttributes = new SourceMichellinAttributes();
        // The matcher is built outside the try, so a null txd raises NullPointerException to the
        // caller instead of returning empty attributes.
        Matcher match0 = KEY_VALUE_PAIR_PATTERN.matcher(txd);
        Matcher match1;
        
        try {
            // Tracing "%AB=1,R%CD=2,ok": the first pass splits off "R" with declared length 1 and
            // stores it under %AB. The second pass finds no further header in "ok", checks it
            // against length 2 and stores it under %CD.
            while (match0.matches()) {
                String key = match0.group(1);
                match1 = KEY_VALUE_PAIR_PATTERN2.matcher(match0.group(3));
                
                if (match1.matches()) {
                    // A field whose byte length differs from its declared length is skipped, but
                    // parsing continues with the next header.
                    if (validateValue(match0.group(2), match1.group(1))) {
                        populateSourceMichellinAttributes(sourceAttributes, match0.group(1), match1.group(1));
                    }
                    
                    key = match1.group(1);
                    match0 = KEY_VALUE_PAIR_PATTERN.matcher(match1.group(2));
                } else {
                    // The last field takes everything after its header, line breaks included, so
                    // trailing text without a header is counted in its length.
                    if (validateValue(match0.group(2), match0.group(3))) {
                        populateSourceMichellinAttributes(sourceAttributes, match0.group(1), match0.group(3));
                    }
                    
                    break;
                }
            }
        } catch (Exception e) {
            
        }
        
        return sourceAttributes;
    }
    
    /**
     * @param lengthStr the value length string
     * @param value     the target value
     * @return whether match
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    public static boolean validateValue(String lengthStr, String value) throws UnsupportedEncodingException {
        // NumberUtils.toInt gives 0 for a null or non-numeric length, so a malformed length
        // accepts only an empty value.
        int vaLength = NumberUtils.toInt(lengthStr);
        // The -1 marker with "null", in any case, is accepted without counting bytes.
        if (vaLength == -1 && NULL_VALUE_STR.equalsIgnoreCase(value)) {
            return true;
        }
        
        // Lengths count UTF-8 bytes, not characters: "café" needs a declared length of 5. UTF-8 is
        // a required charset on every Java platform, so the declared UnsupportedEncodingException
        // does not occur here.
        int length = value.getBytes("utf-8").length;
        
        if (length == vaLength) {
            return true;
        }
        
        return false;
    }

}
