/*
 * Scores a geocoded candidate against the request's standardized address. Each item (street, cross
 * street, locality or city, neighbourhood, county, state, postal code, door) is added to one
 * Score, then the addMoreItemScore hook lets subclasses add more. calcScore first scores the main
 * standardized address and records its admin names on the candidate. Each alternative admin set in
 * the request is then filled with the main address's non-admin fields, scored the same way, and
 * kept if it scores higher. Filter and output scoring differ only in the isFilter flag, which is
 * passed only to the hook. Scoring mutates the candidate's requested admin and the alternative
 * StdAddress objects.
 */
package com.fenvovel.onboard.search.address.score.policy;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StdAddressUtil;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.onboard.search.address.score.RichFieldScorer;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.address.score.ScorerFactory;
import com.fenvovel.onboard.search.address.score.Weight;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StringScorePolicy implements IScorePolicy {

    /**
     * Matches a name made of uppercase letters or digits followed only by characters in the CJK
     * range 一-龥; group 2 is that Chinese tail, used as the street name for the city-prefix test.
     */
    public static final Pattern HIGHWAY_START_WITH_FLAG_PATTERN = Pattern.compile("^([A-Z0-9]+)([一-龥]+)$");

    /**
     * Matches letters, then digits, then letters, for example "AB12xyz"; group 3 ("xyz") is kept
     * as the translated street name before the city-prefix test.
     */
    public static final Pattern HIGHWAY_START_WITH_FLAG_PATTERN_SZM = Pattern.compile("^([A-Z]+)([0-9]+)([a-zA-Z]+)$");

    protected Set<AddressAttribute> scoredTokens = Weight.getAllScoredItems();

    @Override
    public Score calcFilterScore(GeoCodingRequest req, GeoCodedAddress candidate) {
        return calcScore(req, candidate, true);
    }

    @Override
    public Score calcOutputScore(GeoCodingRequest req, GeoCodedAddress candidate) {
        return calcScore(req, candidate, false);
    }

    /**
     * calculateScore runs on each Score only after all its items are added, so the float scores
     * compared below are final totals.
     */
    protected Score calcScore(GeoCodingRequest req, GeoCodedAddress candidate, boolean isFilter) {
        StdAddress src = req.getStdAddress();
        StdAddress target = candidate.getAddress();

        Score maxScore = claculateStdAddressScore(req, candidate, isFilter, src, target);
        // The requested admin is recorded from the main address first and overwritten only when an
        // alternative wins.
        fullfillRequestAdmin(candidate, src);
        maxScore.calculateScore();

        // Ties keep the earlier score because the comparison is strict. Each alternative is
        // mutated by fullfillStdAdmin before it is scored.
        if (CollectionUtils.isNotEmpty(req.getStdMultiAdmins())) {
            for (StdAddress stdAdmin : req.getStdMultiAdmins()) {
                fullfillStdAdmin(stdAdmin, src);
                Score separateScore = claculateStdAddressScore(req, candidate, isFilter, stdAdmin, target);
                separateScore.calculateScore();
                if (separateScore.getFloatScore() > maxScore.getFloatScore()) {
                    maxScore = separateScore;
                    fullfillRequestAdmin(candidate, stdAdmin);
                }
            }
        }
        return maxScore;
    }

    private void fullfillRequestAdmin(GeoCodedAddress candidate, StdAddress stdAddress) {
        // Holds only the original names of the admin fields that are non-null on the chosen
        // address; the rest stay unset.
        Address requestedAdmin = new Address();
        if (stdAddress.getState() != null) {
            requestedAdmin.setState(stdAddress.getState().getOriginalName());
        }
        if (stdAddress.getCounty() != null) {
            requestedAdmin.setCounty(stdAddress.getCounty().getOriginalName());
        }
        if (stdAddress.getCity() != null) {
            requestedAdmin.setCity(stdAddress.getCity().getOriginalName());
        }
        if (stdAddress.getLocality() != null) {
            requestedAdmin.setLocality(stdAddress.getLocality().getOriginalName());
        }
        if (stdAddress.getPostalcode() != null) {
            requestedAdmin.setPostalcode(stdAddress.getPostalcode().getOriginalName());
        }

        candidate.setRequestedAdmin(requestedAdmin);
    }

    /**
     * Copies country, door, language, PA flag, postal code, street, type and cross street from the
     * main address. State, county, city and locality keep the alternative's own values, so only
     * those admin fields can differ between the scorings.
     */
    private void fullfillStdAdmin(StdAddress stdAdmin, StdAddress src) {
        stdAdmin.setCountry(src.getCountry());
        stdAdmin.setDoor(src.getDoor());
        stdAdmin.setLanguage(src.getLanguage());
        stdAdmin.setPA(src.isPA());
        stdAdmin.setPostalcode(src.getPostalcode());
        stdAdmin.setStreet(src.getStreet());
        stdAdmin.setType(src.getType());
        stdAdmin.setXstreet(src.getXstreet());
        stdAdmin.setXstreetId(src.getXstreetId());
    }

    private Score claculateStdAddressScore(GeoCodingRequest req, GeoCodedAddress candidate, boolean isFilter,
                                           StdAddress src, StdAddress target) {
        Score score = new Score();

        Locale locale = req.getLocale();
        boolean nullComp = false;
        ACCountry country = src.getCountry();
        // A request locale wins over the country default. When the locale is null, the country
        // must be non-null and have a language.
        ACLanguage language = locale != null ? ACLanguage.parse(locale.getLanguage())
                : country.getLanguages().get(0);

        /**
         * Go with stdAddress via tNav's rich address
         */

        if (src.getStreet() != null && target.getStreet() != null) {
            // Street is scored only when both sides have a street; otherwise no STREET item is
            // added at all.
            calculateStdStreetScore(country, language, src, target, candidate, score);
        }

        if (src.getXstreet() != null && target.getXstreet() != null) {
            Score xscore = RichFieldScorer.scoreStreet(candidate.getRichAddress().getXstreet(),
                    src.getXstreet(), country, language);
            score.addItemScore(AddressAttribute.CROSS_STREET, xscore);
        }

        // Locality and city are scored together, and only when the country enables at least one of
        // those indexed fields.
        if (StdAddressUtil.isEnableAdminField(country, AddressSchema.STR_INDEXED_LOCALITY.getField()) ||
                StdAddressUtil.isEnableAdminField(country, AddressSchema.STR_INDEXED_CITY.getField())) {
            calculateLocalityCityScore(country, language, src, target, score, req, candidate);
        }

        // Runs for every candidate; each admin item inside it is checked against its own country
        // switch and null checks.
        calculateStdAdminScore(country, language, src, target, score, req, candidate);

        // A door in the request always adds a DOOR item, even when the target has none; the door
        // scorer gets the null target.
        if (src.getDoor() != null) {
            score.addItemScore(AddressAttribute.DOOR, ScorerFactory.getDoorScorer()
                    .calcScore(country, language, src.getDoor(), target.getDoor()));
            if (null == target.getDoor() || !src.getDoor().equals(target.getDoor())) {
                // When the doors differ but every other present field matches exactly, a second
                // DOOR item of (1 + first door score) / 2 is added. For example, a door score of
                // 0.4 gives 0.7.
                if (sameAddressWithoutDoorNumber(src, target)) {
                    float doorWithoutTrigger = (1 + score.getItemScore(AddressAttribute.DOOR).getFloatScore()) / 2;
                    score.addItemScore(AddressAttribute.DOOR, new Score(doorWithoutTrigger));
                }
            }
        }
        // Runs last, after all base items; its return value is ignored, so subclasses must add
        // their items to the passed score.
        addMoreItemScore(req, candidate, isFilter, score);
        return score;
    }

    private void calculateStdAdminScore(ACCountry country, ACLanguage language, StdAddress src, StdAddress target,
                                     Score score, GeoCodingRequest req, GeoCodedAddress candidate) {
        if (StdAddressUtil.isEnableAdminField(country, AddressSchema.STR_INDEXED_NEIGHBOURHOOD.getField())
                && src.getNeighbourhood() != null && target.getNeighbourhood() != null) {
            // Neighbourhood is scored from the candidate's rich neighbourhood, with no alias
            // comparison, unlike county, city and locality.
            Score scoreTmp = RichFieldScorer.scoreNeighborhood(candidate.getRichAddress().getNeighbourhood(),
                    src.getNeighbourhood(), country, language);
            score.addItemScore(AddressAttribute.NEIGHBORHOOD, scoreTmp);
        }

        if (StdAddressUtil.isEnableAdminField(country, AddressSchema.STR_INDEXED_COUNTY.getField())
                && src.getCounty() != null && target.getCounty() != null) {
            Score scoreTmp = RichFieldScorer.scoreCounty(candidate.getRichAddress().getCounty(), src.getCounty(),
                    country, language);
            // The alias score replaces the direct county score only when it is strictly higher;
            // ties keep the direct score.
            Score scoreAlias = RichFieldScorer.scoreAdminAlias(src, candidate, AddressAttribute.COUNTY, req.getLocale());
            if (scoreTmp.getFloatScore() < scoreAlias.getFloatScore()) {
                score.addItemScore(AddressAttribute.COUNTY, scoreAlias);
            } else {
                score.addItemScore(AddressAttribute.COUNTY, scoreTmp);
            }
        }

        if (StdAddressUtil.isEnableAdminField(country, AddressSchema.STR_INDEXED_STATE.getField())
                && src.getState() != null && target.getState() != null) {
            Score scoreTmp = ScorerFactory.getStateScorer()
                    .calcScore(country, language, src.getState(), target.getState());
            try {
                // When the direct state score is not exact, every rich name of the candidate's
                // state is tried, using the name and its lowercase form. The best score is kept,
                // and the search stops at the first exact match. Any exception in this search
                // leaves scoreTmp at the best value reached so far.
                if (!Score.isExactScore(scoreTmp.getFloatScore())
                        && null != candidate.getRichAddress()
                        && null != candidate.getRichAddress().getState()
                        && null != candidate.getRichAddress().getState().getNames()) {
                    Collection<List<RichName>> allNames =
                            candidate.getRichAddress().getState().getNames().values();
                    fullfill:
                    for (List<RichName> names : allNames) {
                        for (RichName name : names) {
                            NormalizeName nn = new NormalizeName(name.getName(), StringUtils.lowerCase(name.getName()));
                            Score tmp = ScorerFactory.getStateScorer()
                                    .calcScore(country, language, src.getState(), nn);
                            if (tmp.getFloatScore() > scoreTmp.getFloatScore()) {
                                scoreTmp = tmp;
                            }
                            if (Score.isExactScore(scoreTmp.getFloatScore())) {
                                break fullfill;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            score.addItemScore(AddressAttribute.STATE, scoreTmp);
        }

        // Whether postal code counts depends on the country setting for the target's zip type, not
        // on a fixed field.
        if (StdAddressUtil.isEnableAdminField(country, target.getZipType())) {
            if (src.getPostalcode() != null && target.getPostalcode() != null) {
                Score postalCodeScore = ScorerFactory.getPostalCodeScorer()
                        .calcScore(country, language, src.getPostalcode(), target.getPostalcode());
                // For GB, NETHERLANDS and CANADA, a postal score of at least 0.90 is raised to at
                // least 0.99. For example, 0.92 becomes 0.99, while 0.995 stays.
                if((country == ACCountry.GB || country == ACCountry.NETHERLANDS || country == ACCountry.CANADA)
                        && postalCodeScore.getFloatScore() >= 0.90f){
                    float new_postal_code_score = Math.max(postalCodeScore.getFloatScore(), 0.99f);
                    score.addItemScore(AddressAttribute.POSTAL_CODE, new Score(new_postal_code_score));
                } else{
                    score.addItemScore(AddressAttribute.POSTAL_CODE, postalCodeScore);
                }
            } else if (StringUtils.isNotEmpty(req.getAddress().getPostalcode())) {
                // Only request have postal code, then set postal factor to 0
                score.addItemScore(AddressAttribute.POSTAL_CODE, new Score(0.0f));
            }
        }
    }

    /**
     * Has two modes, chosen by whether the raw request has locality-or-city text. nullComp marks a
     * request field the target lacks and leads to a 0.9 NULL_MATCH reduce factor.
     */
    private void calculateLocalityCityScore(ACCountry country, ACLanguage language, StdAddress src, StdAddress target,
                                              Score score, GeoCodingRequest req, GeoCodedAddress candidate) {
        boolean nullComp = false;
        // In this mode at most one of LOCALITY or CITY is added, whichever is higher, each
        // replaced by its alias when the alias is strictly better. Locality must beat city
        // strictly, so equal scores such as 0.8 and 0.8 add CITY.
        if (StringUtils.isNotBlank(req.getAddress().getLocalityOrCity())) {
            Score cityScore = null, localityScore = null, cityAlias = null, localityAlias = null;
            if (src.getLocality() != null && target.getLocality() != null) {
                localityScore = RichFieldScorer.scoreLocality(
                        candidate.getRichAddress().getLocality(),
                        src.getLocality(), country, language);
                localityAlias = RichFieldScorer.scoreAdminAlias(src, candidate, AddressAttribute.LOCALITY, req.getLocale());
            } else if (src.getLocality() != null && target.getLocality() == null) {
                nullComp = true;
            }

            if (src.getCity() != null && target.getCity() != null) {
                cityScore = RichFieldScorer.scoreCity(candidate.getRichAddress().getCity(),
                        src.getCity(), country, language);
                cityAlias = RichFieldScorer.scoreAdminAlias(src, candidate, AddressAttribute.CITY, req.getLocale());
            } else if (src.getCity() != null && target.getCity() == null) {
                nullComp = true;
            }

            //Reset nullComp based on the results
            if ((localityScore != null && localityScore.getFloatScore() == 1d) || (localityAlias != null && localityAlias.getFloatScore() == 1d) || (cityScore != null && cityScore.getFloatScore() == 1d) || (cityAlias != null && cityAlias.getFloatScore() == 1d)) {
                nullComp = false;
            }

            // Only a city score exists: the city alias is used if it beats the city score.
            if (localityScore == null && cityScore != null) {//no locality
                //use city alias
                if (cityAlias != null && cityScore != null && cityAlias.getFloatScore() > cityScore.getFloatScore())
                    score.addItemScore(AddressAttribute.CITY, cityAlias);
                else
                    score.addItemScore(AddressAttribute.CITY, cityScore);
            } else if (localityScore != null && cityScore == null) {
                // Only a locality score exists: the locality alias is used if it beats the
                // locality score.
                if (localityScore != null && localityAlias != null && localityScore.getFloatScore() < localityAlias.getFloatScore())
                    score.addItemScore(AddressAttribute.LOCALITY, localityAlias);
                else
                    score.addItemScore(AddressAttribute.LOCALITY, localityScore);
            } else if (localityScore != null && cityScore != null && Float.compare(localityScore.getFloatScore(), cityScore.getFloatScore()) > 0) {
                //use best from alias/locality
                if (localityScore != null && localityAlias != null && localityScore.getFloatScore() < localityAlias.getFloatScore())
                    score.addItemScore(AddressAttribute.LOCALITY, localityAlias);
                else
                    score.addItemScore(AddressAttribute.LOCALITY, localityScore);
            } else if (cityScore != null) {
                //use best from alias/city score
                if (cityAlias != null && cityScore != null && cityAlias.getFloatScore() > cityScore.getFloatScore())
                    score.addItemScore(AddressAttribute.CITY, cityAlias);
                else
                    score.addItemScore(AddressAttribute.CITY, cityScore);
            }
        } else {
            // Without raw locality-or-city text, locality and city are each added independently,
            // each as the higher of its direct and alias score. The locality scorer here also
            // receives the candidate.
            if (src.getLocality() != null && target.getLocality() != null) {
                Score scoreTmp = RichFieldScorer.scoreLocality(candidate, candidate.getRichAddress().getLocality(),
                        src.getLocality(), country, language);
                Score scoreAlias = RichFieldScorer.scoreAdminAlias(src, candidate, AddressAttribute.LOCALITY, req.getLocale());
                if (scoreTmp.getFloatScore() < scoreAlias.getFloatScore()) {
                    score.addItemScore(AddressAttribute.LOCALITY, scoreAlias);
                } else {
                    score.addItemScore(AddressAttribute.LOCALITY, scoreTmp);
                }
            } else if (src.getLocality() != null && target.getLocality() == null) {
                nullComp = true;
            }

            if (src.getCity() != null && target.getCity() != null) {
                Score scoreTmp = RichFieldScorer.scoreCity(candidate.getRichAddress().getCity(),
                        src.getCity(), country, language);
                Score scoreAlias = RichFieldScorer.scoreAdminAlias(src, candidate, AddressAttribute.CITY, req.getLocale());
                if (scoreTmp.getFloatScore() < scoreAlias.getFloatScore()) {
                    score.addItemScore(AddressAttribute.CITY, scoreAlias);
                } else {
                    score.addItemScore(AddressAttribute.CITY, scoreTmp);
                }
            } else if (src.getCity() != null && target.getCity() == null) {
                nullComp = true;
            }
        }

        // The reduce factor is added once, whichever field caused the null match.
        if (nullComp) {
            score.addReduceFactor(Score.FactorAttribute.NULL_MATCH, 0.9f);
        }
    }

    /**
     * Tries every pair of request and target streets. Each pair's score is the higher of the rich
     * street score and, when the target street starts with the city, the head-admin street score.
     * The best over all pairs becomes STREET; if either list is empty, no item is added.
     */
    private void calculateStdStreetScore(ACCountry country, ACLanguage language, StdAddress src, StdAddress target,
                                         GeoCodedAddress candidate, Score score) {
        Score maxStreetScore = null;
        for (Street stdStreet : src.getStreetList()) {
            for (Street stdTargetStreet : target.getStreetList()) {
                Score tmp = null;
                Score itemScore = RichFieldScorer.scoreStreet(candidate.getRichAddress().getStreet(),
                        stdStreet, country, language);
                Score headAdminScore = null;
                if (isBeginAdminStreetForCN(target)) {
                    headAdminScore = RichFieldScorer.scoreHeadAdminStreetForCN(stdTargetStreet, stdStreet,
                            country, language, candidate.getAddress().getCity());
                }

                // When there is no head-admin score, the rich street score is used alone.
                if (itemScore == null || headAdminScore == null) {
                    tmp = itemScore;
                } else {
                    tmp = itemScore.getFloatScore() < headAdminScore.getFloatScore() ?
                            headAdminScore :
                            itemScore;
                }

                if (maxStreetScore == null) {
                    maxStreetScore = tmp;
                    continue;
                }

                if (tmp.getFloatScore() > maxStreetScore.getFloatScore()) {
                    maxStreetScore = tmp;
                }
            }
        }

        if (null != maxStreetScore) {
            score.addItemScore(AddressAttribute.STREET, maxStreetScore);
        }
    }

    /**
     * Returns true when the street name, after any leading code prefix is dropped, starts with the
     * city body. It also returns true when the lowercased first translated street name, cut by the
     * SZM pattern, starts with the lowercased unit PYNHelper.getTNStreetUnit builds from the city.
     */
    private boolean isBeginAdminStreetForCN(StdAddress stdAddress) {
        String streetName = stdAddress.getStreet().getOriginalName();
        boolean spellCityName = false;

        Matcher m;
        if ((m = HIGHWAY_START_WITH_FLAG_PATTERN.matcher(streetName)).matches()) {
            streetName = m.group(2);
        }

        if (null != stdAddress.getCity()) {
            try {
                Admin city = stdAddress.getCity();
                Street street = stdAddress.getStreet();

                // The translated comparison needs translated names on both city and street; an
                // exception inside it leaves spellCityName false.
                if (CollectionUtils.isNotEmpty(city.getTranslateName())
                        && CollectionUtils.isNotEmpty(street.getTranslateName())) {
                    String pyCityName = PYNHelper.getTNStreetUnit(city.getOriginalName(),
                            city.getTranslateName().get(0), city.getBody());

                    String pyStName = street.getTranslateName().get(0);
                    m = HIGHWAY_START_WITH_FLAG_PATTERN_SZM.matcher(pyStName);
                    if (null != m && m.matches()) {
                        pyStName = m.group(3);
                    }

                    pyStName = pyStName.toLowerCase(Locale.ROOT);
                    pyCityName = pyCityName.toLowerCase(Locale.ROOT);

                    spellCityName = pyStName.startsWith(pyCityName);
                }
            } catch (Exception e) {
            }
            if (streetName.startsWith(stdAddress.getCity().getBody()) || spellCityName) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each of country, street, city, locality, county, state and postal code present in the
     * request, the target must have an equal value; streets are compared by compare string,
     * ignoring case. It returns the last comparison's result, so with none of these compared (for
     * example, only a door) it returns false.
     */
    private boolean sameAddressWithoutDoorNumber(StdAddress src, StdAddress target) {
        boolean result = false;
        if (null != src.getCountry()) {
            if (null == target.getCountry()) {
                return false;
            } else {
                result = src.getCountry().equals(target.getCountry());
                if (!result) {
                    return result;
                }
            }
        }
        if (null != src.getStreet()) {
            if (null == target.getStreet()) {
                return false;
            } else {
                result = src.getStreet().toCompareString().equalsIgnoreCase(target.getStreet().toCompareString());
                if (!result) {
                    return result;
                }
            }
        }

        // When the request's city equals its locality, the target may match through either field.
        // A missing target locality requires an equal target city, and a missing target city
        // requires an equal target locality. This branch never sets result.
        if (null != src.getCity() && null != src.getLocality()
                && src.getCity().equals(src.getLocality())) {
            if (null == target.getLocality()) {
                if (!src.getCity().equals(target.getCity())) {
                    return false;
                }
            }
            if (null == target.getCity()) {
                if (!src.getLocality().equals(target.getLocality())) {
                    return false;
                }
            }
        } else {
            if (null != src.getCity()) {
                if (null == target.getCity()) {
                    return false;
                } else {
                    result = src.getCity().equals(target.getCity());
                    if (!result) {
                        return result;
                    }
                }
            }
            if (null != src.getLocality()) {
                if (null == target.getLocality()) {
                    return false;
                } else {
                    result = src.getLocality().equals(target.getLocality());
                    if (!result) {
                        return result;
                    }
                }
            }
        }

        if (null != src.getCounty()) {
            if (null == target.getCounty()) {
                return false;
            } else {
                result = src.getCounty().equals(target.getCounty());
                if (!result) {
                    return result;
                }
            }
        }

        if (null != src.getState()) {
            if (null == target.getState()) {
                return false;
            } else {
                result = src.getState().equals(target.getState());
                if (!result) {
                    return result;
                }
            }
        }
        if (null != src.getPostalcode()) {
            if (null == target.getPostalcode()) {
                return false;
            } else {
                result = src.getPostalcode().equals(target.getPostalcode());
                if (!result) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Default hook adds nothing and returns the score unchanged.
     */
    protected Score addMoreItemScore(GeoCodingRequest req, GeoCodedAddress candidate, boolean isFilter, Score score) {
        return score;
    }
}
