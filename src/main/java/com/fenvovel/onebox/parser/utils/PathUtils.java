/*
 * Static helpers that read and reshape ParsedPath objects, each of which is an ordered list of
 * tagged tokens. One group picks which maxent parsers to run. It takes countries from the path,
 * from knowledge, or from the parser context, and then narrows them by region and locale. Most
 * other methods are predicates that scan tag order, such as door before street, zip before brand,
 * or admin-only paths. A few build new paths: an "unknown" path that merges non-admin tokens, and
 * a copy of an init path. Nothing is shared between calls, so the methods can be called in any
 * order.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.maxent.ParserLoader;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/*
 * Utility methods on parsed paths.
 * */
public class PathUtils {
    /**
     * Throwing here stops instances from being made even through reflection, since every member is
     * static.
     */
    private PathUtils() {
        throw new IllegalStateException("Utility class");
    }

    /*
    * @param ParsedPath parsed path
    * @param parserContext parser context
    * @param locale locale
    * @return Set<Parser> the filtered parsers. */
    public static Set<Parser> getParserSet(ParsedPath path, ParserContext parserContext,
            Locale locale) {
        // The country list comes from the path's COUNTRY tokens first, then from the path's
        // knowledge countries, then from the context, so it is only empty when all three are
        // empty.
        List<ACCountry> countries = getCountryFilter(path, parserContext);
        Set<Parser> filteredParsers = new HashSet<>();
        for (ACCountry country : countries) {
            // A country with no loaded parser set is skipped, so an unknown country adds nothing
            // rather than failing.
            Set<Parser> parsers = ParserLoader.getParser(country);
            if (parsers == null) {
                continue;
            }

            // The region branch depends only on Region.is, not on the current country, so every
            // country in the loop is filtered the same way. For example, in region CN with a null
            // locale only parsers whose model name equals "chn" (ignoring case) are kept, an
            // English locale keeps only "chn_eng", and any other language, such as French, keeps
            // none.
            if(Region.is(Region.CN)){
                for(Parser parser : parsers ) {
                    // A null locale counts as the native language, so callers without a locale get
                    // the native model and never the English one.
                    if (locale == null
                            || locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
                        if (parser.getModelName().equalsIgnoreCase("chn")) {
                            filteredParsers.add(parser);
                        }
                    } else if (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                        if (parser.getModelName().equalsIgnoreCase("chn_eng")) {
                            filteredParsers.add(parser);
                        }
                    }
                }
            }else if(Region.is(Region.TW)){
                for(Parser parser : parsers ) {
                    // Locale.TRADITIONAL_CHINESE has language "zh", so any Chinese locale,
                    // simplified or traditional, picks the "twn" model in this region.
                    if (locale == null
                            || locale.getLanguage().equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getLanguage())) {
                        if (parser.getModelName().equalsIgnoreCase("twn")) {
                            filteredParsers.add(parser);
                        }
                    } else if (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                        if (parser.getModelName().equalsIgnoreCase("twn_eng")) {
                            filteredParsers.add(parser);
                        }
                    }
                }
            }else if(Region.is(Region.KR)){
                for(Parser parser : parsers ) {
                    if (locale == null
                            || locale.getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
                        if (parser.getModelName().equalsIgnoreCase("kor")) {
                            filteredParsers.add(parser);
                        }
                    } else if (locale.getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
                        if (parser.getModelName().equalsIgnoreCase("kor_eng")) {
                            filteredParsers.add(parser);
                        }
                    }
                }
            }else{
                // Outside the three listed regions every parser for the country is kept whatever
                // the locale is, and the HashSet merges parsers that repeat across countries.
                filteredParsers.addAll(parsers);
            }
        }
        return filteredParsers;
    }

    /*
     * @param ParsedPath Parsed path
     * @param ParserContext parser context
     * @return List<ACCountry> country list
     */
    public static List<ACCountry> getCountryFilter(ParsedPath path,
            ParserContext parserContext) {
        List<ACCountry> countryList = new ArrayList<>();
        // The token list must not be null here; each COUNTRY token adds at most one country.
        for (ParsedToken token : path.getParsedTokenList()) {
            if (Tag.COUNTRY.equals(token.getTag())) {
                // The normalized form is preferred when present, and the raw token text is the
                // fallback.
                String targetStr =
                        token.getNormalizedToken() == null ? token.getToken() : token
                        .getNormalizedToken();
                if (targetStr != null) {
                    // A parse failure is printed and skipped, so one bad country token does not
                    // drop the others found in the same path.
                    try {
                        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(targetStr);
                        if (acCountry != null) {
                            countryList.add(acCountry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The fallbacks apply only when no COUNTRY token resolved. A path with even one resolved
        // country ignores both the knowledge countries and the context countries.
        if (countryList.isEmpty()) {
            if (path.getCountryFromKnowledge() != null && !path.getCountryFromKnowledge()
                    .isEmpty()) {
                countryList.addAll(path.getCountryFromKnowledge());
            } else {
                countryList.addAll(parserContext.getCountries());
            }
        }
        return countryList;
    }

    /*
    * @param ParsedPaths parsed path
    * @return boolean true or false
    * */
    public static boolean containsOnlyNumericStreetWithOtherFields(List<ParsedPath> parsedPaths) {
        // Both flags are needed: a single-token path anywhere disqualifies the whole list, and at
        // least one path must have a numeric street. An empty list returns false.
        boolean hasNonNumericStreetPath = false;
        boolean hasNumericStreetPath = false;
        for (ParsedPath path : parsedPaths) {
            // One non-exact path ends the check with false, before any later path is looked at.
            if (!path.isExactPath()) {
                return false;
            }
            // CollectionUtils.size returns 0 for a null list, so a path with no tokens sets
            // neither flag.
            int size = CollectionUtils.size(path.getParsedTokenList());
            if (size == 1) {
                hasNonNumericStreetPath = true;
            } else if (containsOnlyNumericStreetWithOtherFields(path)) {
                hasNumericStreetPath = true;
            }
        }
        return !hasNonNumericStreetPath && hasNumericStreetPath;
    }

    /*
    * @param ParsedPath parsed path
    * @return boolean true or false
    * */
    public static boolean containsOnlyNumericStreetWithOtherFields(ParsedPath parsedPath) {
        List<ParsedToken> tokenList = parsedPath.getParsedTokenList();
        // Paths with zero or one token never count, because a numeric street must come with at
        // least one other field.
        if (CollectionUtils.isEmpty(tokenList)) {
            return false;
        }
        int size = CollectionUtils.size(tokenList);
        if (size == 1) { // if the path has a single token
            return false;
        }
        // Only the first STREET token decides the result. With tokens [STREET "42", CITY ...] the
        // result is true, and a first street "42nd" gives false even if a later street is numeric.
        for (ParsedToken parsedToken : tokenList) {
            if (parsedToken.getTag() == Tag.STREET) {
                return StringUtils.isNumericSpace(parsedToken.getToken());
            }
        }
        return false;
    }

    /*
  	 * @param ParsedPath parsedPath parsed path
     * @return int token index
     * */

    public static int getTokenIndexNeedParse(ParsedPath parsedPath) {
        // Returns the first token whose tag marks text that still needs parsing, or -1 if there is
        // none. The tag set matches the one checked in getQueryNeedParse.
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
            Tag tag = parsedPath.getParsedTokenList().get(i).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.DOORSTREETXSTREET || tag == Tag.ADDRESS || tag == Tag.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    /*
    * @param ParsedPath parsed Path
    * @param tokenIndex token index
    * @return String query need parse
    * */
   public static String getQueryNeedParse(ParsedPath parsedPath, int tokenIndex){
  	// Out-of-range indexes, including the -1 from getTokenIndexNeedParse, return null instead of
  	// throwing.
  	if(tokenIndex < 0 || tokenIndex > parsedPath.getParsedTokenList().size() - 1 ){
  		return null;
	}

	ParsedToken parsedToken =  parsedPath.getParsedTokenList().get(tokenIndex);
	// The raw token text is returned, not the normalized form, and only for the same four vague
	// tags. Any other tag at a valid index gives null.
	if(Tag.ADDRESS.equals(parsedToken.getTag())||Tag.BRANDDOORSTREETXSTREET.equals(parsedToken.getTag()) || Tag.UNKNOWN.equals(parsedToken.getTag())
			|| Tag.DOORSTREETXSTREET.equals(parsedToken.getTag())){
		return parsedToken.getToken();
	}
	return null;
  }

  /*
  * @param ParsedPath parsedPath parsed path
  * @param tokenIndex token index
  * @return boolean true or false
  * */
  public static boolean hasLongTokenList(ParsedPath parsedPath, int tokenIndex){
  	// The default threshold passed on to the three-argument overload.
  	int tokenListThreshold = 5;
  	return hasLongTokenList(parsedPath, tokenIndex, tokenListThreshold);
  }

	  /*
	   * Check if a token other than the first and the last one is a prefix street type.
	   *
	   */
	  public static boolean hasNONLeadingPrefixStreetType(ParsedPath parsedPath, int tokenIndex, List<ACCountry> acCountryList)  {
			// tokenIndex is not range-checked here, so callers must pass a valid index into the
			// token list.
			ParsedToken parsedToken = parsedPath.getParsedTokenList().get(tokenIndex);
			// A new analyzer is built on each call. The token text is split into analyzer terms
			// rather than on spaces.
			StandardAnalyzer ANALYZER = new StandardAnalyzer(Version.LUCENE_45);
			List<TokenUtility.TokenOffset> tokenOffsetList = TokenUtility.getTokenOffsetList("",  parsedToken.getToken(), ANALYZER);
			// Fewer than three terms leaves no inner term to check. With terms [a, b, c, d] only b
			// and c are tested, against every country in the list, and an empty country list
			// returns false.
			if (CollectionUtils.size(tokenOffsetList) >= 3) {
				for (int i = 1; i < tokenOffsetList.size()-1; i++) {
					for(ACCountry acCountry : acCountryList) {
						if (StreetTypeIdentifier.isPrefixStreetType(acCountry, tokenOffsetList.get(i).getToken()))
							return true;
					}
				}
			}
			return false;
		}

  /*
  * @param ParsedPath parsedPath
  * @param tokenIndex token index
  * @param tokenListThreshold minimum number of tokens
  * @return boolean true of false
  * */
  public static boolean hasLongTokenList(ParsedPath parsedPath, int tokenIndex, int tokenListThreshold) {
		// Null paths, null token lists and out-of-range indexes all return false instead of
		// throwing.
		if(parsedPath == null || parsedPath.getParsedTokenList() == null || tokenIndex < 0 || tokenIndex >= parsedPath.getParsedTokenList().size()){
			return false;
		}
		ParsedToken parsedToken = parsedPath.getParsedTokenList().get(tokenIndex);

		// The count is of terms the analyzer yields. Words it drops, such as English stopwords
		// under this standard analyzer, do not count toward the threshold.
		final StandardAnalyzer ANALYZER = new StandardAnalyzer(Version.LUCENE_45);
		List<TokenUtility.TokenOffset> tokenOffsetList = TokenUtility.getTokenOffsetList("",
				parsedToken.getToken(), ANALYZER);
		// With the default threshold of 5, a token that yields five terms gives true and one that
		// yields four gives false.
		return CollectionUtils.size(tokenOffsetList) >= tokenListThreshold;
	}

    /**
     * Builds a key from the string forms of the exact-admin tokens, joined with no separator and
     * lowercased. Two paths with the same admin tokens in the same order produce equal keys.
     */
    public static String getAdminKey(List<ParsedToken> parsedTokens) {
        if (CollectionUtils.isEmpty(parsedTokens)) {
            return "";
        }

        String adminKey = "";
        // Tokens with other tags are skipped, so a path without exact-admin tokens returns an
        // empty string.
        for (ParsedToken pt : parsedTokens) {
            if (OneboxTagHelper.isExactAdminTag(pt.getTag())) {
                adminKey += pt.toString();
            }
        }
        return StringUtils.lowerCase(adminKey);
    }

    /**
     * Returns the index of the first token whose tag is not exact, or -1 when the list is empty or
     * every tag is exact.
     */
    public static int getVagueTagIdx(List<ParsedToken> parsedTokens) {
        if (CollectionUtils.isEmpty(parsedTokens)) {
            return -1;
        }

        for (int i = 0; i < parsedTokens.size(); i++) {
            Tag tag = parsedTokens.get(i).getTag();
            if (!OneboxTagHelper.isExactTag(tag)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Only the first path in the list is used. It returns null for an empty list, or when every
     * token is an exact admin and the caller asked to ignore such paths.
     */
    public static ParsedPath createUnknowPath(List<ParsedPath> paths, Locale locale, boolean needIgnoreAllAdmin) {
        if (CollectionUtils.isEmpty(paths)) {
            return null;
        }

        ParsedPath oriPath = paths.get(0);
        boolean hasOnlyAdmin = true;
        // An empty token list leaves hasOnlyAdmin true, so that path also returns null when
        // needIgnoreAllAdmin is set.
        for (ParsedToken token : oriPath.getParsedTokenList()) {
            if (!OneboxTagHelper.isExactAdminTag(token.getTag())) {
                hasOnlyAdmin = false;
                break;
            }
        }
        if (hasOnlyAdmin && needIgnoreAllAdmin) {
            return null;
        }

        // The knowledge country list is copied, so the new path does not share that list with the
        // original.
        ParsedPath pathUnknow = new ParsedPath(oriPath.getModule(),oriPath.getCountryFromKnowledge() == null ? null : new ArrayList(oriPath.getCountryFromKnowledge()));

        pathUnknow.setKnowledgeContext(oriPath.getKnowledgeContext());
        // The new path keeps the original's module and adds the "whole" module on top.
        pathUnknow.addModule("whole");
        pathUnknow.setAdminScore(oriPath.getAdminScore());
        // Parsers and partitions are copied into new lists, so later edits to the new path do not
        // change the original's lists.
        pathUnknow.setParsers(oriPath.getParsers() == null ? null : new ArrayList<>(oriPath.getParsers()));
        pathUnknow.setPartitions(oriPath.getPartitions() == null ? null : new ArrayList<>(oriPath.getPartitions()));
        pathUnknow.setModelName(oriPath.getModelName() == null ? null : oriPath.getModelName());

        List<ParsedToken> oriTokens = oriPath.getParsedTokenList();
        List<ParsedToken> unknowTokens = new ArrayList<>();
        // Exact-admin and CONJ tokens keep their tags. Every run of other tokens is merged into
        // one UNKNOWN token. With an English locale, [STREET "main", DOOR "5", CONJ "and", BRAND
        // "x"] becomes [UNKNOWN "main 5", CONJ "and", UNKNOWN "x"].
        for (ParsedToken pt : oriTokens) {
            if (OneboxTagHelper.isExactAdminTag(pt.getTag()) || Tag.CONJ == pt.getTag()) {
                // Each output token is a new object built from the tag and the token text.
                unknowTokens.add(new ParsedToken(pt.getTag(), pt.getToken()));
            } else {
                if (unknowTokens.isEmpty()) {
                    unknowTokens.add(new ParsedToken(Tag.UNKNOWN, pt.getToken()));
                } else {
                    ParsedToken lastUnknowToken = unknowTokens.get(unknowTokens.size() - 1);
                    if (lastUnknowToken.getTag() == Tag.UNKNOWN) {
                        // Appending to the last token is safe for the input, because that token
                        // was created in this loop and is not one of the original path's tokens.
                        lastUnknowToken.setToken(lastUnknowToken.getToken() + getSeparator(locale)+ pt.getToken());
                    } else {
                        unknowTokens.add(new ParsedToken(Tag.UNKNOWN, pt.getToken()));
                    }
                }
            }
        }
        pathUnknow.setParsedTokenList(unknowTokens);
        pathUnknow.setCountryFromKnowledge(oriPath.getCountryFromKnowledge());

        return pathUnknow;
    }

    /**
     * Chinese and Korean text is joined with no space and all other languages with one space. A
     * null locale or language gets a space.
     */
    private static String getSeparator(Locale locale) {
        if (locale == null || locale.getLanguage() == null) {
            return " ";
        }

        if (locale.getLanguage().equalsIgnoreCase("zh") || locale.getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
            return "";
        }
        return " ";
    }

    /*
     * if no token is an exact admin, then the path is from queryAnalyzerInitPath
     */
    public static boolean isFromInitPath(ParsedPath parsedPath) {
        // A path counts as an init path when none of its tokens has an exact-admin tag. An empty
        // token list returns false.
        List<ParsedToken> parsedTokens =parsedPath.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokens)) {
            return false;
        }
        if (parsedTokens.size() == 1) {
            return !OneboxTagHelper.isExactAdminTag(parsedTokens.get(0).getTag());
        }
        for (ParsedToken pt : parsedTokens) {
            if (OneboxTagHelper.isExactAdminTag(pt.getTag())) {
                return false;
            }
        }
        return true;
    }
    
    /*
     * 
     * return true if a path contains a door and a street
     */
    public static boolean hasDoorStreet(List<ParsedPath> parsedPaths) {
        // True if any path in the list passes the single-path check. A null or empty list returns
        // false.
        if (CollectionUtils.isEmpty(parsedPaths)) {
            return false;
        }
        for (ParsedPath parsedPath : parsedPaths) {
            if (hasDoorStreet(parsedPath)) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * return true if a path contains a street and a door
     */
 public static boolean hasStreetDoor(List<ParsedPath> parsedPaths) {
        // True if any path in the list passes the single-path street-then-door check. A null or
        // empty list returns false.
        if (CollectionUtils.isEmpty(parsedPaths)) {
            return false;
        }
        for (ParsedPath parsedPath : parsedPaths) {
            if (hasStreetDoor(parsedPath)) {
                return true;
            }
        }
        return false;
    }
    
    /*
     * 
     * return true if a path contains a door and a street
     */
    public static boolean hasDoorStreet(ParsedPath parsedPath) {
        // Tag order matters: every STREET must come after some DOOR. [DOOR, STREET] gives true,
        // and [STREET, DOOR] returns false as soon as the street is seen. Tokens with other tags
        // are ignored.
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokens)) {
            return false;
        }
        boolean hasDoor = false;
        boolean hasStreet = false;
        for (ParsedToken pt : parsedTokens) {
            if (pt.getTag() == Tag.DOOR) {
                hasDoor = true;
            } else if (pt.getTag() == Tag.STREET) {
                if (!hasDoor) {
                    return false;
                }
                hasStreet = true;
            }
        }
        return hasDoor && hasStreet;
    }
    
    /*
     * 
     * return true if a path contains a street a door
     */
    public static boolean hasStreetDoor(ParsedPath parsedPath) {
        // This is the reverse order of hasDoorStreet: a DOOR seen before any STREET returns false.
        // Any BRAND token also rejects the path, wherever it appears.
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokens)) {
            return false;
        }
        boolean hasDoor = false;
        boolean hasStreet = false;
        for (ParsedToken pt : parsedTokens) {
            if (pt.getTag() == Tag.STREET) {
                hasStreet = true;
            } else if (pt.getTag() == Tag.DOOR) {
                if (!hasStreet) {
                    return false;
                }
                hasDoor = true;
            } else if (pt.getTag() == Tag.BRAND) {
                return false;
            }
        }
        return hasDoor && hasStreet;
    }
    
    /*
     * return true if parsedResults contains init path
     */
    public static boolean containsInitPath(List<List<ParsedPath>> parsedResults) {
        // Scans every inner list and stops at the first init path. Neither the outer list nor any
        // inner list may be null.
        for (List<ParsedPath> parsedPaths : parsedResults) {
            for (ParsedPath p : parsedPaths) {
                if (isFromInitPath(p)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static boolean listContainsInitPath(List<ParsedPath> parsedPaths) {
        for (ParsedPath p : parsedPaths) {
            if (isFromInitPath(p)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Makes new token objects that keep only the tag and token text, and copies the country,
     * partition and parser lists. Only the module, tokens, countries, partitions and parsers are
     * set here.
     */
    public static ParsedPath copyInitPath(ParsedPath path) {
        ParsedPath newPath = new ParsedPath(path.getModule());
        List<ParsedToken> oldPathTokens = path.getParsedTokenList();
        List<ParsedToken> newPathTokens = new ArrayList<ParsedToken>();
        for (ParsedToken pt : oldPathTokens) {
            newPathTokens.add(new ParsedToken(pt.getTag(), pt.getToken()));
        }
        newPath.setParsedTokenList(newPathTokens);
        newPath.setCountryFromKnowledge(
                path.getCountryFromKnowledge() == null ? null : new ArrayList<>(path.getCountryFromKnowledge()));
        newPath.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        newPath.setParsers(path.getParsers() == null ? null : new ArrayList<>(path.getParsers()));
        return newPath;
    }
    
    /*
     * If a parsed intersection contains street&&street, return true
     */
    public static boolean hasXStreet(List<ParsedPath> paths) {
        // True when any path in the list has both a STREET and an XSTREET token. A null or empty
        // list returns false.
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }
        for (ParsedPath path : paths) {
            if (hasXStreet(path)) {
                return true;
            }
        }
        return false;
    }

    /*
    * @param ParsedPath path parsed paths
    * @return boolean true or false
    * */
    private static boolean hasXStreet(ParsedPath path) {
        // Order is not checked: an XSTREET before the STREET still counts, but two STREET tokens
        // without an XSTREET do not.
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokens)) {
            return false;
        }
        boolean containsFirstStreet = false;
        boolean containsSecondStreet = false;
        for (ParsedToken pt : tokens) {
            if (pt.getTag() == Tag.STREET) {
                containsFirstStreet = true;
            } else if (pt.getTag() == Tag.XSTREET) {
                containsSecondStreet = true;
            }
        }
        return containsFirstStreet && containsSecondStreet;
    }

    /*
     * Check if the list of parsedPaths contains a single "admin". For example: "Dallas".
     * */
    public static boolean listContainsSingleAdminPath(String sourceStr, List<List<ParsedPath>> parsedResults) {
        // True when any inner list holds a single-admin path. The source string is passed through
        // unchanged to each check.
        if (CollectionUtils.isEmpty(parsedResults)) {
            return false;
        }
        for (List<ParsedPath> parsedPaths : parsedResults) {
            if (containsSingleAdminPath(sourceStr, parsedPaths)) {
                return true;
            }
        }
        return false;
    }


    /*
     * Return true if any of the paths is a single admin path.*/
    public static boolean containsSingleAdminPath(String sourceStr, List<ParsedPath> parsedPaths) {
        // The list must not be null. Unlike indexOfSingleAdminPath, there is no empty check, but
        // an empty list simply returns false.
        for (ParsedPath p : parsedPaths) {
            if (isSingleAdminPath(sourceStr, p)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Return the index of the single admin path if found within a parsedPath list*/
    public static int indexOfSingleAdminPath(String sourceStr, List<ParsedPath> parsedPaths) {
        // Returns the position of the first single-admin path, so callers can pick that path out
        // of the list, or -1 if there is none.
        if(CollectionUtils.isEmpty(parsedPaths)) {
            return -1;
        }

        for(int i=0; i<parsedPaths.size(); i++) {
            if(isSingleAdminPath(sourceStr, parsedPaths.get(i))) {
                return i;
            }
        }
        return -1;
    }


    /*
    * Return true if path only contains admin*/
    public static boolean isSingleAdminPath(String sourceStr, ParsedPath parsedPath) {
        // There are two ways to match. First, a one-token path whose token is an exact admin
        // matches when the source has no "admin=" or "address=" marker. Second, any path matches
        // when one of its exact-admin tokens equals the whole source, ignoring case. So source
        // "Dallas" with an exact-admin token "dallas" returns true even next to other tokens.
        List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
        if (CollectionUtils.isEmpty(parsedTokens)) {
            return false;
        }
        if (parsedTokens.size() == 1) {
            if (OneboxTagHelper.isExactAdminTag(parsedTokens.get(0).getTag())) {
                if (!containsVagueTag(sourceStr)) {
                    return true;
                }
            }
        }

        for (ParsedToken pt : parsedTokens) {
            if (OneboxTagHelper.isExactAdminTag(pt.getTag()) && pt.getToken().equalsIgnoreCase(sourceStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the normalized text of a COUNTRY token is returned, and the first non-empty one wins.
     * Unlike getCountryFilter, there is no fallback to the raw token.
     */
    public static String getCountry(ParsedPath path) {
        List<ParsedToken> tokenList = path.getParsedTokenList();
        if (tokenList != null) {
            for (ParsedToken token : tokenList) {
                String tokenText = token.getNormalizedToken();
                if (Tag.COUNTRY.equals(token.getTag()) && StringUtils.isNotEmpty(tokenText)) {
                    return tokenText;
                }
            }
        }
        return null;
    }

    /**
     * This check uses Tag.isExactAdmin, while the rest of this class uses
     * OneboxTagHelper.isExactAdminTag. A token only counts if its raw text is non-empty.
     */
    public static boolean containsAdmin(ParsedPath path) {
        List<ParsedToken> tokenList = path.getParsedTokenList();
        if (tokenList != null) {
            for (ParsedToken token : tokenList) {
                String tokenText = token.getToken();
                if (Tag.isExactAdmin(token.getTag()) && StringUtils.isNotEmpty(tokenText)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The query must not be null when this is reached. The markers are built from the enum names,
     * so they read "admin=" and "address=", matched case-insensitively.
     */
    private static boolean containsVagueTag(String rawQuery) {
        String query = StringUtils.lowerCase(rawQuery);
        return query.contains(Tag.ADMIN.name().toLowerCase(Locale.ROOT) + "=") || query.contains(Tag.ADDRESS.name().toLowerCase(Locale.ROOT) + "=");
    }

    /**
     * A null or empty input is returned as it is. Inner lists left empty after filtering are
     * dropped, so the result can be shorter than the input.
     */
    public static List<List<ParsedPath>> filterPOIStreetPathLists(List<List<ParsedPath>> parsedPathLists) {
        if(CollectionUtils.isEmpty(parsedPathLists)) {
            return parsedPathLists;
        }

        List<List<ParsedPath>> filteredPathLists = new ArrayList<>();
        for(List<ParsedPath> parsedPathList : parsedPathLists) {
            List<ParsedPath> filteredPathList = filterPOIStreetPathList(parsedPathList);
            if(CollectionUtils.isEmpty(filteredPathList)) {
                continue;
            }
            filteredPathLists.add(filteredPathList);
        }
        return filteredPathLists;
    }

    /**
     * Removes brand-plus-street paths and keeps the rest in their original order, in a new list.
     */
    public static List<ParsedPath> filterPOIStreetPathList(List<ParsedPath> parsedPaths) {
        if (CollectionUtils.isEmpty(parsedPaths)) {
            return parsedPaths;
        }
        List<ParsedPath> filteredPaths = new ArrayList<>();
        for (ParsedPath path : parsedPaths) {
            if (isPOIStreetPath(path)) {
                continue;
            }
            filteredPaths.add(path);
        }
        return filteredPaths;
    }


    /*
    * Return true if parsedPath contains brand and street.
    * */
    public static boolean isPOIStreetPath(ParsedPath parsedPath) {
        // The brand and the street can appear in any order and anywhere in the path.
        if (parsedPath == null || CollectionUtils.isEmpty(parsedPath.getParsedTokenList())) {
            return false;
        }
        boolean containBrand = false;
        boolean containStreet = false;
        for (ParsedToken pt : parsedPath.getParsedTokenList()) {
            if (pt.getTag() == Tag.BRAND) {
                containBrand = true;
            } else if (pt.getTag() == Tag.STREET) {
                containStreet = true;
            }
        }
        return containBrand && containStreet;
    }

    /*
     * Return true if parsedPath contains street and admin, and the brand is neither
     * the first nor the last token, nor just before a trailing country.
     * */
    public static boolean isPOIBetweenStreetAdmin(ParsedPath parsedPath) {
        // poiIndex ends up at the last BRAND, and countryIndex at the last COUNTRY counted among
        // the exact admins.
        boolean hasStreet = false;
        boolean hasAdmin = false;
        int poiIndex = -1;
        int countryIndex = -1;

        for(int idx=0; idx<parsedPath.getParsedTokenList().size(); idx++) {
            ParsedToken parsedToken = parsedPath.getParsedTokenList().get(idx);
            if(Tag.STREET == parsedToken.getTag()) {
                hasStreet = true;
            } else if(OneboxTagHelper.isExactAdminTag(parsedToken.getTag())) {
                hasAdmin = true;
                if(Tag.COUNTRY == parsedToken.getTag()) {
                    countryIndex = idx;
                }
            } else if(Tag.BRAND == parsedToken.getTag()) {
                poiIndex = idx;
            }
        }

        // The brand must be neither first nor last, and must not sit just before a country that
        // ends the path. For [STREET, BRAND, admin, COUNTRY], the brand index is 1 and the country
        // index is 3, which passes. [STREET, admin, BRAND, COUNTRY] fails because brand index 2
        // equals 3 minus 1 and 3 is the last index.
        return hasStreet && hasAdmin
                && poiIndex > 0
                && poiIndex < parsedPath.getParsedTokenList().size() - 1
                && !(poiIndex == countryIndex - 1 && countryIndex == parsedPath.getParsedTokenList().size() - 1);
    }

    /**
     * Return true if the path contains POI and Zip.
     *
     * @param path ParsedPath
     * @return boolean true of false.
     */
    public static boolean isZipPOI(ParsedPath path) {
        // COUNTRY tokens are ignored, and any tag other than ZIP or BRAND rejects the path. [ZIP,
        // BRAND, COUNTRY] gives true, while [BRAND, ZIP] gives false because a zip seen after a
        // brand fails.
        List<ParsedToken> tokenList = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokenList)) {
            return false;
        }

        boolean hasZip = false;
        boolean hasPOI = false;
        for (ParsedToken parsedToken : tokenList) {
            if (parsedToken.getTag() == Tag.COUNTRY) {
                continue;
            } else if (parsedToken.getTag() == Tag.ZIP) {
                //zip should be at first
                if (hasPOI) {
                    return false;
                }
                hasZip = true;
            } else if (parsedToken.getTag() == Tag.BRAND) {
                //poi should be second
                if (!hasZip) {
                    return false;
                }
                hasPOI = true;
            } else {
                return false;
            }
        }
        return hasZip && hasPOI;
    }

    /*
     * Return true if the path contains street and zip.
     *
     * @param path ParsedPath
     * @return boolean true of false.
     */
    public static boolean isZipStreet(ParsedPath path) {
        // COUNTRY and BRAND tokens are both skipped here. Every ZIP must come before every STREET,
        // and any other tag rejects the path.
        List<ParsedToken> tokenList = path.getParsedTokenList();
        if (CollectionUtils.isEmpty(tokenList)) {
            return false;
        }

        boolean hasZip = false;
        boolean hasStreet = false;
        for (ParsedToken parsedToken : tokenList) {
            if (parsedToken.getTag() == Tag.COUNTRY || parsedToken.getTag() == Tag.BRAND) {
                continue;
            } else if (parsedToken.getTag() == Tag.ZIP) {
                //zip should be at first
                if (hasStreet) {
                    return false;
                }
                hasZip = true;
            } else if (parsedToken.getTag() == Tag.STREET) {
                //street should be second
                if (!hasZip) {
                    return false;
                }
                hasStreet = true;
            } else {
                return false;
            }
        }
        return hasZip && hasStreet;
    }

    /**
     * Null-safe: a null path or token list returns false instead of throwing.
     */
    public static boolean hasStreet(ParsedPath path) {
        if (path == null || path.getParsedTokenList() == null) {
            return false;
        }

        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.STREET) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasDoor(ParsedPath path) {
        if (path == null || path.getParsedTokenList() == null) {
            return false;
        }

        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.DOOR) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPOI(ParsedPath path) {
        if (path == null || path.getParsedTokenList() == null) {
            return false;
        }

        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.BRAND) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasZip(ParsedPath path) {
        if (path == null || path.getParsedTokenList() == null) {
            return false;
        }

        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.ZIP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every token must carry an exact-admin tag. An empty token list passes, because the loop
     * never finds a failing token.
     */
    public static boolean isAdmin(ParsedPath path) {
        if (path == null || path.getParsedTokenList() == null) {
            return false;
        }
        for (ParsedToken token : path.getParsedTokenList()) {
            if (!OneboxTagHelper.isExactAdminTag(token.getTag())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The source must not be null. The split is on a single space, so "gate 12" passes but "gate
     * 12" gives three parts and fails.
     */
    public static boolean isPOIByRule(String sourceStr){
        String trimStr = StringUtils.trim(sourceStr);
        String[] strArray = trimStr.split(" ");
        if(strArray.length != 2){
            return false;
        }

        // The first word must be "tor" or "gate", ignoring case, and the second must be all
        // digits.
        return (StringUtils.equalsIgnoreCase(strArray[0].trim(),"tor") || StringUtils.equalsIgnoreCase(strArray[0].trim(),"gate")) &&  StringUtils.isNumeric(strArray[1].trim());
    }

    /**
     * Sorts a copy in ascending score order, so the lowest score comes first and the caller's list
     * is left unchanged.
     */
    public static List<ParsedPath> sortByScore(List<ParsedPath> parsedPaths) {
        List<ParsedPath> result = new ArrayList<>(parsedPaths);
        Collections.sort(result, new Comparator<ParsedPath>() {
            @Override
            public int compare(ParsedPath o1, ParsedPath o2) {
                if (o1.getScore() < o2.getScore()) {
                    return -1;
                } else if (o1.getScore() > o2.getScore()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return result;
    }

    // Check if path has high-confidence zip
    public static boolean containsHighConfidentZip(ParsedPath parsedPath) {
    	// The knowledge context must be non-null. Without its high-confidence admin flag the
    	// answer is false, whatever the tokens are.
    	if (parsedPath.getKnowledgeContext().isHasHighConfidenceAdmin() == false)
    		return false;
        int zipIdx = -1;
        int adminIdx = -1;
        // Only the presence of a ZIP and an exact-admin token is checked. Their order and how many
        // there are do not matter.
        for (int i = 0; i < parsedPath.getParsedTokenList().size(); i++) {
            ParsedToken pt = parsedPath.getParsedTokenList().get(i);

            if (pt.getTag() == Tag.ZIP)
                zipIdx = i;
            else if (OneboxTagHelper.isExactAdminTag(pt.getTag()))
                adminIdx = i;
        }
        return zipIdx != -1 && adminIdx != -1;
    }
}
