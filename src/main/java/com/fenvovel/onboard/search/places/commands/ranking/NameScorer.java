/*
 * Scores how closely a search query matches a POI's names and returns a cost where lower is better
 * and 0 means exact. score(POI, ...) either settles exact, acronym-prefix and some CN wordgram
 * cases directly, or calls selectNameByUserInput. That method scores the primary, official and
 * other names through the private score, which tokenizes text with getValue, fills the
 * per-language query fields in preprocess and calls rank. rank uses matchWord, matchFuzzy or
 * matchPack to give every query word and name word a MatchType code, then turns those codes into a
 * cost. Each scoring call overwrites the query fields and the packedStrings scratch list, so
 * preprocess must run before rank for the same query.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.commons.analyzers.number.Word2NumberTranslater;
import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.knowledge.KnowledgeFactory;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.stemers.WordStemmer;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.commons.language.korean.KoreanChar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.search.spell.LevensteinDistance;

/**
 * Scores names against the query; getName reports the simple class name.
 */
public class NameScorer extends CoseScorer
{

    /**
     * The POI match type last given to preprocess, read by rank to pick a matching strategy; it
     * starts as FUZZY.
     */
    protected com.fenvovel.onboard.commons.datatypes.MatchType strategyType = com.fenvovel.onboard.commons.datatypes.MatchType.FUZZY;

    /**
     * Per language, the query tokens joined with no separator, at the same index as the matching
     * entry in qWords.
     */
    protected List<String> packedQuery = null;
    /**
     * Per language, the normalized query tokens from getValue, in the same order as the languages
     * array passed to preprocess.
     */
    protected List<String[]> qWords = null;

    /**
     * Each entry has the form word@LANGUAGE and entries are separated by commas; isMeaninglseeWord
     * builds the same form from the word and lang.toString(), so a suffix here only matches when
     * it equals that string exactly.
     */
    private static final String MEANINGLESS_STR = "an@ENGLISH,of@ENGLISH,on@ENGLISH," +
            "at@ENGLISH,in@ENGLISH,the@ENGLISH,inc@ENGLISH,svc@ENGLISH,service@ENGLISH," +
            "services@ENGLISH,co@ENGLISH,com@ENGLISH,company@ENGLISH,ctr@ENGLISH,center@ENGLISH,llc@ENGLISH,corp@ENGLISH," +
            "and@ENGLISH,n@ENGLISH,out@ENGLISH,aux@FRENCH,au@FRENCH,de@FRENCH,et@FRENCH," +
            "le@FRENCH,la@FRENCH,des@FRENCH," +
            "les@FRENCH,du@FRENCH,a@FRENCH,la@SPANISH,el@SPANISH,de@SPANISH,del@SPANISH," +
            "a@SPANISH,al@SPANISH,sa@SPANISH,ltda@SPANISH," +
            "店@CHINESE,站@CHINESE,风景区@CHINESE,公司@CHINESE";

    /**
     * Per language, one flag for each query token, aligned with the arrays in qWords.
     */
    protected List<boolean[]> isMeaningless = null;
    /**
     * Per language, the length of the stemmed packed query, which matchPack passes to
     * generateEnums as the stop length.
     */
    protected List<Integer> stemedPackedQueryLen = null;

    //score 0 is same as input query
    protected static final double lowSimilarity = 0.67;
    /**
     * Bands on the getSimilarity ratio: above highSimilarity gives similar_High, above
     * midSimilarity gives similar_Mid, above lowSimilarity gives similar.
     */
    protected static final double midSimilarity = 0.749;
    protected static final double highSimilarity = 0.849;
    /**
     * score(POI, ...) rescales a raw name cost from the 0..MAX_NAME_SCORE range into 0..MAX_SCORE;
     * for example, 300 becomes 1000.
     */
    private static final double MAX_SCORE = 10000.0;

    /**
     * Weight applied to a meaningless word's cost in one- or two-word queries; the no-argument
     * constructor sets it to 0.3.
     */
    private final double highFreqRatio;

    private static CosePreprocessorBasic processer = new CosePreprocessorBasic();
    /**
     * Built once when the class loads, from MEANINGLESS_STR.
     */
    private static Set<String> meaninglessWordsSet = getMeaninglessWordsSet();
    /**
     * Raw cost that rank returns when the query has no tokens or no query word matches at all.
     */
    private final double MAX_NAME_SCORE = 3000.0;
    /**
     * Extra cost added once when the matched name words are not contiguous; score sets it to 120
     * for Chinese and 5 otherwise before ranking.
     */
    private int interruptPenaltySocre = 5;
    /**
     * When true, getValue keeps tokenizations in normalizedStrs and reuses them.
     */
    private boolean enableCache = false;
    private Map<String, String[]> normalizedStrs = new HashMap<String, String[]>();
    private List<String> displayLanguages;
    /**
     * Scratch list that generateEnums clears and refills on every matchFuzzy or matchPack call.
     */
    private ArrayList<PackedString> packedStrings = new ArrayList<>();

    public NameScorer(boolean enableCache)
    {
        // Goes through the no-argument constructor so that the final highFreqRatio is assigned.
        this();
        this.enableCache = enableCache;
    }

    public NameScorer()
    {
        highFreqRatio = 0.3;
    }

    /**
     * Splits MEANINGLESS_STR on commas; "la" for French and for Spanish stay separate because the
     * language suffix is part of each key.
     */
    private static Set<String> getMeaninglessWordsSet()
    {
        String[] array = MEANINGLESS_STR.split(",");
        TreeSet<String> set = new TreeSet<String>();
        for (String s : array)
        {
            set.add(s);
        }
        return set;
    }

    /**
     * Scores the query, and an alternative query when one applies, against the primary name, then
     * against every official and other name, and keeps the lowest cost as the POI's best name
     * score. It records the best-matching name and, when display by query match is on, may replace
     * the display name. It finishes by resetting the rank names, so later calls use the stored
     * score.
     */
    public void selectNameByUserInput(POI poi, String query, String altQuery)
    {
        double bestNameScore = Double.MAX_VALUE;
        // An empty query leaves the best score at Double.MAX_VALUE; score(POI, ...) turns that
        // value into the largest int.
        if (StringUtils.isEmpty(query))
        {
            poi.setPoiNameForRank(new POI.POINameForRank());
            poi.setBestNameScore(bestNameScore);
            return;
        }

        // Exactly one language is chosen, in this order: Chinese when ideographs appear and strict
        // language is on; Korean in the KR region when the first character is a Hangul syllable or
        // a compatibility initial; English otherwise. charAt(0) is reachable only because an empty
        // query returned earlier.
        Set<Language> languages = new HashSet<>();
        if (FeatureManager.isStrictLanguage() && AcronymHelper.containsIdeoGraphs(query))
        {
            languages.add(Language.CHINESE);
        }
        else if (Region.is(Region.KR) && (KoreanChar.isSyllable(query.charAt(0)) || KoreanChar.isCompatChoseong(query.charAt(0))))
        {
            languages.add(Language.KOREAN);
        }
        else
        {
            languages.add(Language.ENGLISH);
        }

        // The alternative query is tried only when strict language is on and altQuery is non-empty
        // and differs from the query; a name then keeps the lower of the two costs.
        boolean bDaulQuery = FeatureManager.isStrictLanguage() && altQuery != null && !altQuery.isEmpty() && !altQuery.equals(query);
        double score = 0;
        if (poi.getName() != null)
        {
            score = score(query, poi.getName(), poi, languages);
            // The primary name is the starting matched name, so getMatchedName is non-null at the
            // check below whenever the POI has a name.
            poi.setMatchedName(poi.getName());
            if (bDaulQuery)
            {
                score = Math.min(score, score(altQuery, poi.getName(), poi, languages));
            }
            bestNameScore = Math.min(score, bestNameScore);
        }

        // Alternate entries equal to the primary name reuse this cost instead of being scored
        // again.
        double defaultNameScore = bestNameScore;
        // For each language key, the name with the lowest cost in that key's list.
        Map<String, String> officialNameMatch = new HashMap<String, String>();
        Map<String, String> otherNameMatch = new HashMap<String, String>();
        Map<String, List<String>> officialNames = poi.getPoiNameForRank().getOfficialNames();
        if (officialNames != null)
        {
            Set<Map.Entry<String, List<String>>> nameEntries = officialNames.entrySet();
            for (Map.Entry<String, List<String>> entry : nameEntries)
            {
                List<String> officialNameList = entry.getValue();
                // Reset for each language key; a name replaces the current one only at a strictly
                // lower cost, so the first of tied names wins.
                double min = Double.MAX_VALUE;
                for (String officialName : officialNameList)
                {
                    if (officialName.equals(poi.getName()))
                    {
                        score = defaultNameScore;
                    }
                    else
                    {
                        score = score(query, officialName, poi, languages);
                        // The alternative query is tried only when the query's cost beats the
                        // running best; its lower result can change this key's pick, but
                        // bestNameScore keeps the query's own cost.
                        if (score < bestNameScore)
                        {
                            bestNameScore = score;
                            poi.setMatchedName(officialName);

                            if (bDaulQuery) {
                                score = Math.min(score, score(altQuery, officialName, poi, languages));
                            }
                        }
                    }

                    if (score < min)
                    {
                        officialNameMatch.put(entry.getKey(), officialName);
                        min = score;
                    }
                }
            }
        }

        // Same per-key selection as for official names, with the running best carried over from
        // them.
        Map<String, List<String>> otherNames = poi.getPoiNameForRank().getOtherNames();
        if (otherNames != null)
        {
            Set<Map.Entry<String, List<String>>> nameEntries = otherNames.entrySet();
            for (Map.Entry<String, List<String>> entry : nameEntries)
            {
                List<String> otherNameList = entry.getValue();
                double min = Double.MAX_VALUE;
                for (String otherName : otherNameList)
                {
                    if (otherName.equals(poi.getName()))
                    {
                        score = defaultNameScore;
                    }
                    else
                    {
                        score = score(query, otherName, poi, languages);
                        if (score < bestNameScore)
                        {
                            bestNameScore = score;
                            poi.setMatchedName(otherName);
                            if (bDaulQuery)
                            {
                                score = Math.min(score, score(altQuery, otherName, poi, languages));
                            }
                        }
                    }

                    if (score < min)
                    {
                        otherNameMatch.put(entry.getKey(), otherName);
                        min = score;
                    }
                }
            }
        }

        // Lucene's getDistance returns 1 minus the edit count over the longer length, so this
        // expression recovers the edit count. The matched name is cleared when that count equals
        // the length difference. For example, "Central Park Zoo" (16) against "Central Park" (12)
        // gives 4 = 4, and a matched name equal to the primary gives 0 = 0.
        if (poi.getName() != null && poi.getName().length() - poi.getMatchedName().length() == Math.abs((1 - new LevensteinDistance().getDistance(poi.getName(), poi.getMatchedName()))*Math.max(poi.getName().length(), poi.getMatchedName().length())))
        {
            poi.setMatchedName(null);
        }

        //Chose name
        if (NameDisplayConfig.useQueryMatchForDisplay())
        {
            // displayLanguages is walked in preference order; the first language with any match
            // wins, and an official match beats another name in the same language. The list must
            // be set before this runs.
            for (String lang : displayLanguages)
            {
                if (officialNameMatch.containsKey(lang))
                {
                    poi.setName(officialNameMatch.get(lang));
                    poi.setSelectedLang(lang);
                    break;
                }
                else if (otherNameMatch.containsKey(lang))
                {
                    poi.setName(otherNameMatch.get(lang));
                    poi.setSelectedLang(lang);
                    break;
                }
            }
        }
        // The rank names are dropped once used, so the selection runs at most once for each set of
        // names.
        poi.setPoiNameForRank(new POI.POINameForRank());
        poi.setBestNameScore(bestNameScore);
    }

    /**
     * Exact match types cost 0. ACRONYM_PREFIX, and CN wordgram POIs with an ideograph name and a
     * non-ideograph query, cost the unmatched suffix length shifted left by 5: a name of 6 chars
     * and a query of 2 give 128. Otherwise the POI's best name score is computed if needed and
     * then rescaled.
     */
    @Override
    public double score(POI poi, String query, String altQuery)
    {
        if (isExactMatch(poi.getMatchType()))
        {
            return 0;
        }
        else if (poi.getMatchType() == com.fenvovel.onboard.commons.datatypes.MatchType.ACRONYM_PREFIX || (Region.is(Region.CN)&&(poi.getMatchType() == com.fenvovel.onboard.commons.datatypes.MatchType.LANDMARK_WORDGRAM || poi.getMatchType() ==
                com.fenvovel.onboard.commons.datatypes.MatchType.AIRPORT_WORDGRAM) && AcronymHelper.containsIdeoGraphs(poi.getName()) && !AcronymHelper.containsIdeoGraphs(query)))
        {
            // For CN market, if query doesn't contain chinese ideograph, PackedWord will add mutli-language names.
            // However, if the name doesn't match any of names, the score should be the length of suffix.
            return Math.max(0, poi.getName().length() - query.length()) << 5;
        } else
        {
            double nameScore;
            // A stored score above a small negative epsilon counts as already computed; anything
            // at or below -0.0001 triggers name selection.
            if (poi.getBestNameScore() > -0.0001)
            {
                nameScore = poi.getBestNameScore();
            }
            else
            {
                selectNameByUserInput(poi, query, altQuery);
                nameScore = poi.getBestNameScore();
            }

            // The cast truncates: a cost of 45 gives 45/3000*10000 = 150. Double.MAX_VALUE from an
            // empty query overflows to infinity here and casts to Integer.MAX_VALUE.
            return (int)((nameScore/MAX_NAME_SCORE)*MAX_SCORE);
        }
    }

    private boolean isExactMatch(com.fenvovel.onboard.commons.datatypes.MatchType matchType) {
        return com.fenvovel.onboard.commons.datatypes.MatchType.isExactMatchType(matchType);
    }

    /**
     * Returns the lowest rank cost of the name against the query. A trailing bracketed part is
     * tokenized separately, and the index where it starts is passed to rank as the suffix
     * boundary.
     */
    private double score(String query, String name, POI poi, Set<Language> languageSet)
    {

        // In the TW region both sides are converted to traditional characters, so simplified and
        // traditional spellings compare equal.
        if (Region.is(Region.TW) && languageSet.contains(Language.CHINESE))
        {
            query = LanguageConverter.convertToTraditionalChinese(query);
            name = LanguageConverter.convertToTraditionalChinese(name);
        }
        double score = Double.MAX_VALUE;
        Language[] languages = languageSet.toArray(new Language[0]);
        /*
         * Preprocess the query: split into words, pack, stem and mark meaningless words.
         */
        preprocess(query, languages, poi.getMatchType());
        // Set after preprocess so that rank reads the penalty for the current language set.
        interruptPenaltySocre = languageSet.contains(Language.CHINESE)? 120: 5;

        for (Language lang : languages)
        {
            //preprocess names contained () in name
            String[] names = null;
            // Index in names where the bracketed suffix begins; rank counts matched words at or
            // after it as suffix matches in the CN region.
            int start = 0;
            if (!name.isEmpty())
            {
                int end = name.length();
                // Only a name ending in a half-width or full-width closing bracket is split; end
                // becomes the index of the last matching opening bracket, or -1 when there is
                // none.
                switch (name.charAt(end - 1))
                {
                    case ')': //Half symbols
                        end = name.lastIndexOf('(');
                        break;
                    case '）': //Full symbols
                        end = name.lastIndexOf('（');
                        break;
                }

                // Proceeds only when an opening bracket was found. For "Park (North)", end is 5,
                // subName1 is "Park " and subName2 is "(North)".
                if (end < name.length() && end >= 0)
                {
                    String subName1 = name.substring(start, end);
                    if (subName1.trim().equalsIgnoreCase(query.trim()))
                    {
                        // The name without its bracketed part equals the query, ignoring case and
                        // surrounding spaces, so a fixed small cost is returned without ranking.
                        return 0.301;
                    }

                    String[] names1 = getValue(subName1, lang);
                    String subName2 = name.substring(end);
                    // The query occurs only inside the bracketed part, so boosting is disabled for
                    // this POI.
                    if (subName1.indexOf(query) < 0 && subName2.indexOf(query) >= 0)
                    {
                        poi.disableBoost(true);
                    }
                    String[] names2 = getValue(subName2, lang);
                    start = names1.length;

                    names = new String[names1.length + names2.length];
                    System.arraycopy(names1, 0, names, 0, names1.length);
                    System.arraycopy(names2, 0, names, names1.length, names2.length);
                }
            }

            if (names == null)
            {
                // Without a split, start equals the token count, so no name word counts as suffix.
                names = getValue(name, lang);
                start = names.length;
            }

            // The outer language picks the tokenization of the name and the index here picks the
            // query tokens; the one-element sets from selectNameByUserInput make both loops run
            // once.
            for (int i = 0; i < languages.length; i++)
            {
                score = Math.min(score, rank(names, i, start));
                // For Korean, the name is also ranked as its initial consonants, with no suffix
                // boundary, so a query typed as initials can match.
                if (languages[i] == Language.KOREAN)
                {
                    names = getValue(LanguageConverter.convertStringToKoreanInitalSound(name), Language.KOREAN);
                    score = Math.min(score, rank(names, i, names.length));
                }
            }

        }
        return score;
    }

    /**
     * Fills qWords, packedQuery, stemedPackedQueryLen and isMeaningless in the order of the
     * languages array, so langIndex i in rank refers to languages[i].
     */
    private void preprocess(String query, Language[] languages, com.fenvovel.onboard.commons.datatypes.MatchType matchType)
    {
        this.strategyType = matchType;
        qWords = new ArrayList<String[]>(languages.length);
        packedQuery = new ArrayList<String>(languages.length);
        stemedPackedQueryLen = new ArrayList<Integer>(languages.length);

        isMeaningless = new ArrayList<boolean[]>(languages.length);

        for (Language lang : languages)
        {
            // The query is trimmed and lowercased with Locale.ROOT before tokenizing, so the
            // result does not depend on the default locale.
            String[] tmpQWords = getValue(query.trim().toLowerCase(Locale.ROOT), lang);
            qWords.add(tmpQWords);
            /*
             * Pack the query words of the current language and mark the meaningless ones.
             */
            String tmpPackedQuery = "";
            boolean[] meaningless = new boolean[tmpQWords.length];
            for (int i = 0; i < tmpQWords.length; i++)
            {
                // Tokens are joined with no separator: ["blue", "cafe"] becomes "bluecafe".
                tmpPackedQuery += tmpQWords[i];
                meaningless[i] = isMeaninglseeWord(tmpQWords[i], lang);
            }
            isMeaningless.add(meaningless);

            packedQuery.add(tmpPackedQuery);
            WordStemmer stemmer = WordStemmer.getInstance();
            // The stemmed packed length sets how far matchPack extends name packings.
            stemedPackedQueryLen.add(stemmer.stem(tmpPackedQuery, lang).length());
        }
    }

    /**
     * Generate score information
     */
    private double rank(String[] names, int langIndex, int encodedPOISuffixEnd)
    {
        // Returns the raw cost for one language. The chosen strategy fills one MatchType code per
        // name word and per query word; unmatched entries stay 0 (diff). Per-word costs come from
        // scoreInput, and interruption penalties are added when a word is unmatched; the total is
        // multiplied by increaseBase.
        String[] queryWords = qWords.get(langIndex);
        // A query with no tokens after normalization gets the worst cost.
        if (queryWords.length == 0)
        {
            return MAX_NAME_SCORE;
        }
        short[] queryWordMatchType = new short[queryWords.length];
        short[] matchType = new short[names.length];
        boolean[] meaningless = isMeaningless.get(langIndex);

        // Multiplier for the final cost, raised for reversed order, all-meaningless matches and CN
        // misses.
        int increaseBase = 1;
        // Word-by-word matching is used for KEYWORD_PREFIX, WORDGRAM and PARTIAL, and, under
        // strict language, for landmark, airport, exact and far-away-exact types. Otherwise FUZZY
        // compares whole packed strings and every other type uses prefix packing.
        if (!com.fenvovel.onboard.commons.datatypes.MatchType.KEYWORD_PREFIX.equals(strategyType) &&
                !com.fenvovel.onboard.commons.datatypes.MatchType.WORDGRAM.equals(strategyType) &&
                !com.fenvovel.onboard.commons.datatypes.MatchType.PARTIAL.equals(strategyType) &&
                !(FeatureManager.isStrictLanguage() && (com.fenvovel.onboard.commons.datatypes.MatchType.LANDMARK_WORDGRAM == strategyType ||
                        com.fenvovel.onboard.commons.datatypes.MatchType.AIRPORT_WORDGRAM == strategyType ||
                        com.fenvovel.onboard.commons.datatypes.MatchType.EXACT == strategyType ||
                        com.fenvovel.onboard.commons.datatypes.MatchType.LANDMARK == strategyType ||
                        com.fenvovel.onboard.commons.datatypes.MatchType.AIRPORT == strategyType ||
                        com.fenvovel.onboard.commons.datatypes.MatchType.FAR_AWAY_EXACT == strategyType)))
        {
            if (com.fenvovel.onboard.commons.datatypes.MatchType.FUZZY.equals(strategyType))
            {
                this.matchFuzzy(names, langIndex, matchType, queryWordMatchType);
            }
            else
            {
                this.matchPack(names, langIndex, matchType, queryWordMatchType);
            }
        }
        else
        {
            boolean duplicate = matchWord(names, langIndex, matchType, queryWordMatchType);
            // Under strict language, a query word that matched a name word earlier than the
            // previous match (reversed order) raises the multiplier by 4.
            if (FeatureManager.isStrictLanguage() && duplicate) {
                increaseBase += 4;
            }
        }

        int missCount = 0;
        for (int jj = 0; jj < queryWords.length; jj++)
        {
            if (queryWordMatchType[jj] == MatchType.diff)
            {
                missCount++;
            }
        }

        // No query word matched anything.
        if (missCount == queryWords.length)
        {
            return MAX_NAME_SCORE; //max
        }
        //When every query word is meaningless or unmatched, increase the base.
        int meaninglessCount = 0;
        for (int jj = 0; jj < queryWords.length; jj++)
        {
            if (queryWordMatchType[jj] != MatchType.diff && meaningless[jj])
            {
                meaninglessCount++;
            }
        }
        // The multiplier grows by 5 when every query word is missed or meaningless, and in the CN
        // region whenever any word is missed.
        if (meaninglessCount + missCount == queryWords.length || (Region.is(Region.CN) && missCount != 0))
        {
            increaseBase += 5;
        }

        //Calculate score (meaningless words weigh less in short queries)
        double score = 0.0;
        // With one or two query words, a meaningless word adds only highFreqRatio of its cost:
        // "the" matched only as similar adds 0.3*100 = 30 instead of 100.
        boolean stress = queryWords.length > 2 ? false : true;
        for (int ii = 0; ii < queryWords.length; ii++)
        {
            if (!stress || !meaningless[ii])
            {
                score += MatchType.scoreInput[queryWordMatchType[ii]];
            }
            else
            {
                score += highFreqRatio * MatchType.scoreInput[queryWordMatchType[ii]];
            }
        }

        // Longer queries are scaled down by 2/n + (n-2)/n²: 4 words give 0.5 + 0.125 = 0.625, and
        // 5 words give 0.4 + 0.12 = 0.52.
        if (queryWords.length > 3)
        {
            double length = queryWords.length;
            double rate = 2.0 / length + (length - 2) / (length * length);
            score *= rate;
        }

        stress = true;
        if (matchType.length > 3)
        {
            stress = false;
        }
        // Accumulates the penalty for unmatched name words and gaps between matched ones.
        double pSocre = 0.0;
        //Penalties for unmatched and interrupted name words
        if (missCount != 0 && !Region.is(Region.CN))
        {
            return (score + pSocre) * increaseBase;
        }
        // interrupt counts unmatched name words; cnCount counts matched name words in the
        // bracketed suffix.
        int interrupt = 0;// judge word packed interrupt length
        int cnCount = 0;
        for (int i = 0; i < matchType.length; i++)
        {
            // judge word packed interrupt length
            if (matchType[i] == 0)
            {
                interrupt++;
            }
            else
            {
                if (i >= encodedPOISuffixEnd)
                {
                    cnCount++;
                }
            }

        }

        //Add interrupt score
        if (interrupt != 0)
        {
            // Any unmatched name word costs 5. The loop adds interruptPenaltySocre once when two
            // matched words are not adjacent. For codes [same, diff, same] with the non-Chinese
            // penalty: 5 + 5 + (1 << 1) = 12.
            pSocre = 5.0;
            int firstLen = -1;
            for (int i = 0; i < matchType.length; i++)
            {
                if (matchType[i] != 0)
                {
                    if (firstLen == -1)
                    {
                        firstLen = i;
                    }
                    else
                    {
                        if (firstLen == i - 1)
                        {
                            firstLen = i;
                        }
                        else
                        {
                            pSocre += interruptPenaltySocre;
                            break;
                        }
                    }
                }
            }
            // In the CN region, matched suffix words also count as interruptions, and the
            // multiplier grows by 1 when their count equals the number of query words.
            if (Region.is(Region.CN) && cnCount > 0)
            {
                interrupt += cnCount;
                if (cnCount == queryWords.length)
                {
                    increaseBase += 1;
                }
            }
            pSocre += (interrupt << 1);
        }

        return (score + pSocre) * increaseBase;
    }

    /**
     * The first pass gives each query word the first unclaimed name word equal to it or listing it
     * as a synonym. The second pass gives each remaining query word its best similarity code among
     * unclaimed name words. Returns whether a later query word matched before the previous match.
     */
    private boolean matchWord(String[] names, int langIndex, short[] matchType, short[] queryWordMatchType)
    {
        boolean duplicate = false;
        // candMatched is the name index of the latest exact match and candPreMatched its query
        // index; MIN_VALUE means none yet, which never equals i - 1.
        int candMatched = Integer.MIN_VALUE;
        int candPreMatched = Integer.MIN_VALUE;
        String[] queryWords = qWords.get(langIndex);
        for (int i = 0; i < queryWords.length; i++)
        {
            if (queryWordMatchType[i] != MatchType.same)
            {
                for (int j = 0; j < names.length; j++)
                {
                    if (matchType[j] != MatchType.same)
                    {
                        if (queryWords[i].equals(names[j]))
                        {
                            queryWordMatchType[i] = MatchType.same;
                            // When the previous query word also equals the unclaimed name word
                            // just before j, its claim moves there so that the two matches become
                            // adjacent. For query [a, b] and names [a, x, a, b], "a" first claims
                            // 0, then "b" claims 3 and "a" moves to 2.
                            if (candPreMatched == i - 1 && j > 0 && matchType[j - 1] != MatchType.same && queryWords[candPreMatched].equals(names[j - 1]))
                            {
                                matchType[candMatched] = MatchType.diff;
                                candMatched = j - 1;
                                matchType[candMatched] = MatchType.same;
                            }

                            candPreMatched = i;
                            // The current match lies before the previous one, so the query order
                            // is reversed in the name.
                            if (j < candMatched)
                            {
                                duplicate = true;
                            }
                            matchType[j] = MatchType.same;
                            candMatched = j;

                            break;
                        }
                        else
                        {
                            //process synonyms
                            Collection<String> synList = getSynonyms(names[j]);
                            if (synList != null && synList.contains(queryWords[i]))
                            {
                                queryWordMatchType[i] = MatchType.same;
                                if (candPreMatched == i - 1 && j > 0 && matchType[j - 1] != MatchType.same && queryWords[candPreMatched].equals(names[j - 1]))
                                {
                                    matchType[candMatched] = MatchType.diff;
                                    candMatched = j - 1;
                                    matchType[candMatched] = MatchType.same;
                                }

                                candPreMatched = i;
                                if (j < candMatched)
                                {
                                    duplicate = true;
                                }
                                matchType[j] = MatchType.same;
                                candMatched = j;

                                break;
                            }
                        }
                    }
                }
            }
        }

        // A pair's code is raised only when the new similarity beats both the query word's and the
        // name word's current codes, so one unclaimed name word can be upgraded by several query
        // words.
        for (int k = 0; k < queryWords.length; k++)
        {
            if (queryWordMatchType[k] != MatchType.same)
            {
                for (int j = 0; j < names.length; j++)
                {
                    if (matchType[j] != MatchType.same)
                    {
                        short curScore = similarJudeg(queryWords[k], names[j]);
                        if (matchType[j] < curScore && queryWordMatchType[k] < curScore)
                        {
                            queryWordMatchType[k] = curScore;
                            matchType[j] = curScore;
                        }
                    }
                }
            }
        }

        return duplicate;
    }

    /**
     * Sets entries a through a+b-1, stopping at the array end; b of zero or less changes nothing.
     */
    private static void setType(int a, int b, short[] matchType, short type)
    {
        int end = a + b;
        for (int i = a; i < end && i < matchType.length; i++)
        {
            matchType[i] = type;
        }
    }

    /**
     * Compares the whole packed query with every packing of consecutive name words whose first
     * letter fits, and applies the best band above lowSimilarity to all query and name words
     * alike. Ties go to the shorter packing. With no candidate, every entry stays diff.
     */
    private void matchFuzzy(String[] names, int langIndex, short[] matchType, short[] queryWordMatchType)
    {
        String currQueryString = packedQuery.get(langIndex);
        double maxScore = -1.0;
        int maxId = -1;
        // A stop length of -1 keeps every prefix packing; the packed query is non-empty because
        // getValue drops empty tokens and rank returns early when there are none.
        generateEnums(names, currQueryString.charAt(0), -1, packedStrings);
        for (int i = 0; i < packedStrings.size(); ++i)
        {
            double curScore = 0.0;
            String curPackedString = packedStrings.get(i).getPackedString();
            curScore = getSimilarity(currQueryString, curPackedString);
            if (curScore > lowSimilarity)
            {
                if (maxScore < curScore || (maxScore == curScore
                        && curPackedString.length() < packedStrings.get(maxId).getLen()))
                {
                    maxScore = curScore;
                    maxId = i;
                }
            }
        }

        if (maxId != -1)
        {
            PackedString curPacked = packedStrings.get(maxId);
            short type = MatchType.diff;
            // A ratio above 0.99 counts as identical.
            if (maxScore > 0.99)
            {
                type = MatchType.same;
            }
            else if (maxScore > highSimilarity)
            {
                type = MatchType.similar_High;
            }
            else if (maxScore > midSimilarity)
            {
                type = MatchType.similar_Mid;
            }
            else if (maxScore > lowSimilarity)
            {
                type = MatchType.similar;
            }

            setType(0, matchType.length, matchType, type);
            setType(0, queryWordMatchType.length, queryWordMatchType, type);
        }
        return;
    }

    /**
     * Picks the name packing with the longest common prefix with the packed query, preferring a
     * packing that is no longer and has fewer words on ties, and returns early on an exact match.
     * It then walks both word lists to the last point where their cumulative lengths align. Words
     * before that point are same, and the rest are judged on the remaining text.
     */
    private void matchPack(String[] names, int langIndex, short[] matchType, short[] queryWordMatchType)
    {
        String[] queryWords = qWords.get(langIndex);
        String currQueryString = packedQuery.get(langIndex);
        int stemedCurrQueryLen = stemedPackedQueryLen.get(langIndex);
        int maxId = -1;
        int maxLen = -1;

        generateEnums(names, currQueryString.charAt(0), stemedCurrQueryLen, packedStrings);
        for (int i = 0; i < packedStrings.size(); ++i)
        {
            PackedString currPackedString = packedStrings.get(i);
            int len = getMatchLen(currQueryString, currPackedString.getPackedString());
            // The common prefix covers both strings completely.
            if (len == currQueryString.length() && len == currPackedString.getLen())
            {
                //identical map
                setType(0, matchType.length, matchType, MatchType.same);
                setType(0, queryWordMatchType.length, queryWordMatchType, MatchType.same);
                return;
            }
            else if (maxLen < len || (maxLen == len && currPackedString.getLen() <= packedStrings.get(maxId).getLen()
                    && currPackedString.count < packedStrings.get(maxId).count))
            {
                maxId = i;
                maxLen = len;
            }
        }

        // No packing starts with a fitting first letter, so every entry stays diff.
        if (maxId == -1)
        {
            return;
        }

        PackedString maxPack = packedStrings.get(maxId);
        int curPackedLen = 0;
        int curQueryLen = 0;
        int rawQueryWordId = 0;
        int stemQueryWordId = 0;
        int stemNameWordId = 0;
        int subRawQueryId = 0;
        //Decompose And Generate Match Result
        int packedCount = maxPack.getPackedCount();
        int startId = maxPack.getStartId();
        // For query [central, park] and packing [central, parks], the lengths align after one word
        // (7 = 7), so the boundary is query word 1 and name word 1. The rest is "park" against
        // "parks".
        for (int j = startId; j < packedCount + startId && rawQueryWordId < queryWords.length; )
        {
            //equal
            if (curQueryLen == curPackedLen)
            {
                stemQueryWordId = rawQueryWordId;
                stemNameWordId = j - startId;
                subRawQueryId = curQueryLen;
                curPackedLen += names[j].length();
                curQueryLen += queryWords[rawQueryWordId].length();
                rawQueryWordId++;
                j++;
            }
            //query longer than name
            else if (curQueryLen > curPackedLen)
            {
                curPackedLen += names[j].length();
                j++;
            }
            else
            {
                curQueryLen += queryWords[rawQueryWordId].length();
                rawQueryWordId++;
            }
        }

        // Query words before the aligned boundary are marked same, and so are the matching name
        // words starting at startId.
        setType(0, stemQueryWordId, queryWordMatchType, MatchType.same);
        setType(startId, stemNameWordId, matchType, MatchType.same);
        int start = subRawQueryId;
        // subRawQueryId indexes both strings because at the aligned boundary the query and packing
        // lengths are equal.
        short type = judgeMatchType(currQueryString.substring(start), maxPack.getPackedString().substring(start));
        // A prefix match that still spans more than one name word is downgraded, since only part
        // of it may match.
        if ((type == MatchType.prefix_long || type == MatchType.prefix_short) && (packedCount - stemNameWordId) > 1)
        {
            //may only partial match...
            type = MatchType.prefix_PackedMultiWords;
        }
        setType(stemQueryWordId, queryWords.length - stemQueryWordId, queryWordMatchType, type);
        setType(startId + stemNameWordId, packedCount - stemNameWordId, matchType, type);

        return;
    }

    /**
     * For each name word whose first letter fits the query's, builds packings of consecutive words
     * from there, treating synonyms as alternatives and allowing "and" or "n" to be dropped. With
     * stop length -1, a snapshot is added after every word. Otherwise extension stops once the
     * shortest packing reaches the stop length, and the packings are added once.
     */
    private void generateEnums(String[] names, char queryFirstLetter, int stopLen, ArrayList<PackedString> strs)
    {
        strs.clear();
        for (int i = 0; i < names.length; ++i)
        {
            // Empty words cannot start a packing.
            if (names[i].length() == 0 || !sameCharacter(queryFirstLetter, names[i].charAt(0)))
            {
                continue;
            }

            PackedStringPool pool = new PackedStringPool();
            pool.init(i, stopLen);
            int j = 0;
            while (i + j < names.length)
            {
                pool.append(names[i + j]);
                Collection<String> synonymsSet =
                        getSynonyms(names[i + j]);
                if (synonymsSet != null)
                {

                    pool.append(synonymsSet);
                }
                //"and" and "n" may also be left out
                if (names[i + j].equals("and") || names[i + j].equals("n"))
                {
                    pool.append("");
                }

                pool.commit();
                j++;
                if (stopLen == -1)
                {
                    // Each snapshot holds clones, so later appends in the pool leave entries
                    // already added unchanged.
                    strs.addAll(pool.getPackedStrings());
                }
                else if (pool.getMinLength() >= stopLen)
                {
                    break;
                }
            }

            if (stopLen != -1)
            {
                strs.addAll(pool.getPackedStrings());
            }
        }
    }

    /**
     * Checked failures from the knowledge lookup are rethrown unchecked; a null result means no
     * synonyms and callers test for it.
     */
    private static Collection<String> getSynonyms(String name)
    {
        try
        {
            return KnowledgeFactory.getInstance().getSynonyms().getSynonyms(name);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * A run of name words joined with no separator, with the index of its first word and the
     * number of words consumed.
     */
    private static final class PackedString
    {
        private StringBuffer packed = new StringBuffer(32);
        //start position in names
        private int start = -1;
        //how much words in names
        private int count = 0;
        /**
         * Mirrors packed.length(); the pool reads it directly for minimum-length tracking.
         */
        private int len = 0;
        /**
         * True when the last appended word is "and", "n" or "of"; the pool keeps extending such
         * packings past its length limit.
         */
        private boolean bMustNotTail = false;
        private final String[] mustNotTailTerms = new String[]{"and", "n", "of"};

        public PackedString(String str, int start, int count)
        {
            packed.delete(0, packed.length());
            packed.append(str);
            this.start = start;
            this.count = count;
            len = str.length();
        }

        public PackedString(String str, int start)
        {
            this(str, start, 1);
        }

        /**
         * count grows even for the empty alternative used to drop a word, so it counts words
         * consumed, not characters added.
         */
        public void append(String str)
        {
            packed.append(str);
            count++;
            len += str.length();

            if (str != null)
            {
                boolean mustNot = false;
                for (String term : mustNotTailTerms)
                {
                    if (term.equalsIgnoreCase(str))
                    {
                        mustNot = true;
                        break;
                    }
                }
                bMustNotTail = mustNot;
            }
        }

        public String getPackedString()
        {
            return packed.toString();
        }

        public int getStartId()
        {
            return start;
        }

        public int getPackedCount()
        {
            return count;
        }

        public int getLen()
        {
            return packed.length();
        }

        @Override
        public PackedString clone()
        {
            return new PackedString(packed.toString(), start, count);
        }

        public boolean isMustNotTail()
        {
            return bMustNotTail;
        }
    }

    /**
     * Builds every packing from one start index: a word's alternatives are gathered with append
     * and then applied with commit.
     */
    private static final class PackedStringPool
    {
        private List<PackedString> strings = new ArrayList<PackedString>();
        private List<String> preparedStrings = new ArrayList<String>();
        private int startIndex = 0;
        /**
         * Shortest length among the packings that the last commit extended; 128 when none were
         * extended, which ends extension in generateEnums.
         */
        private int minLength = 128;
        private int lengthLimit = -1;

        public PackedStringPool()
        {
        }

        public void init(int start, int stopLen)
        {
            this.startIndex = start;
            this.lengthLimit = stopLen;
            strings.clear();
            preparedStrings.clear();
        }

        public List<PackedString> getPackedStrings()
        {
            List<PackedString> result = new ArrayList<PackedString>(strings.size());
            for (PackedString str : strings)
            {
                result.add(str.clone());
            }

            return result;
        }

        public int getMinLength()
        {
            return minLength;
        }

        public void append(Collection<String> syn)
        {
            preparedStrings.addAll(syn);
        }

        public void append(String str)
        {
            preparedStrings.add(str);
        }

        /**
         * The first commit creates one packing per alternative; later commits extend in place for
         * a single alternative or fan out for several.
         */
        public void commit()
        {
            if (strings.size() == 0)
            {
                commitFirst();
            }
            else if (preparedStrings.size() == 1)
            {
                commitOneWord();
            }
            else
            {
                commitMultiWords();
            }
            preparedStrings.clear();
        }

        private void commitFirst()
        {
            int minLen = 128;

            for (String syn : preparedStrings)
            {
                PackedString p = new PackedString(syn, startIndex);
                strings.add(p);
                minLen = (minLen < p.len) ? minLen : p.len;
            }

            minLength = minLen;
        }

        private void commitOneWord()
        {
            int minLen = 128;
            String syn = preparedStrings.get(0);

            for (PackedString p : strings)
            {
                // Packings at or past the length limit stay frozen unless they end on a connector
                // word.
                if (p.isMustNotTail() || lengthLimit == -1 || p.getLen() < lengthLimit)
                {
                    p.append(syn);
                    minLen = (minLen < p.len) ? minLen : p.len;
                }
            }

            minLength = minLen;
        }

        // branch the existing packed strings for every alternative word
        private void commitMultiWords()
        {
            int minLen = 128;
            int oldPoolSize = strings.size();
            for (int i = 1; i < preparedStrings.size(); ++i)
            {
                String syn = preparedStrings.get(i);

                for (int j = 0; j < oldPoolSize; ++j)
                {
                    PackedString p = strings.get(j);
                    if (p.isMustNotTail() || lengthLimit == -1 || p.getLen() < lengthLimit)
                    {
                        PackedString newString = p.clone();
                        newString.append(syn);
                        strings.add(newString);
                        minLen = (minLen < newString.len) ? minLen : newString.len;
                    }
                }
            }

            String syn = preparedStrings.get(0);
            for (int j = 0; j < oldPoolSize; ++j)
            {
                PackedString p = strings.get(j);
                if (p.isMustNotTail() || lengthLimit == -1 || p.getLen() < lengthLimit)
                {
                    p.append(syn);
                    minLen = (minLen < p.len) ? minLen : p.len;
                }
            }

            minLength = minLen;
        }
    }

    /**
     * Only when c1 is 's' or 'c' do 's' and 'c' count as interchangeable, so "sinema" can pair
     * with "cinema".
     */
    private static boolean sameCharacter(char c1, char c2)
    {
        switch (c1)
        {
            case 's':
            case 'c':
                if (c2 == 's' || c2 == 'c')
                {
                    return true;
                }
                break;
        }

        return c1 == c2;
    }

    // Similarity is the longest common match relative to the average length of both strings.
    private double getSimilarity(String str1, String str2)
    {
        // An empty second string has no similarity.
        if (str2.length() == 0)
        {
            return 0.0;
        }

        if (StringUtils.isNotEmpty(str1) && StringUtils.isNotEmpty(str2) &&
                !sameCharacter(str1.charAt(0), str2.charAt(0)))
        {
            return 0.0;
        }

        double specialSimilarity = getSpecialSimilarity(str1, str2);
        if (specialSimilarity > 0.1)
        {
            return specialSimilarity;
        }

        int length1 = str1.length();
        int length2 = str2.length();
        // A length difference above 30% of the longer string rules out similarity: lengths 10 and
        // 6 give 0.4.
        double rate = ((double) Math.abs(length1 - length2)) / Math.max(length1, length2);
        if (rate > 0.3)
        {
            //too different
            return 0.0;
        }

        // For "parc" and "park", the common subsequence "par" has length 3 against an average
        // length of 4, giving 0.75, which falls in the mid band.
        return getMaxMatch(str1, str2) * 1.0 / ((length1 + length2) / 2.0);
    }

    /**
     * Treats a plural formed by a trailing "s" as identical when the longer string has at least 4
     * characters: "cafe" and "cafes" give 1.0.
     */
    private double getSpecialSimilarity(String str1, String str2)
    {
        if (Math.max(str1.length(), str2.length()) < 4)
        {
            return 0.0;
        }

        if (str1.equalsIgnoreCase(str2 + "s"))
        {
            return 1.0;
        }

        if (str2.equalsIgnoreCase(str1 + "s"))
        {
            return 1.0;
        }

        return 0.0;
    }

    /**
     * Maps the similarity ratio onto the MatchType codes; 0.75 gives similar_Mid.
     */
    protected short similarJudeg(String str1, String str2)
    {
        double rate = getSimilarity(str1, str2);
        // lowSimilarity itself counts as similar here, while matchFuzzy requires more than it.
        if (rate < lowSimilarity)
        {
            return MatchType.diff;
        }
        if (rate > 0.999)
        {
            return MatchType.same;
        }
        if (rate > highSimilarity)
        {
            return MatchType.similar_High;
        }
        else if (rate > midSimilarity)
        {
            return MatchType.similar_Mid;
        }
        else
        {
            return MatchType.similar;
        }
    }

    /**
     * str1 must be a full prefix of str2, and the length ratio then decides the code: "star"
     * against "starbucks" gives 4/9 ≈ 0.44, which is prefix_short, and "starbuck" gives 0.89,
     * which is prefix_long.
     */
    private short prefixJudge(String str1, String str2)
    {
        int len = getMatchLen(str1, str2);
        if (len != str1.length())
        {
            return MatchType.diff;
        }

        double rate = str1.length() * 1.0 / str2.length();
        if (rate > 0.999)
        {
            return MatchType.same;
        }
        else if (rate > 0.65)
        {
            return MatchType.prefix_long;
        }
        else if (rate > 0.25)
        {
            return MatchType.prefix_short;
        }
        else
        {
            return MatchType.diff;
        }
    }

    /**
     * Returns same when the texts are similar enough, then a prefix code when str1 prefixes str2,
     * and otherwise the similarity band.
     */
    private short judgeMatchType(String str1, String str2)
    {
        short sTmp = similarJudeg(str1, str2);
        if (sTmp == MatchType.same)
        {
            return sTmp;
        }

        sTmp = prefixJudge(str1, str2);
        return sTmp == MatchType.diff ? similarJudeg(str1, str2) : sTmp;
    }

    /**
     * We will use LCS (dynamic program).
     */
    protected int getMaxMatch(String str1, String str2)
    {
        // temp[i][j] holds the subsequence length for the first i and j characters; the largest
        // value at a matching cell equals the result, and an empty string gives 0.
        int max = 0;
        int len1 = str1.length();
        int len2 = str2.length();
        int[][] temp = new int[len1 + 1][len2 + 1];
        for (int i = 1; i <= len1; i++)
        {
            temp[i][0] = 0;
        }

        for (int j = 1; j <= len2; j++)
        {
            temp[0][j] = 0;
        }

        for (int i = 1; i <= len1; i++)
        {
            for (int j = 1; j <= len2; j++)
            {
                if (str1.charAt(i - 1) == str2.charAt(j - 1))
                {
                    temp[i][j] = temp[i - 1][j - 1] + 1;
                    max = max > temp[i][j] ? max : temp[i][j];
                }
                else
                {
                    if (temp[i - 1][j] >= temp[i][j - 1])
                    {
                        temp[i][j] = temp[i - 1][j];
                    }
                    else
                    {
                        temp[i][j] = temp[i][j - 1];
                    }
                }
            }
        }

        return max;
    }

    /**
     * Length of the common prefix: "park" and "parks" give 4.
     */
    protected int getMatchLen(String str1, String str2)
    {
        int len = str1.length() < str2.length() ? str1.length() : str2.length();
        for (int i = 0; i < len; i++)
        {
            if (str1.charAt(i) != str2.charAt(i))
            {
                return i;
            }
        }
        return len;
    }

    /**
     * Applies the shared preprocessor, folds accented characters to ASCII, turns number words into
     * numbers or else tokenizes, and drops empty and null tokens. A cached array is returned
     * itself, so callers must not modify it.
     */
    protected String[] getValue(String name, Language lang)
    {
        if (enableCache)
        {
            String key = name + lang.getAbbrName();
            String[] value = normalizedStrs.get(key);
            if (value != null)
            {
                return value;
            }
        }
        // Handle accent characters
        name = processer.preprocess(name, lang);
        // The buffer is four times the input length because folding one character can produce up
        // to four.
        char[] tmp = new char[4 * name.length()];
        int outputPos = ASCIIFoldingFilter.foldToASCII(name.toCharArray(), 0, tmp, 0, name.length());
        name = new String(tmp, 0, outputPos);
        // handle the digital words
        Word2NumberTranslater trans = Word2NumberTranslater.getInstance(lang);
        // A null from translate falls back to plain tokenization.
        ArrayList<String> values = trans.translate(name);
        if (values == null)
        {
            values = trans.tokenize(name);
        }
        values.removeAll(Arrays.asList(new String[]{"", null}));
        // Update the value array
        String[] nameArray = values.toArray(new String[values.size()]);

        if (enableCache)
        {
            normalizedStrs.put(name + lang.getAbbrName(), nameArray);
        }
        return nameArray;
    }

    /**
     * Looks up the word@LANGUAGE key in the set built from MEANINGLESS_STR.
     */
    protected boolean isMeaninglseeWord(String word, Language lang)
    {
        String queryStr = word + "@" + lang.toString();
        return meaninglessWordsSet.contains(queryStr);
    }

    @Override
    public String getName()
    {
        return this.getClass().getSimpleName();
    }
    
    public List<String> getDisplayLanguages()
    {
        return displayLanguages;
    }

    public void setDisplayLanguages(List<String> displayLanguages)
    {
        this.displayLanguages = displayLanguages;
    }

    /**
     * Codes are ordered so that a higher code is a closer match, which matchWord's second pass
     * compares numerically; diff must stay 0 because rank treats 0 as unmatched. scoreInput is
     * indexed by code: diff 120, packed prefix 100, short prefix 50, long prefix 30, similar 100,
     * mid 70, high 40, same 0.
     */
    private static final class MatchType
    {
        public static final short diff = 0;
        //used for just part of wrold has prefix match in long query.
        public static final short prefix_PackedMultiWords = 1;
        public static final short prefix_short = 2;
        public static final short prefix_long = 3;
        public static final short similar = 4;
        public static final short similar_Mid = 5;
        public static final short similar_High = 6;
        public static final short same = 7;
        public static final int[] scoreInput = new int[]{120, 100, 50, 30, 100, 70, 40, 0};
    }
}
