/*
 * Scores an input address component against the candidate names of a geocoded result's rich field.
 * Each method turns every candidate name into a standardized street or admin through the region
 * cache for the country and language, then passes it to a shared scorer from ScorerFactory
 * together with the input. It returns the first score of exactly 1, or otherwise the highest.
 * Score.invalidScore (-1) is returned when there are no candidates. Some paths are specific to a
 * country: China adds extra street variants, and Mexico can short-circuit locality scoring through
 * locality aliases.
 */
package com.fenvovel.onboard.search.address.score;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.TransLangCode;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.index.knowledge.localityalias.LocalityAliasUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichStreet;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.score.policy.StringScorePolicy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RichFieldScorer {
    /**
     * Tries every name in every name list of the field and scores it with the prefix scorer.
     * Street fields are standardized as streets, using the input's route-number flag when the
     * input is a Street. All other fields are standardized as admins and copied into a new Admin.
     */
    public static Score scorePrefix(RichField field, NormalizeName source, ACCountry country, ACLanguage language) {
        // Starting at -1 means any real score replaces it; if the field has no names, the shared
        // invalid score itself is returned.
        Score maxScore = Score.invalidScore;
        NormalizeName target = null;

        RegionStdCache cache = (null != language) ? StdCacheManager.getRegionCache(country, language) : StdCacheManager.getRegionCache(country, null);

        boolean isRouteNumber = false;
        if (source instanceof Street) {
            isRouteNumber = ((Street) source).isRouteNumber();
        }

        List<RichName> richNameList;
        for (Iterator itr = field.getNames().values().iterator(); itr.hasNext(); ) {
            richNameList = (List<RichName>) itr.next();

            for (RichName richName : richNameList) {
                target = null;
                if (field instanceof RichStreet) {
                    target = cache.getStdStreet(richName.getName(), isRouteNumber);
                } else {
                    Admin admin = cache.getStdAdmin(richName.getName());
                    target = new Admin(admin);
                }

                Score score = ScorerFactory.getPrefixScorer().calcScore(country, language, source, target);
                if (isExact(score)) {
                    return score;
                }
                // Strictly greater, so on a tie the earlier candidate is kept.
                if (Float.compare(score.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = score;
                }
            }
        }
        return maxScore;
    }

    /**
     * Candidates are every name list of the field, followed by the alias names as one extra list.
     * The field must be a RichStreet and the source a Street, because both are cast without a
     * check.
     */
    public static Score scoreStreet(RichField field, NormalizeName source, ACCountry country, ACLanguage language) {
        Score maxScore = Score.invalidScore;

        List<List<RichName>> fieldNames = new ArrayList<>(field.getNames().values());
        if (CollectionUtils.isNotEmpty(field.getAliasNames())) {
            fieldNames.add(field.getAliasNames());
        }

        NormalizeName target = null;
        for (Iterator itr = fieldNames.iterator(); itr.hasNext(); ) {
            List<RichName> richNameList = (List<RichName>) itr.next();

            for (RichName rn : richNameList) {
                // A street already stored for this name is used as is; only names without one are
                // standardized, and the result is not put back into the map.
                target = ((RichStreet) field).getRichNameStreetMap().get(rn);
                if (target == null) {
                    target = StdCacheManager.getRegionCache(country, language).getStdStreet(rn.getName(),
                            ((Street) source).isRouteNumber());
                    if (CollectionUtils.isNotEmpty(rn.getTransNames())) {
                        List<String> translate = new ArrayList<String>();
                        for (TransName tran : rn.getTransNames()) {
                            String temp = tran.getName();
                            // The stored code is an int, so it is compared with the enum's
                            // ordinal; PYN names are converted with PYNHelper.getSZM and other
                            // names are kept verbatim.
                            if (tran.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                                temp = PYNHelper.getSZM(tran.getName());
                            }
                            translate.add(temp);
                        }
                        ((Street) target).setTranslateName(translate);
                    }
                }
                Score score = ScorerFactory.getStreetScorer().calcScore(country, language, source, target);

                try {
                    // In the CN region, a second input street is built from the prefix direction
                    // joined to the body (for example "North" and "Main" become "NorthMain"),
                    // keeping the other parts. The higher of the two scores is kept.
                    if (Region.is(Region.CN)) {
                        // Also try the street with its prefix direction merged into the body.
                        Street street = (Street) source;
                        String compactPrefixDirectionName = street.getPrefixDirection();
                        if (StringUtils.isNotEmpty(compactPrefixDirectionName)) {
                            compactPrefixDirectionName += street.getBody();
                            Street spliceFieldStreet = new Street(street.getOriginalName(), compactPrefixDirectionName,
                                    "", street.getPrefixStreetType(), street.getSuffixDirection(),
                                    street.getSuffixStreetType(), street.getOrdinalType(), street.isRouteNumber());
                            Score prefixScore = ScorerFactory.getStreetScorer().calcScore(country, language,
                                    spliceFieldStreet, target);
                            if (Float.compare(score.getFloatScore(), prefixScore.getFloatScore()) < 0) {
                                score = prefixScore;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
                if (isExact(score)) {
                    return score;
                }
                if (Float.compare(score.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = score;
                }
            }
        }

        return maxScore;
    }

    /**
     * Handles an input street whose name starts with an admin name, by cutting that admin part off
     * and scoring the rest against the address street. Returns null outside China with Chinese,
     * when the name does not start with the admin, or when the rest cannot be standardized.
     */
    public static Score scoreHeadAdminStreetForCN(NormalizeName inputStreet, NormalizeName addrStreet, ACCountry country,
                                                  ACLanguage language, Admin admin) {
        if (country != ACCountry.CHINA || language != ACLanguage.CHINESE) {
            return null;
        }

        String inputName = inputStreet.getOriginalName();
        Matcher matcher = null;
        // matches() requires the whole name to fit the pattern; only then is the name reduced to
        // group 2.
        if ((matcher = StringScorePolicy.HIGHWAY_START_WITH_FLAG_PATTERN.matcher(inputName)).matches()) {
            inputName = matcher.group(2);
        }
        if (!inputName.startsWith(admin.getOriginalName()) && !inputName.startsWith(admin.getBody())) {
            return null;
        }
        // Strip the leading admin name and score the remaining street part.
        String remains = StringUtils.EMPTY;
        // The prefix test and the cut both run on the reduced input name.
        if (inputName.startsWith(admin.getOriginalName())) {
            // The original name is tested first, so when both match it wins. For example, original
            // "FooCity" with body "Foo" and input "FooCityBar" leaves "Bar", not "CityBar".
            remains = inputName.substring(admin.getOriginalName().length());
        } else {
            remains = inputName.substring(admin.getBody().length());
        }

        RegionStdCache cache = StdCacheManager.getRegionCache(country, language);
        Street stdStreet = cache.getStdStreet(remains);
        if (stdStreet == null) {
            return null;
        }

        Score score = ScorerFactory.getStreetScorer().calcScore(country, language, addrStreet, stdStreet);

        try {
            // Uses only the first translated name of the admin and of the input street, and keeps
            // the translated result only if it scores higher.
            if (CollectionUtils.isNotEmpty(admin.getTranslateName()) && CollectionUtils
                    .isNotEmpty(inputStreet.getTranslateName())) {
                String translateName = admin.getTranslateName().get(0);
                String streetTranslateName = inputStreet.getTranslateName().get(0);
                String tnStreetUnit = PYNHelper.getTNStreetUnit(admin.getOriginalName(), translateName,
                        admin.getBody());

                String subStreet = StringUtils.EMPTY;
                // The prefix test ignores case, using the root locale so the outcome does not
                // depend on the default locale.
                if (streetTranslateName.toLowerCase(Locale.ROOT)
                        .startsWith(translateName.toLowerCase(Locale.ROOT))) {
                    subStreet = streetTranslateName.substring(translateName.length());
                } else {
                    // Otherwise cuts as many leading characters as tnStreetUnit has. A translated
                    // name shorter than that throws, and the catch below keeps the score from the
                    // original name.
                    subStreet = streetTranslateName.substring(tnStreetUnit.length());
                }
                stdStreet = cache.getStdStreet(subStreet);
                if (null != stdStreet) {
                    Score streetScore = ScorerFactory.getStreetScorer().calcScore(country, language, addrStreet,
                            stdStreet);
                    if (Float.compare(score.getFloatScore(), streetScore.getFloatScore()) < 0) {
                        score = streetScore;
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing.
        }

        return score;
    }

    public static Score scoreCity(RichField field, NormalizeName source, ACCountry country, ACLanguage language) {
        return scoreAdmin(field, source, country, language, ScorerFactory.getCityScorer());
    }

    /**
     * Scores the input component against alias names only, not the field's regular names. The
     * attribute picks the rich field, the input component and the scorer: CITY, LOCALITY or
     * COUNTY. Any other attribute leaves the field null and returns the invalid score.
     */
    public static Score scoreAdminAlias(StdAddress inputAddress, GeoCodedAddress geoCodedAddress, AddressAttribute attribute, Locale locale) {
        Score maxScore = Score.invalidScore;
        try {
            ACCountry country = inputAddress.getCountry();
            RichField richField = null;
            Admin source = null;
            IScorer scorer = null;
            if (AddressAttribute.CITY.equals(attribute)) {
                richField = geoCodedAddress.getRichAddress().getCity();
                source = inputAddress.getCity();
                scorer = ScorerFactory.getCityScorer();
            } else if (AddressAttribute.LOCALITY.equals(attribute)) {
                richField = geoCodedAddress.getRichAddress().getLocality();
                source = inputAddress.getLocality();
                scorer = ScorerFactory.getLocalityScorer();
            } else if (AddressAttribute.COUNTY.equals(attribute)) {
                richField = geoCodedAddress.getRichAddress().getCounty();
                source = inputAddress.getCounty();
                scorer = ScorerFactory.getCountyScorer();
            }
            if (null == richField || CollectionUtils.isEmpty(richField.getAliasNames())) {
                return maxScore;
            }

            // A given locale's language code wins; otherwise the country's first listed language
            // is used.
            ACLanguage language = locale != null ? ACLanguage.parse(locale.getLanguage()) : country.getLanguages().get(0);
            for (RichName name : richField.getAliasNames()) {
                Admin admin = StdCacheManager.getRegionCache(inputAddress.getCountry(), language).getStdAdmin(name.getName());
                Score score = scorer.calcScore(country, language, source, new Admin(admin));
                if (isExact(score)) {
                    return score;
                }
                if (Float.compare(score.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = score;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxScore;
    }

    /**
     * Returns 0.99 when either string is a prefix of the other, including equal strings or an
     * empty string; for example "Spring" and "Springfield" give 0.99, while "Spring" and "Fall"
     * give 0. 0.99 reaches Score.isExactScore but not isExact.
     */
    public static float getAdminBoostScore(String source, String target) {
        if (!source.startsWith(target) && !target.startsWith(source)) {
            return 0;
        }
        return 0.99f;

    }

    public static Score scoreNeighborhood(RichField field, NormalizeName source, ACCountry country,
                                          ACLanguage language) {
        return scoreAdmin(field, source, country, language, ScorerFactory.getNeighborhoodScorer());
    }

    public static Score scoreLocality(RichField field, NormalizeName source, ACCountry country, ACLanguage language) {
        return scoreAdmin(field, source, country, language, ScorerFactory.getLocalityScorer());
    }

    public static Score scoreLocality(GeoCodedAddress inputAddress, RichField field, NormalizeName source,
                                      ACCountry country, ACLanguage language) {
        return scoreAdmin(inputAddress, field, source, country, language, ScorerFactory.getLocalityScorer());
    }

    public static Score scoreCounty(RichField field, NormalizeName source, ACCountry country, ACLanguage language) {
        return scoreAdmin(field, source, country, language, ScorerFactory.getCountyScorer());
    }

    /**
     * Standardizes every name in the field as an admin, copies it into a new Admin, and attaches
     * its translated names, converting PYN ones with PYNHelper.getSZM. It then scores each with
     * the given scorer, returning the first exact score or the highest.
     */
    private static Score scoreAdmin(RichField field, NormalizeName source, ACCountry country, ACLanguage language,
                                    IScorer scorer) {
        Score maxScore = Score.invalidScore;
        Admin target = null;

        List<RichName> richNameList;
        for (Iterator itr = field.getNames().values().iterator(); itr.hasNext(); ) {
            richNameList = (List<RichName>) itr.next();

            for (RichName richName : richNameList) {
                Admin admin = StdCacheManager.getRegionCache(country, language).getStdAdmin(richName.getName());
                target = new Admin(admin);

                if (CollectionUtils.isNotEmpty(richName.getTransNames())) {
                    List<String> translate = new ArrayList<String>();
                    for (TransName tran : richName.getTransNames()) {
                        String temp = tran.getName();
                        if (tran.getTransLanCode() == TransLangCode.PYN.ordinal()) {
                            temp = PYNHelper.getSZM(tran.getName());
                        }
                        translate.add(temp);
                    }
                    target.setTranslateName(translate);
                }

                Score score = scorer.calcScore(country, language, source, target);
                if (isExact(score)) {
                    return score;
                }
                if (Float.compare(score.getFloatScore(), maxScore.getFloatScore()) > 0) {
                    maxScore = score;
                }
            }
        }
        return maxScore;
    }

    /**
     * Mexico-only path for locality scoring. It falls back to the plain admin scoring for other
     * countries, or when the geocoded result lacks a city or a locality.
     */
    private static Score scoreAdmin(GeoCodedAddress inputAddress, RichField field, NormalizeName source, ACCountry country,
                                    ACLanguage language, IScorer scorer) {
        if (ACCountry.MEXICO != country) {
            return scoreAdmin(field, source, country, language, scorer);
        }

        if (inputAddress.getRichAddress().getCity() == null || inputAddress.getRichAddress().getLocality() == null) {
            return scoreAdmin(field, source, country, language, scorer);
        }

        List<String> suburbNames = new ArrayList<>();
        List<String> admin2Names = new ArrayList<>();
        List<RichName> richNameList;
        // Locality names of the geocoded result serve as suburb names and its city names as admin2
        // names, flattened over all name lists.
        for (Iterator itr = inputAddress.getRichAddress().getLocality().getNames().entrySet().iterator(); itr
                .hasNext(); ) {
            richNameList = (List<RichName>) ((Map.Entry<?, ?>) itr.next()).getValue();
            for (RichName richName : richNameList) {
                suburbNames.add(richName.getName());
            }
        }

        for (Iterator itr = inputAddress.getRichAddress().getCity().getNames().entrySet().iterator(); itr.hasNext(); ) {
            richNameList = (List<RichName>) ((Map.Entry<?, ?>) itr.next()).getValue();
            for (RichName richName : richNameList) {
                admin2Names.add(richName.getName());
            }
        }

        for (String suburbName : suburbNames) {
            Set<String> aliasNames = LocalityAliasUtil.getLocalityAliasNames(ACCountry.MEXICO, suburbName, admin2Names);

            if (CollectionUtils.isEmpty(aliasNames)) {
                continue;
            }

            for (String aliasName : aliasNames) {
                // Once any alias contains "centro" in any case, the whole alias set is searched
                // for the input name, not only that alias. A hit returns a fixed score of 1
                // without calling the scorer.
                if (StringUtils.lowerCase(aliasName).contains("centro")) {
                    // Commas and the spaces around them become one space, so "Centro , Norte" is
                    // looked up as "Centro Norte".
                    String originalName = source.getOriginalName().replaceAll("\\s*,\\s*", " ");
                    if (CollectionUtils.isNotEmpty(aliasNames) && aliasNames.contains(originalName)) {
                        return new Score(1.0f);
                    }
                }
            }
        }

        return scoreAdmin(field, source, country, language, scorer);
    }

    /**
     * Requires exactly 1, stricter than Score.isExactScore, so a 0.99 score does not stop the
     * search over candidates.
     */
    private static boolean isExact(Score score) {
        return Float.compare(score.getFloatScore(), 1f) == 0;
    }
}
