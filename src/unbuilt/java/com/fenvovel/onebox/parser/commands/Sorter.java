package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Sorts candidate paths by ascending score, then boosts a full address to second place when the
 * config flag is set.
 */
public class Sorter extends AbstractParserCommand {
    /**
     * An exact path goes first only when its score exceeds the fuzzy one's by less than 1.0. For
     * example, 5.5 exact vs 5.0 fuzzy puts the exact one first, but 6.2 vs 5.0 falls back to plain
     * score order.
     */
    private static final double ACCEPT_DIFFERENCE_BETWEEN_FUZZY_AND_EXACT = 1d;
    /**
     * Candidates scoring above 9.8 never count as a full address.
     */
    private static final double THRESHOLD_GOOD_FULL_ADDRESS = 9.8;
    private static final Pattern DOOR_RANGE_PATTERN;
    private final static ACCountry[] COUNTY_FIRST_COUNTRIES = {ACCountry.NORWAY, ACCountry.NETHERLANDS, ACCountry.SWEDEN,
            ACCountry.BELARUS, ACCountry.TURKEY, ACCountry.DENMARK, ACCountry.KAZAKHSTAN};
    private Set<ACCountry> countyFirstCountriesSet = new HashSet<>();

    static {
        // The whole word must be two digit runs joined by '-' or '~'; groups 1 and 3 hold the two
        // ends.
        DOOR_RANGE_PATTERN = Pattern.compile("^(\\d+)(-|~)(\\d+)$");
    }

    public Sorter() {
        for (ACCountry country : COUNTY_FIRST_COUNTRIES) {
            countyFirstCountriesSet.add(country);
        }
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        Collections.sort(pathList, new Comparator<ParsedPath>() {
            @Override
            public int compare(ParsedPath parsedPath1, ParsedPath parsedPath2) {
                boolean parsedPath1ExactMatch = allExactMatch(parsedPath1);
                boolean parsedPath2ExactMatch = allExactMatch(parsedPath2);
                // The exact-over-fuzzy preference applies only outside the CN region: there a path
                // whose module name contains "maxent" and that is not all exact sorts as if it
                // scored 1.0 more. One sort score per path keeps the order transitive when paths of
                // other modules score in between.
                if (Region.getCurrentRegion() != Region.CN) {
                    // an exact path wins over a fuzzy one unless it scores much worse
                    double score1 = parsedPath1.getScore() + (StringUtils.contains(parsedPath1.getModule(), "maxent")
                            && !parsedPath1ExactMatch ? ACCEPT_DIFFERENCE_BETWEEN_FUZZY_AND_EXACT : 0d);
                    double score2 = parsedPath2.getScore() + (StringUtils.contains(parsedPath2.getModule(), "maxent")
                            && !parsedPath2ExactMatch ? ACCEPT_DIFFERENCE_BETWEEN_FUZZY_AND_EXACT : 0d);
                    if (score1 < score2) {
                        return -1;
                    } else if (score1 > score2) {
                        return 1;
                    }
                }
                if (parsedPath1.getScore() < parsedPath2.getScore()) {
                    return -1;
                } else if (parsedPath1.getScore() > parsedPath2.getScore()) {
                    return 1;
                } else {
                    // On equal scores, a path without UNKNOWN tokens goes first. Otherwise 0 is
                    // returned, and Collections.sort is stable, so tied paths keep their incoming
                    // order.
                    if (parsedPath1.getScore() == parsedPath2.getScore()) {
                        boolean containsUnknown1 = containsUnknown(parsedPath1);
                        boolean containsUnknown2 = containsUnknown(parsedPath2);
                        if (containsUnknown1 == false && containsUnknown2 == true) {
                            return -1;
                        } else if (containsUnknown1 == true && containsUnknown2 == false) {
                            return 1;
                        }
                    }
                }
                return 0;
            }
        });
        // Rank a well-scored full address above POI candidates, moving it
        // up to the second place of the list.
        if (SearchConfig.getConf().getBoolean("full.address.boost")) {
            boostFullAddress(pathList, requestWrapper.getRequest().getLocale());
        }
        contextWrapper.getContext().setPathList(pathList);
        log(contextWrapper.getContext(), pathList);
    }

    private void log(ParserContext context, List<ParsedPath> parsedPaths) {
        if (parsedPaths == null || parsedPaths.isEmpty()) {
        	return ;
        }
        
        // Keyed by class name, so each run replaces this command's previous entry. Nothing is
        // logged for an empty list.
        context.getLogMap().put(getClass().getName(), parsedPaths.toString());
    }

    // if the second candidate is a full address and isn't so bad then return
    // that the list is unmodified
    // traverse to discover a full address that's lower in the list
    // if it's found then move it to the 2nd candidate
    private void boostFullAddress(List<ParsedPath> listParsedPath, Locale locale) {
        // Lists of two or fewer are left alone and index 0 never moves. Only the first full
        // address from index 2 on moves to index 1, shifting the rest down: [A,B,C,D] with D full
        // becomes [A,D,B,C].
        if (listParsedPath.size() <= 2 || isFullAddress(listParsedPath.get(1), locale)) {
            return;
        }
        for (int index = 2; index < listParsedPath.size(); index++) {
            ParsedPath path = listParsedPath.get(index);
            if (isFullAddress(path, locale)) {
                listParsedPath.add(1, listParsedPath.remove(index));
                return;
            }

        }

    }

    // a very generous test of whether the candidate is a full address
    private boolean isFullAddress(ParsedPath candidate, Locale locale) {
        if (candidate.getScore() > THRESHOLD_GOOD_FULL_ADDRESS)
            return false;
        List<ParsedToken> tokenList = candidate.getParsedTokenList();
        boolean hasDoor = false, hasStreet = false, hasCity = false, hasCounty = false;
        // Model countries take precedence and knowledge countries are used only when that list is
        // empty. isInSpecificCountries uses the opposite order.
        List<ACCountry> countries = CollectionUtils.isEmpty(candidate.getCountriesFromModel())?candidate.getCountryFromKnowledge():candidate.getCountriesFromModel();
        for (ParsedToken pt : tokenList) {
            // Each token counts for the first matching branch only. A county counts only in a
            // county-first country.
            if (pt.getTag().equals(Tag.DOOR) && matchDoorPattern(countries, pt.getToken(), locale)) {
                hasDoor = true;
            } else if (pt.getTag().equals(Tag.STREET) && !pt.isPenalized()) {
                hasStreet = true;
            } else if (pt.getTag().equals(Tag.CITY) || pt.getTag().equals(Tag.LOCALITY)
                    || pt.getTag().equals(Tag.STATE)) {
                hasCity = true;
            } else if (pt.getTag().equals(Tag.COUNTY) && isInSpecificCountries(candidate)) {
                hasCounty = true;
            }
        }
        return hasDoor && hasStreet && (hasCity || hasCounty);
    }

    private boolean isInSpecificCountries(ParsedPath candidate) {
        List<ACCountry> countries = candidate.getCountryFromKnowledge();
        if(CollectionUtils.isEmpty(countries)){
        	countries = candidate.getCountriesFromModel();
        }
        if (CollectionUtils.isEmpty(countries)) {
            return false;
        }
        for (ACCountry country : countries) {
            if (countyFirstCountriesSet.contains(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the word is a valid door number, or a range of two valid
     * door numbers, in any of the given countries.
     * 
     * @param countryList
     *            the countries we want to check for a valid door number.
     * 
     * @return true if the word consists of a valid door number.
     */
    private boolean matchDoorPattern(List<ACCountry> countryList, String word, Locale locale) {
        // Without countries no word is ever a door.
        if (countryList == null || countryList.isEmpty())
            return false;

        for (ACCountry country : countryList) {
            if (DoorNumberIdentifier.isDoorNumber(word, locale, country)) {
                return true;
            }
        }

        // check for a range like 2-6 or 4~8
        Matcher m = DOOR_RANGE_PATTERN.matcher(word);
        // The range is tried only after the whole word failed for every country. Both ends must be
        // valid doors in the same country.
        if (m.find()) {
            for (ACCountry country : countryList) {
                if (DoorNumberIdentifier.isDoorNumber(m.group(1), locale, country)
                        && DoorNumberIdentifier.isDoorNumber(m.group(3), locale, country)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for an empty token list. Exact admin tags count as exact even when the token itself is
     * not an exact match.
     */
    protected boolean allExactMatch(ParsedPath parsedPath) {
        boolean match = true;
        for (ParsedToken parsedToken : parsedPath.getParsedTokenList()) {
            if (parsedToken.isExactMatch() || OneboxTagHelper.isExactAdminTag(parsedToken.getTag())) {
                continue;
            } else {
                match = false;
                break;
            }
        }
        return match;
    }

    private boolean containsUnknown(ParsedPath parsedPath) {
        for (ParsedToken parsedToken : parsedPath.getParsedTokenList()) {
            if (parsedToken.getTag() == Tag.UNKNOWN) {
                return true;
            }
        }
        return false;
    }
}
