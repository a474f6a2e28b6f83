/*
 * Splits free-text location queries into parts: poi and street, door number and street, street and
 * cross street, or two pois joined by a preposition. Each splitter tokenizes the query and cuts
 * the original string at token offsets. The cut points are interior street type tokens,
 * prepositions, commas, or, as a fallback, every token boundary. Comma splits from
 * getCommonStreetSplit are added ahead of the token-based candidates. The candidates then go
 * through validators that check door numbers, cross-street marks (xmarks) and within-entity
 * prepositions, and repeats are dropped. All members are static and share no mutable state;
 * analyzers and XStreetParserHelper instances are built per call, except the shared Chinese
 * analyzer.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.util.Tuple;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.analyzer.PoiDoorStreetTokenizer;
import com.fenvovel.onebox.parser.analyzer.unified.CNModelAnalyzer;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.preposition.WithinEntityPrepositionRepository;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.util.Version;

public class PoiDoorStreetXStreetSpliter {

    /**
     * getPoiConjStreetSplit tries these conjunctions in array order and stops at the first one
     * found, so " on " wins over " along " when both occur. The surrounding spaces mean a
     * conjunction only matches with text on both sides, and matching is case-sensitive.
     */
    protected static final String[] poiStreetConj = {
            " on ",
            " along "
    };

    /**
     * Throwing here blocks instantiation even through reflection; every member is used statically.
     */
    private PoiDoorStreetXStreetSpliter() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @return a result tuple list. The format of tuple is Pair(poi, street).
     */
    public static List<Tuple<String, String>> getPoiStreetTuples(String query, Collection<ACCountry> countries, ACLanguage language) {
        List<Tuple<String, String>> tuples = new ArrayList<Tuple<String, String>>();
        tuples.addAll(getCommonStreetSplit(query, language));
        // Commas are removed so that the token offsets used by substring below index into this
        // comma-free string, and no poi or street candidate built from tokens contains a comma.
        query = query.replace(",", "");
        List<TokenUtility.TokenOffset> tokens = tokenize(query, language);
        // A single token cannot be split into two parts, so the method returns a fresh empty list
        // here and drops any comma splits already gathered.
        if (tokens == null || tokens.size() <= 1) {
            return new ArrayList<Tuple<String, String>>();
        }
        boolean findPrefeix = false;
        // Only interior tokens (index 1 to size-2) are tried, so a prefix street type has poi text
        // before it and at least one token after it. Each match adds its own tuple. Example "cafe
        // rue lepic": "rue" at index 1 gives poi "cafe" and street "rue lepic".
        if (OneboxConfig.supportPrefixStreetType() && tokens.size() >= 3) {
            for (int i = 1; i < tokens.size() - 1; i++) {
                TokenUtility.TokenOffset tk = tokens.get(i);
                if (StreetTypeIdentifier.isPrefixStreetType(countries, tk.getToken())) {
                    String poi = query.substring(0, tk.getStartOff()).trim();
                    String street = query.substring(tk.getStartOff()).trim();
                    // A candidate is kept only if the street has at least 3 characters and the poi
                    // at least 2, after trimming.
                    if (street.length() >= 3 && poi.length() >= 2) {
                        tuples.add(new Tuple<String, String>(poi, street));
                        findPrefeix = true;
                    }
                }
            }
        }

        // startWithSuffix is true when the last token is a suffix street type. This boundary
        // fallback runs only when no prefix split was found, and then only if the query ends with
        // a street type or the configuration does not require one.
        boolean startWithSuffix = false;
        if (!findPrefeix) {
            startWithSuffix = endWithStreetTypeSuffix(countries, tokens);
            if (startWithSuffix || !OneboxConfig.isStreetTypeMandatory()) {

                int minimumSize = 2;
                int reducedCount = 1;
                // With a trailing street type the loop stops one token earlier, so the street is
                // never the type alone. Example "starbucks main st": three tokens, i runs 1..1,
                // giving ("starbucks", "main st"). Without a type, "starbucks main" also gives i =
                // 1 only: ("starbucks", "main"). Longer queries give one candidate per boundary,
                // shortest poi first.
                if (startWithSuffix) {
                    minimumSize = 3;
                    reducedCount = 2;
                }

                if (tokens.size() >= minimumSize) {
                    for (int i = 1; i <= tokens.size() - reducedCount; i++) {
                        String poi = query.substring(0, tokens.get(i).getStartOff()).trim();
                        String street = query.substring(tokens.get(i).getStartOff()).trim();
                        // These are the same minimum lengths as in the prefix branch, written as
                        // strict comparisons.
                        if (street.length() > 2 && poi.length() > 1) {
                            tuples.add(new Tuple<String, String>(poi, street));
                        }
                    }
                }
            }

        }

        // Every candidate, comma splits included, must pass validPoiStreet. Order of first
        // appearance is kept, and repeats are dropped via List.contains.
        List<Tuple<String, String>> results = new ArrayList<Tuple<String, String>>();
        for (Tuple<String, String> pair : tuples) {
            if (validPoiStreet(pair, language, countries)) {
                if (!results.contains(pair)) {
                    results.add(pair);
                }
            }
        }
        // With no street type anchoring the split, the candidates are cuts at every boundary, so
        // only the first survivor is kept. That survivor may be a comma split, since those were
        // added first. subList returns a view backed by results.
        if (!startWithSuffix && !findPrefeix) {
            if (results.size() > 1) {
                results = results.subList(0, 1);
            }
        }
        return results;
    }

    /**
     * @param language     the locale of the query
     * @param query        original query that potentially contains split. It has two parts, @street and @poi,
     *                     the two can be matched using utilities in {@link StreetTypeIdentifier} or {@link DoorNumberIdentifier}
     * @return a split list with brand and street
     */
    public static List<QuerySplit> getPoiStreetQuerySplit(String query, Collection<ACCountry> countries, ACLanguage language) {
        // v1 becomes the brand and v2 the street. Order and filtering are those of
        // getPoiStreetTuples.
        List<Tuple<String, String>> tuples = getPoiStreetTuples(query, countries, language);
        List<QuerySplit> queries = new ArrayList<QuerySplit>();
        for (Tuple<String, String> tuple : tuples) {
            QuerySplit querySplit = new QuerySplit();
            querySplit.setBrand(tuple.v1);
            querySplit.setStreet(tuple.v2);
            queries.add(querySplit);
        }
        return queries;
    }

    /**
     * Returns at most one split, taken at the first occurrence (indexOf) of the first conjunction
     * found. Brand and street are not trimmed, and the conjunction keeps its spaces. Example "cafe
     * on main": index 4 gives brand "cafe", conj " on ", street "main".
     */
    public static List<QuerySplit> getPoiConjStreetSplit(String query) {
        List<QuerySplit> results = new ArrayList<QuerySplit>();
        for (String conj : poiStreetConj) {
            int index = query.indexOf(conj);
            //poi and street must not be empty
            if (index > 0 && index + conj.length() < query.length()) {
                QuerySplit querySplit = new QuerySplit();
                querySplit.setBrand(query.substring(0, index));
                querySplit.setConj(conj);
                querySplit.setStreet(query.substring(index + conj.length()));
                results.add(querySplit);
                break;
            }
        }
        return results;
    }


    /**
     * @param language match to {@link ACLanguage}'s code if possible, otherwise it is null
     * @return a result tuple list. The format of tuple is Pair(street, poi)
     */
    public static List<Tuple<String, String>> getStreetPoiTuples(String query, Collection<ACCountry> countries, ACLanguage language) {
        // Unlike the poi-first variant, commas stay in the query here, and the results are not
        // filtered, deduplicated or truncated. Comma splits come first, with the text before the
        // comma as v1.
        List<Tuple<String, String>> tuples = new ArrayList<Tuple<String, String>>();
        tuples.addAll(getCommonStreetSplit(query, language));
        List<TokenUtility.TokenOffset> tokens = tokenize(query, language);
        if (tokens == null || tokens.size() <= 1) {
            return new ArrayList<Tuple<String, String>>();
        }

        // Only interior suffix street type tokens are tried. The street runs through the end of
        // the type and the poi is the rest. Example "main st starbucks": "st" at index 1 gives
        // ("main st", "starbucks"). A type in the last position is never reached, so the poi is
        // never empty.
        for (int i = 1; i < tokens.size() - 1; i++) {
            TokenUtility.TokenOffset tk = tokens.get(i);
            if (StreetTypeIdentifier.isSuffixStreetType(countries, tk.getToken())) {
                String street = query.substring(0, tk.getEndOff()).trim();
                String poi = query.substring(tk.getEndOff()).trim();
                if (street.length() > 2 && poi.length() > 1) {
                    tuples.add(new Tuple<String, String>(street, poi));
                }
            }
        }
        return tuples;
    }

    /*
     * @param query        original query that potentially contains split. It has two parts, @street and @poi,
     *                     the two can be matched using utilities in {@link StreetTypeIdentifier} or {@link DoorNumberIdentifier}
     * @param language     the locale of the query
     * @return a split list with brand and street
     */
    public static List<QuerySplit> getStreetPoiQuerySplit(String query, Collection<ACCountry> countries, ACLanguage language) {
        // Tuples here are (street, poi), so v2 becomes the brand and v1 the street.
        List<Tuple<String, String>> tuples = getStreetPoiTuples(query, countries, language);
        List<QuerySplit> queries = new ArrayList<QuerySplit>();
        for (Tuple<String, String> tuple : tuples) {
            QuerySplit querySplit = new QuerySplit();
            querySplit.setBrand(tuple.v2);
            querySplit.setStreet(tuple.v1);
            queries.add(querySplit);
        }
        return queries;
    }

    /**
     * True when the first run of digits followed by a space has at least ten characters after that
     * space. Example "12 main street": the match ends at index 3 and 11 characters remain, so the
     * result is true. "12 elm st" leaves 6, so the result is false. The pattern is compiled again
     * on each call.
     */
    public static boolean likeDoorStreet(String query) {
        Pattern pattern = Pattern.compile("\\d+ ");
        Matcher matcher = pattern.matcher(query);
        if (matcher.find()) {
            if (query.length() - matcher.end() >= 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param language match to {@link ACLanguage}'s code if possible, otherwise it is null
     * @return a result tuple list. The first is door, and the second is street
     */
    public static List<QuerySplit> getDoorStreetSplit(String query, Collection<ACCountry> countries, ACLanguage language) {
        // Candidates come from three sources in this order: comma splits, interior prefix street
        // types, and token boundaries. getValidDoorSplits then filters all of them.
        List<TokenUtility.TokenOffset> tokens = tokenize(query, language);

        if (tokens == null || tokens.size() <= 1) {
            return new ArrayList<QuerySplit>();
        }

        List<QuerySplit> splits = new ArrayList<QuerySplit>();
        List<Tuple<String, String>> commonSplits = getCommonStreetSplit(query, language);
        for (Tuple<String, String> tuple : commonSplits) {
            // Comma splits are read door first: v1 becomes the door and v2 the street. The street
            // type and body are then derived from the street text alone.
            QuerySplit querySplit = new QuerySplit(tuple.v2, tuple.v1);
            identifyStreetType(querySplit, language, countries);
            splits.add(querySplit);
        }

        if (tokens.size() >= 3) {
            for (int i = 1; i < tokens.size() - 1; i++) {
                TokenUtility.TokenOffset tk = tokens.get(i);
                // Each interior prefix type gives a split with the door before it and the street
                // from it onward, with the body being the text after the type. Example "12 rue
                // lepic": door "12", street "rue lepic", type "rue", body "lepic".
                if (StreetTypeIdentifier.isPrefixStreetType(countries, tk.getToken())) {
                    String door = query.substring(0, tk.getStartOff()).trim();
                    String street = query.substring(tk.getStartOff()).trim();
                    String streetType = tk.getToken();
                    String streetBody = query.substring(tk.getEndOff()).trim();
                    splits.add(new QuerySplit(street, door, streetBody, streetType));
                }
            }
        }

        boolean startWithSuffix = endWithStreetTypeSuffix(countries, tokens);
        int minimumSize = 2;
        int reducedCount = 1;
        if (startWithSuffix) {
            minimumSize = 3;
            reducedCount = 2;
        }

        if (tokens.size() >= minimumSize) {
            // The loop runs right to left, so the first candidate has the shortest street. Example
            // "12 main st": the last token is a suffix type and i runs only at 1, giving door
            // "12", street "main st", type "st" and body "main ". The body runs up to the start of
            // the type token, so it keeps the space before it.
            for (int i = tokens.size() - reducedCount; i >= 1; i--) {
                int startOffset = tokens.get(i).getStartOff();
                String door = query.substring(0, startOffset).trim();
                String street = query.substring(startOffset).trim();
                QuerySplit querySplit = new QuerySplit(street, door);
                if (startWithSuffix) {
                    TokenUtility.TokenOffset lastToken = tokens.get(tokens.size() - 1);
                    // The type comes from the lower-cased token text, while the street and body
                    // keep the query's original case.
                    querySplit.setStreetType(lastToken.getToken());
                    String streetBody = query.substring(startOffset, lastToken.getStartOff());
                    querySplit.setStreetBody(streetBody);
                }
                splits.add(querySplit);
            }
        }

        return getValidDoorSplits(countries, language, splits);
    }

    /**
     * Offsets come from tokenizing the street alone, so they index into getStreet() rather than
     * the whole query. A leading prefix type is checked before a trailing suffix type, and a
     * one-token street gets no type. The prefix body is not trimmed, e.g. "rue lepic" gives body "
     * lepic".
     */
    private static void identifyStreetType(QuerySplit querySplit, ACLanguage language, Collection<ACCountry> countries) {
        List<TokenUtility.TokenOffset> streetTokens = tokenize(querySplit.getStreet(), language);
        if (streetTokens.size() > 1) {
            TokenUtility.TokenOffset tk = streetTokens.get(0);
            if (StreetTypeIdentifier.isPrefixStreetType(countries, tk.getToken())) {
                querySplit.setStreetType(tk.getToken());
                querySplit.setStreetBody(querySplit.getStreet().substring(tk.getEndOff()));
            } else {
                tk = streetTokens.get(streetTokens.size() - 1);
                if (StreetTypeIdentifier.isSuffixStreetType(countries, tk.getToken())) {
                    querySplit.setStreetBody(querySplit.getStreet().substring(0, tk.getStartOff()));
                    querySplit.setStreetType(tk.getToken());
                }
            }
        }
    }

    /**
     * @param language match to {@link ACLanguage}'s code if possible, otherwise it is null
     * @return a result tuple list. The first is street, and the second is door
     */
    public static List<QuerySplit> getStreetDoorSplit(String query, Collection<ACCountry> countries, ACLanguage language) {
        // Mirrors getDoorStreetSplit with the street first: comma splits, then interior suffix
        // street types, then boundaries anchored on a leading prefix type. Every candidate from
        // the last two sources records the whole query's token count.
        List<TokenUtility.TokenOffset> tokens = tokenize(query, language);
        if (tokens == null || tokens.size() <= 1) {
            return new ArrayList<QuerySplit>();
        }

        List<QuerySplit> splits = new ArrayList<QuerySplit>();
        List<Tuple<String, String>> commonSplits = getCommonStreetSplit(query, language);
        for (Tuple<String, String> tuple : commonSplits) {
            // For comma splits, v1 (the text before the comma) is the street and v2 the door.
            QuerySplit querySplit = new QuerySplit(tuple.v1, tuple.v2);
            identifyStreetType(querySplit, language, countries);
            splits.add(querySplit);
        }

        if (tokens.size() >= 3) {
            for (int i = 1; i < tokens.size() - 1; i++) {
                TokenUtility.TokenOffset tk = tokens.get(i);
                if (StreetTypeIdentifier.isSuffixStreetType(countries, tk.getToken())) {
                    String street = query.substring(0, tk.getEndOff()).trim();
                    String door = query.substring(tk.getEndOff()).trim();
                    String streetType = tk.getToken();
                    // As in the door-first case, the body runs up to the start of the type token;
                    // here it is taken from the start of the query.
                    String streetBody = query.substring(0, tk.getStartOff());
                    QuerySplit querySplit = new QuerySplit(street, door, streetBody, streetType);
                    // Records the token count of the whole query, not of the street part.
                    querySplit.setTokenSize(tokens.size());
                    splits.add(querySplit);
                }
            }
        }

        // At this point tokens has at least two entries, so the tokens.get(0) inside
        // startWithStreetTypePrefix is in range.
        boolean startWithPrefix = startWithStreetTypePrefix(countries, tokens);
        int minimumSize = 2;
        int lessCount = 0;
        if (startWithPrefix) {
            minimumSize = 3;
            lessCount = 1;
        }

        if (tokens.size() >= minimumSize) {
            // The street ends at token i, and i stops before the last token, so the door is never
            // empty. With a leading prefix type, i starts at 1 so the street holds the type and at
            // least one more token. Example "rue lepic 12": street "rue lepic", door "12", type
            // "rue", body " lepic" with a leading space. Without a prefix, "main 12" gives i = 0:
            // street "main", door "12".
            for (int i = lessCount; i < tokens.size() - 1; i++) {
                int offset = tokens.get(i).getEndOff();
                String street = query.substring(0, offset).trim();
                String door = query.substring(offset).trim();
                QuerySplit querySplit = new QuerySplit(street, door);

                if (startWithPrefix) {
                    TokenUtility.TokenOffset firstToken = tokens.get(0);
                    String streetType = firstToken.getToken();
                    querySplit.setStreetBody(query.substring(firstToken.getEndOff(), offset));
                    querySplit.setStreetType(streetType);
                }
                querySplit.setTokenSize(tokens.size());
                splits.add(querySplit);
            }
        }

        return getValidDoorSplits(countries, language, splits);
    }

    /**
     * @return true if query contains street type
     */
    public static boolean containsStreetType(String query, List<ACCountry> countries, ACLanguage language) {
        // Returns at the first token that is a prefix or suffix street type for any country, with
        // countries in the outer loop. An empty country list gives false.
        if (StringUtils.isEmpty(query)) {
            return false;
        }
        List<TokenUtility.TokenOffset> tokens = tokenize(query, language);
        for (ACCountry country : countries) {
            for (TokenUtility.TokenOffset tk : tokens) {
                if (StreetTypeIdentifier.isPrefixStreetType(country, tk.getToken())
                        || StreetTypeIdentifier.isSuffixStreetType(country, tk.getToken())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The locale's language is mapped to an ISO 639-2/B code before parsing. A null locale leaves
     * language null and takes the preposition route. No-space languages are split on street type
     * tokens instead of prepositions.
     */
    public static List<PoiXStreet> breakIntoPoiXStreet(String query, Locale locale, Collection<ACCountry> countries) {
        ACLanguage language = null;
        if (locale != null) {
            language = ACLanguage.parse(LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
        }

        if (language != null && language.isNoSpaceLanguage()) {
            return breakIntoPoiXStreetNoSpace(query, countries, language);
        }

        return breakIntoPoiXStreetWithPrepositionAndXMark(query, countries, locale);
    }

    /**
     * Each preposition that is not a within-preposition splits the query into poi1, conj and poi2,
     * all trimmed. getPrepositionTokens ensures there is text on both sides. The same preposition
     * reported for several countries yields one entry per country, since nothing removes repeats.
     */
    public static List<PoiConjPoi> breakIntoPoiConjPoi(String query, Locale locale, Collection<ACCountry> countries) {
        Collection<TokenUtility.TokenOffset> prepositionOffsets = getPrepositionTokens(query, countries, locale);
        List<PoiConjPoi> results = new ArrayList<PoiConjPoi>();
        for (TokenUtility.TokenOffset offset : prepositionOffsets) {
            if (PrepositionIdentifier.isWithinPreposition(null, offset.getToken())) {
                continue;
            }

            PoiConjPoi poiConjPoi = new PoiConjPoi();
            poiConjPoi.getPoi1().setToken(query.substring(0, offset.getStartOff()).trim());
            poiConjPoi.getConj().setToken(offset.getToken().trim());
            poiConjPoi.getPoi2().setToken(query.substring(offset.getEndOff()).trim());
            results.add(poiConjPoi);
        }
        return results;
    }

    /**
     * language is non-null on this path, which validPoiStreet relies on through
     * getPoiStreetTuples. For tokens P A T1 B T2, where T1 and T2 are suffix street types, the
     * poi-first candidate "P" / "A T1 B T2" ends with a type. Cutting its street after T1 gives
     * street "A T1" and cross street "B T2".
     */
    private static List<PoiXStreet> breakIntoPoiXStreetNoSpace(String query, Collection<ACCountry> countries, ACLanguage language) {
        List<PoiXStreet> poiXStreets = new ArrayList<PoiXStreet>();
        List<Tuple<String, String>> poiStreetTuples = getPoiStreetTuples(query, countries, language);
        for (Tuple<String, String> tuple : poiStreetTuples) {
            String street = tuple.v2;
            List<TokenUtility.TokenOffset> tokens = tokenize(street, language);
            if (endWithStreetTypeSuffix(countries, tokens)) {
                List<Tuple<String, String>> streetPoiTuples = getStreetPoiTuples(street, countries, language);
                for (Tuple<String, String> streetTuple : streetPoiTuples) {
                    PoiXStreet poiXStreet = new PoiXStreet();
                    poiXStreet.getPoi().setToken(tuple.v1);
                    poiXStreet.getStreet().setToken(streetTuple.v1);
                    poiXStreet.getXstreet().setToken(streetTuple.v2);
                    poiXStreets.add(poiXStreet);
                }
            }
        }

        // no poi-first split found, fall back to street-first splits with the poi at the end
        if (poiXStreets.isEmpty()) {
            // The fallback reads streets first and the poi last. Text through an interior suffix
            // type is split again at an interior suffix type, and the part after that cut must
            // itself end with a suffix type to count as the cross street.
            List<Tuple<String, String>> streetPoiTuples = getStreetPoiTuples(query, countries, language);
            for (Tuple<String, String> tuple : streetPoiTuples) {
                String xstreetCandidate = tuple.v1;
                List<Tuple<String, String>> oneXStreetTuples = getStreetPoiTuples(xstreetCandidate, countries, language);
                for (Tuple<String, String> oneXStreetTuple : oneXStreetTuples) {
                    List<TokenUtility.TokenOffset> xstreetsTks = tokenize(oneXStreetTuple.v2, language);
                    if (endWithStreetTypeSuffix(countries, xstreetsTks)) {
                        PoiXStreet poiXStreet = new PoiXStreet();
                        poiXStreet.getStreet().setToken(oneXStreetTuple.v1);
                        poiXStreet.getXstreet().setToken(oneXStreetTuple.v2);
                        poiXStreet.getPoi().setToken(tuple.v2);
                        poiXStreets.add(poiXStreet);
                    }
                }
            }
        }
        return poiXStreets;
    }

    private static List<PoiXStreet> breakIntoPoiXStreetWithPrepositionAndXMark(String query, Collection<ACCountry> countries, Locale locale) {
        // The language is parsed directly from the locale's language code, not through the ISO
        // 639-2 mapping used by breakIntoPoiXStreet. For each preposition, the text after it goes
        // to the cross-street splitter, and only its first split is used. Prepositions whose
        // remainder gives no split are skipped.
        Collection<TokenUtility.TokenOffset> prepositionOffsets = getPrepositionTokens(query, countries, locale);
        ACLanguage language = locale == null ? null : ACLanguage.parse(locale.getLanguage());
        List<PoiXStreet> results = new ArrayList<PoiXStreet>();
        for (TokenUtility.TokenOffset offset : prepositionOffsets) {
            List<XStreetSplit> xStreetSplits = splitIntoXStreet(query.substring(offset.getEndOff()).trim(), language, countries);
            if (xStreetSplits.isEmpty()) {
                continue;
            }

            PoiXStreet poiXStreet = new PoiXStreet();
            poiXStreet.getPoi().setToken(query.substring(0, offset.getStartOff()).trim());
            poiXStreet.getConj().setToken(offset.getToken().trim());
            poiXStreet.getStreet().setToken(xStreetSplits.get(0).getStreet());
            poiXStreet.getXmark().setToken(xStreetSplits.get(0).getxMark());
            poiXStreet.getXstreet().setToken(xStreetSplits.get(0).getxStreet());
            results.add(poiXStreet);
        }
        return results;
    }

    /**
     * Keeps non-null prepositions that do not start the query and that end with at least two
     * characters after them. Example: in a 10-character query, a preposition with end offset 8 is
     * kept and one ending at 9 is dropped.
     */
    private static List<TokenUtility.TokenOffset> getPrepositionTokens(String query, Collection<ACCountry> countries, Locale locale) {
        List<TokenUtility.TokenOffset> results = new ArrayList<TokenUtility.TokenOffset>();
        for (ACCountry country : countries) {
            for (TokenUtility.TokenOffset offset : PrepositionIdentifier.getPreposition(query, locale, country)) {
                if (offset != null && offset.getStartOff() > 0 &&
                        offset.getEndOff() < query.length() - 1) {
                    results.add(offset);
                }
            }
        }
        return results;
    }

    /**
     * The language is re-parsed from its own code, and a new helper is built on every call. An
     * empty list means no cross-street split was found.
     */
    private static List<XStreetSplit> splitIntoXStreet(String query, ACLanguage language, Collection<ACCountry> countries) {
        ACLanguage validLanguage = language == null ? null : ACLanguage.parse(language.getLanguage());
        XStreetParserHelper helper = new XStreetParserHelper(countries, validLanguage);
        return helper.Split2XStreet(query);
    }

    /**
     * True when the cross-street splitter returns at least one split.
     */
    public static boolean isXStreet(String query, Collection<ACCountry> countries, ACLanguage language) {
        List<XStreetSplit> splitResult = splitIntoXStreet(query, language, countries);
        return CollectionUtils.isNotEmpty(splitResult);
    }

    /**
     * Chinese uses the shared CNModelAnalyzer instance. Every other language, null included, gets
     * a new analyzer per call that feeds PoiDoorStreetTokenizer into a lower-casing filter. Tokens
     * come out lower-cased, but Lucene offsets still index into the given string, which is why
     * callers cut the original query with them and keep its case.
     */
    public static List<TokenUtility.TokenOffset> tokenize(String query, ACLanguage language) {
        Analyzer analyzer = null;
        if (ACLanguage.CHINESE == language) {
            analyzer = CNModelAnalyzer.getInstance();
        } else {
            analyzer = new Analyzer() {
                @Override
                protected TokenStreamComponents createComponents(String s, Reader reader) {
                    PoiDoorStreetTokenizer t = new PoiDoorStreetTokenizer(Version.LUCENE_45, reader);
                    LowerCaseFilter f = new LowerCaseFilter(Version.LUCENE_45, t);
                    return new TokenStreamComponents(t, f);
                }
            };
        }
        return TokenUtility.getTokenOffsetList("",
                query, analyzer);
    }

    /**
     * True when the poi ends with an xmark or the street starts with one, meaning the cut falls
     * right beside a cross-street mark.
     */
    private static boolean hasXmark(Collection<ACCountry> countries, ACLanguage language, String poi, String street) {
        return endWithXMark(poi, countries, language)
                || startWithXMark(street, countries, language);
    }

    /**
     * getCommonStreetSplit treats the result as a set of single characters. For no-space
     * languages, a space is a split point as well as a comma.
     */
    private static String getCommonStreetPoiDelimiter(ACLanguage language) {
        String commonDelimiter = ",";
        if (language != null && language.isNoSpaceLanguage()) {
            commonDelimiter = ", ";
        }
        return commonDelimiter;
    }

    /**
     * Each tuple pairs all text before one delimiter with all text after it, both trimmed. Example
     * "starbucks, main st, seattle" gives ("starbucks", "main st, seattle") then ("starbucks, main
     * st", "seattle").
     */
    public static List<Tuple<String, String>> getCommonStreetSplit(String query, ACLanguage language) {
        List<Tuple<String, String>> splits = new ArrayList<Tuple<String, String>>();
        int start = 0;
        String commonDelimiter = getCommonStreetPoiDelimiter(language);
        while (true) {
            // indexOfAny with a String argument matches any single character of it, searching from
            // just past the previous delimiter. A result of -1 ends the loop, and so does 0: a
            // delimiter at the start of the query or right after the previous one. For example,
            // "a,,b" yields only ("a", ",b").
            int commonIndex = StringUtils.indexOfAny(query.substring(start), commonDelimiter);
            if (commonIndex <= 0) {
                break;
            }
            String left = query.substring(0, start + commonIndex).trim();
            // Adding 1 skips the single-character delimiter.
            String rt = query.substring(start + commonIndex + 1).trim();
            if (left.length() > 0 && rt.length() > 0) {
                splits.add(new Tuple<String, String>(left, rt));
            }
            start = start + commonIndex + 1;
        }
        // Only the first three split points are returned, as a subList view.
        if (splits.size() > 3) {
            return splits.subList(0, 3);
        }
        return splits;
    }

    /**
     * Keeps the candidates that pass verifyDoorSplit, in input order, dropping repeats via
     * List.contains.
     */
    private static List<QuerySplit> getValidDoorSplits(Collection<ACCountry> countries, ACLanguage language, List<QuerySplit> splits) {
        List<QuerySplit> results = new ArrayList<QuerySplit>();
        for (QuerySplit split : splits) {
            if (verifyDoorSplit(countries, language, split) && !results.contains(split)) {
                results.add(split);
            }
        }
        return results;
    }

    /**
     * Checks run in this order. First, the door text must be a door number for at least one
     * country, with a null locale when language is null. Second, the street must not begin with an
     * xmark. Finally, a split without a street type passes, and one with a type passes only when
     * isValidStreetBody, given the street type value, finds it not blank.
     */
    private static boolean verifyDoorSplit(Collection<ACCountry> countries, ACLanguage language, QuerySplit split) {
        if (!isDoor(split.getDoor(), countries, language == null ? null : language.toLocale())) {
            return false;
        }
        if (startWithXMark(split.getStreet(), countries, language)) {
            return false;
        }
        if (StringUtils.isEmpty(split.getStreetType())
                || isValidStreetBody(split.getStreetType(), language)) {
            return true;
        }
        return false;
    }

    /**
     * Null, empty and whitespace-only strings give false; any other string gives true.
     */
    private static boolean isValidStreetBody(String streetBody, ACLanguage language) {
        if (StringUtils.isNotBlank(streetBody)) {
            return true;
        }
        return false;
    }

    /**
     * Countries are tried in iteration order and the first match returns. An empty collection
     * gives false.
     */
    private static boolean isDoor(String door, Collection<ACCountry> countries, Locale locale) {
        for (ACCountry country : countries) {
            if (DoorNumberIdentifier.isDoorNumber(door, locale, country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rejects a tuple when the whole poi is in the within-POI preposition set or the whole street
     * is in the within-street set; these are exact set lookups, not substring checks. It also
     * rejects an xmark at the cut. The sets are fetched by language code, so language is
     * dereferenced here.
     */
    private static boolean validPoiStreet(Tuple<String, String> tuple, ACLanguage language, Collection<ACCountry> countries) {
        Set<String> withinStreetPrepostion = WithinEntityPrepositionRepository.getInstance().getWithinStreetPrepostion(language.getLanguage());
        Set<String> withinPOIPrepostion = WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(language.getLanguage());
        String poi = tuple.v1;
        String street = tuple.v2;
        //poi contains preposition, can't treat it as poi
        if (withinPOIPrepostion.contains(poi)) {
            return false;
        }
        //street contains preposition, can't treat it as street
        if (withinStreetPrepostion.contains(street)) {
            return false;
        }
        if (hasXmark(countries, language, poi, street)) {
            return false;
        }
        return true;
    }

    /**
     * A null or empty list gives false, and only the last token is checked.
     */
    private static boolean endWithStreetTypeSuffix(Collection<ACCountry> countries, List<TokenUtility.TokenOffset> tokens) {
        if (null != tokens && tokens.size() > 0) {
            if (StreetTypeIdentifier.isSuffixStreetType(countries, tokens.get(tokens.size() - 1).getToken())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the first token without a size check; the callers here pass lists of two or more
     * tokens.
     */
    private static boolean startWithStreetTypePrefix(Collection<ACCountry> countries, List<TokenUtility.TokenOffset> tokens) {
        return StreetTypeIdentifier.isPrefixStreetType(countries, tokens.get(0).getToken());
    }

    /**
     * The query is trimmed, then checked against common xmarks before the country and language
     * middle xmarks, ignoring case. A trailing space on a middle mark is dropped because a trimmed
     * query cannot end with a space, and a mark that was only a space is skipped. When
     * commonXMarks is null or empty, the result is false without checking middle marks.
     */
    private static boolean endWithXMark(String query, Collection<ACCountry> countries, ACLanguage language) {
        if (StringUtils.isEmpty(query)
                || null == XStreetParserHelper.commonXMarks
                || XStreetParserHelper.commonXMarks.length == 0) {
            return false;
        }
        query = StringUtils.trim(query);

        //the pre-defined xmarks in XStreetParserHelper.commonXMarks
        for (String xmark : XStreetParserHelper.commonXMarks) {
            if (StringUtils.endsWithIgnoreCase(query, xmark)) {
                return true;
            }
        }
        //the middle xmarks of the countries and language
        SortedSet<String> xmarksSet = getMiddleXMarks(countries, language);
        if (null == xmarksSet) {
            return false;
        }
        for (String xmark : xmarksSet) {
            //mark contains space, "end with" need to process the space.
            if (xmark.endsWith(" ")) {
                xmark = xmark.substring(0, xmark.length() - 1);
                if (xmark.isEmpty()) {
                    continue;
                }
            }
            if (StringUtils.endsWithIgnoreCase(query, xmark)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return the middle xmarks for the given countries and language
     */
    private static SortedSet<String> getMiddleXMarks(Collection<ACCountry> countries, ACLanguage language) {
        // Builds a new helper on each call, so every xmark check rebuilds the middle-mark set.
        XStreetParserHelper xStreetParserHelper = new XStreetParserHelper(countries, language);
        return xStreetParserHelper.getMiddlexMarkSet();
    }

    /**
     * Mirrors endWithXMark for the start of the query: a leading space on a middle mark is dropped
     * because a trimmed query cannot start with one.
     */
    private static boolean startWithXMark(String query, Collection<ACCountry> countries, ACLanguage language) {
        if (StringUtils.isEmpty(query)
                || null == XStreetParserHelper.commonXMarks
                || XStreetParserHelper.commonXMarks.length == 0) {
            return false;
        }
        query = StringUtils.trim(query);

        for (String xmark : XStreetParserHelper.commonXMarks) {
            if (StringUtils.startsWithIgnoreCase(query, xmark)) {
                return true;
            }
        }
        //the middle xmarks of the countries and language
        SortedSet<String> xmarksSet = getMiddleXMarks(countries, language);
        if (null == xmarksSet) {
            return false;
        }
        for (String xmark : xmarksSet) {
            //mark contains space, "start with" need to process the space.
            if (xmark.startsWith(" ")) {
                xmark = xmark.substring(1, xmark.length());
                if (xmark.isEmpty()) {
                    continue;
                }
            }
            if (StringUtils.startsWithIgnoreCase(query, xmark)) {
                return true;
            }
        }

        return false;
    }
}
