/*
 * Splits a Chinese bridge-style name into labelled parts and later rebuilds alternative name
 * objects from those parts. splitOriginalWord tokenizes the name with the IK analyzer and labels
 * each token as administrative, river, road type, numeric or plain word using word lists and a
 * regex. Single-character tokens are then merged and paired with neighbours, and the labels are
 * ordered by position into the instance field sequencePatternValueMap. combineNameObjectList reads
 * that field's key order to line up the incoming NameStructObject list, looks up the joined type
 * names in the pattern.xml map, and builds one combined object per listed pattern through the
 * inherited combineNameObject. splitOriginalWord must therefore run on the same instance before
 * combineNameObjectList, and each split overwrites the previous state.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.wltea.analyzer.dictionary.Dictionary;
import org.wltea.analyzer.dictionary.IKLanguage;
import org.wltea.analyzer.lucene.IKAnalyzer;

public class MultiBridgeBody extends CNNameAnalyticalHandling
{
    static private Logger   logger = Logger.getLogger(MultiBridgeBody.class);

    /**
     * The constant names double as tokens in pattern.xml keys and items, because
     * combineNameObjectList joins them with "_" and parses items back with valueOf.
     */
    private static enum BodyPatternType
    {
        ADMIN, RIVER, WORD, ORDINAL, RIVERROAD, ALONG, LOWADMIN
    }

    private static Pattern pattern;
    static
    {
        // Matches any text containing an ASCII digit or a character in the range U+4E00 to U+4E5D;
        // splitOriginalWord uses it to label multi-character tokens as ORDINAL.
        pattern = Pattern.compile(".*[0-9\\u4e00-\\u4e5d].*");
    }
    /**
     * The word lists and the pattern map load in textual order during class initialization.
     * BRIDGE_ROOT_PATH is declared further down, but as a constant string it is inlined, so
     * readFileSource already sees its value here.
     */
    private static List<String> adminSource = readFileSource("admin.txt");
    private static List<String> riverSource = readFileSource("river.txt");

    /**
     * Keys are type names joined by "_", such as "ADMIN_RIVER_WORD"; each value is a list of items
     * in the same "_"-joined form naming which parts to combine and in what order.
     */
    private static Map<String, List<String>> patternMap;
    static
    {
        patternMap = parsePatternXml("pattern.xml");
    }

    private static List<String> roadTypeSource = readFileSource("road.txt");

    private static final String BRIDGE_ROOT_PATH = "bridge/";
    /**
     * Starts empty, so combineNameObjectList called before any split sees no keys and returns null
     * for any non-empty list.
     */
    private Map<BodyPatternType, String> sequencePatternValueMap = new LinkedHashMap<BodyPatternType, String>();

    @Override
    public List<NameStructObject> combineNameObjectList(
            List<NameStructObject> list)
    {
        Map<BodyPatternType, NameStructObject> nameStructObjectSequenceMap = new LinkedHashMap<BodyPatternType, NameStructObject>();
        List<NameStructObject> combineList = new ArrayList<NameStructObject>();
        // Returns null for a null or empty list and for a list whose size differs from the number
        // of labelled types; otherwise it returns a list, which may be empty.
        if (CollectionUtils.isNotEmpty(list))
        {
            List<BodyPatternType> keyList = new ArrayList<>(
                    sequencePatternValueMap.keySet());// sequence

            // The i-th incoming object is taken to belong to the i-th type in the stored order.
            if (list.size() == keyList.size())
            {

                for (int i = 0; i < list.size(); i++)
                {
                    nameStructObjectSequenceMap.put(keyList.get(i),
                            list.get(i));
                }

                //input param
                StringBuffer typeParam = new StringBuffer();
                for (BodyPatternType key : keyList)
                {
                    // For keys ADMIN, RIVER, WORD this builds "ADMIN_RIVER_WORD_"; the step below
                    // turns the last "_" into a space and trims it off, giving the map key
                    // "ADMIN_RIVER_WORD".
                    typeParam.append(key.toString() + "_");
                }


                String match = "";
                // The buffer is never empty here because keyList has as many entries as the
                // non-empty list.
                if (StringUtils.isNotEmpty(typeParam.toString())) {
                    typeParam.setCharAt(typeParam.lastIndexOf("_"), ' ');
                    match = typeParam.toString().trim();
                }

                if (patternMap.containsKey(match))
                {
                    List<String> patternAllList = patternMap.get(match);

                    // An item may use a subset or a reordering of the labelled types. A type that
                    // was not labelled adds a null entry to the list passed to combineNameObject.
                    for (String pattern : patternAllList)
                    {
                        String[] patternComponenet = pattern.split("_");
                        List<NameStructObject> nameStructObjectList = new ArrayList<NameStructObject>();
                        // each pattern component
                        for (String each : patternComponenet)
                        {
                            // An item naming a type that is not a constant of the enum makes
                            // valueOf throw IllegalArgumentException, which is not caught here.
                            BodyPatternType currentPattern = BodyPatternType.valueOf(each);
                            nameStructObjectList.add(nameStructObjectSequenceMap.get(currentPattern));
                        }

                        NameStructObject combineObj = this.combineNameObject(nameStructObjectList);
                        if (null != combineObj) {
                            combineList.add(combineObj);
                        }
                    }
                }
                return combineList;
            }
        }
        return null;
    }

    @Override
    public List<String> splitOriginalWord(String name)
    {
        // Returns null when any word list or the pattern map failed to load, unlike the empty list
        // returned when tokenizing yields nothing.
        if (!this.isInitSource())
        {
            return null;
        }

        List<String> result = new ArrayList<String>();
        List<String> totalWordList = analyzeWord(name);// total words by IK
                                                       // tokenize
        if (CollectionUtils.isNotEmpty(totalWordList))
        {

            // patternValueMap holds one value per type, so a later token of the same type
            // overwrites the earlier value; patternSequenceMap records which type each token index
            // received.
            Map<BodyPatternType, String> patternValueMap = new HashMap<BodyPatternType, String>();
            Map<Integer, String> singleWordSequenceMap = new HashMap<Integer, String>();
            Map<Integer, BodyPatternType> patternSequenceMap = new HashMap<Integer, BodyPatternType>();
            Map<Integer, String> alongWordSequenceMap = new HashMap<Integer, String>();
            Map<Integer, String> roadTypeWordSequenceMap = new HashMap<Integer, String>();

            // analyze pattern according by source
            for (int i = 0; i < totalWordList.size(); i++)
            {
                String eachWord = totalWordList.get(i);
                // The first administrative token becomes ADMIN and every later one becomes
                // LOWADMIN, each replacing the previous LOWADMIN value.
                if (adminSource.contains(eachWord))
                {
                    if (patternValueMap.get(BodyPatternType.ADMIN) != null)
                    {
                        patternValueMap.put(BodyPatternType.LOWADMIN, eachWord);
                        patternSequenceMap.put(i, BodyPatternType.LOWADMIN);
                    } else
                    {
                        patternValueMap.put(BodyPatternType.ADMIN, eachWord);
                        patternSequenceMap.put(i, BodyPatternType.ADMIN);
                    }
                } else if (roadTypeSource.contains(eachWord))
                {
                    // road type -> along -> serial
                    roadTypeWordSequenceMap.put(i, eachWord);

                } else if (riverSource.contains(eachWord))
                {

                    patternValueMap.put(BodyPatternType.RIVER, eachWord);
                    patternSequenceMap.put(i, BodyPatternType.RIVER);

                } else
                {
                    // Single-character tokens are set aside before the regex check, so a lone
                    // digit is not labelled ORDINAL here; mergeAlongWord and the two analyzers
                    // handle them afterwards.
                    if (eachWord.length() == 1)
                    {
                        singleWordSequenceMap.put(i, eachWord);
                    }
                    // one to one,special case is serial number,one to many
                    else if (pattern.matcher(eachWord).matches())
                    { // serial
                      // number
                        patternValueMap.put(BodyPatternType.ORDINAL, eachWord);
                        patternSequenceMap.put(i, BodyPatternType.ORDINAL);

                    } else
                    {
                        // Unmatched multi-character tokens are labelled WORD and also remembered
                        // by index so analyzeMinorWord can pair them with adjacent single
                        // characters.
                        alongWordSequenceMap.put(i, eachWord);
                        patternValueMap.put(BodyPatternType.WORD, eachWord);
                        patternSequenceMap.put(i, BodyPatternType.WORD);

                    }
                }
            }

            // adjust single word to pair
            Map<Integer, String> newSingleWord = this
                    .mergeAlongWord(singleWordSequenceMap);

            // analyze word
            this.analyzerAlongWord(newSingleWord, patternValueMap,
                    patternSequenceMap);

            // analyze single word
            this.analyzeMinorWord(newSingleWord, alongWordSequenceMap,
                    patternValueMap, patternSequenceMap);

            // analyze road type word
            this.analyzerRoadType(roadTypeWordSequenceMap, patternValueMap,
                    patternSequenceMap);

            // Runs after the merge, the along-word, minor-word and road-type passes, so the
            // ordering sees their final labels. A type whose value was removed by analyzerRoadType
            // can still appear here with a null value.
            sequencePatternValueMap = this.sortPattern(patternValueMap,
                    patternSequenceMap);
            for (BodyPatternType key : sequencePatternValueMap.keySet())
            {
                // Types with a null or empty value are left out of the returned list but remain as
                // keys in sequencePatternValueMap, so the key count there can exceed the size of
                // the result.
                if (StringUtils.isNotEmpty(sequencePatternValueMap.get(key)))
                {
                    result.add(sequencePatternValueMap.get(key));
                }

            }

        }
        return result;
    }

    /**
     * Parse the pattern.xml file for different pattern
     */
    private static Map<String, List<String>> parsePatternXml(String configPath)
    {
        // Any load or parse failure is logged and yields an empty map, which makes isInitSource
        // return false.
        Map<String, List<String>> result = new HashMap<String, List<String>>();

        try
        {
            XMLConfiguration config = new XMLConfiguration();
            // get the file path of the pattern.xml
            String configUri = "search/"
                    + Region.CN.toString().toUpperCase(Locale.ROOT)
                    + "/"
                    + BRIDGE_ROOT_PATH + configPath;
            InputStream configStream = SearchResourceLoader.getResourceAsStream(configUri);
            try
            {
                config.load(configStream);
            } finally
            {
                IOUtils.closeQuietly(configStream);
            }
            logger.info("The street bridge config file load successful"
                    + configUri);

            // parse pattern.xml
            HierarchicalConfiguration patternRoot = config
                    .configurationAt("patternComponent");
            List<HierarchicalConfiguration> patternList = patternRoot
                    .configurationsAt("pattern");
            for (HierarchicalConfiguration element : patternList)
            {

                // The name attribute becomes the key; a later pattern with the same name replaces
                // an earlier one, and patterns with no string items are not stored.
                String patternId = element.getString("[@name]");
                List<String> patternValueList = new ArrayList<String>();
                List<Object> patternValuetemp = element.getList("item");
                for (Object object : patternValuetemp)
                {
                    if (object instanceof String)
                    {
                        patternValueList.add((String) object);
                    }
                }

                if (CollectionUtils.isNotEmpty(patternValueList))
                {
                    result.put(patternId, patternValueList);
                }

            }

        } catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Read the special source text to String List
     */
    private static List<String> readFileSource(String fileName)
    {
        List<String> result = new ArrayList<String>();
        try
        {
            String path = "search/"
                    + Region.CN.toString().toUpperCase(Locale.ROOT)
                    + "/"
                    + BRIDGE_ROOT_PATH + fileName;
            InputStream input = SearchResourceLoader
                    .getResourceAsStream(path);
            // The one-argument readLines decodes with the platform default charset. A missing
            // resource gives a null stream, the read throws, and the method returns an empty list
            // after logging.
            result = IOUtils.readLines(input);
            logger.info("The street bridge config file load successful" + path);
            IOUtils.closeQuietly(input);
        } catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sort the pattern with sequence of original words.
     */
    private Map<BodyPatternType, String> sortPattern(
            Map<BodyPatternType, String> patternValueMap,
            Map<Integer, BodyPatternType> patternSequenceMap)
    {
        // The TreeMap visits token indices in ascending order.
        Map<Integer, BodyPatternType> mds = new TreeMap<Integer, BodyPatternType>(
                patternSequenceMap);
        Map<BodyPatternType, String> sortedPatternValueMap = new LinkedHashMap<BodyPatternType, String>();
        for (Iterator<Integer> it = mds.keySet().iterator(); it.hasNext();)
        {
            Integer next = it.next();
            BodyPatternType type = mds.get(next);
            // Re-putting a type into a LinkedHashMap keeps its first position, so each type is
            // ordered by its smallest index and carries the last value assigned to it. With
            // indices 0 WORD, 1 RIVER, 3 WORD the order is WORD then RIVER.
            sortedPatternValueMap.put(type, patternValueMap.get(type));
        }

        return sortedPatternValueMap;
    }

    /**
     * Analyze the road type words.
     */
    private void analyzerRoadType(Map<Integer, String> roadTypeWordSequenceMap,
            Map<BodyPatternType, String> patternValueMap,
            Map<Integer, BodyPatternType> patternSequenceMap)
    {
        // For a road-type token at index i whose predecessor i-1 has a label, the predecessor's
        // current type value plus the road word becomes RIVERROAD. The predecessor's type value is
        // dropped and index i-1 is relabelled RIVERROAD. With RIVER "A" at 0 and road word "B" at
        // 1 this yields RIVERROAD "AB" and no RIVER. A later road word overwrites RIVERROAD.
        for (Integer sequence : roadTypeWordSequenceMap.keySet())
        {
            int currentSequence = sequence;
            String currentWord = roadTypeWordSequenceMap.get(currentSequence);
            int preSequence = currentSequence - 1;

            if (patternSequenceMap.containsKey(preSequence))
            {
                BodyPatternType preType = patternSequenceMap.get(preSequence);
                String preWorde = patternValueMap.get(preType);
                patternValueMap.put(BodyPatternType.RIVERROAD, preWorde
                        + currentWord);
                // remove
                patternValueMap.remove(preType);
                patternSequenceMap.put(preSequence, BodyPatternType.RIVERROAD);
            }
        }
    }

    /**
     * Analyze Along Word forward(back) to every work.
     *
     */
    private void analyzerAlongWord(Map<Integer, String> singleWordSequenceMap,
            Map<BodyPatternType, String> patternValueMap,
            Map<Integer, BodyPatternType> patternSequenceMap)
    {
        // Each merged single-character run that is an administrative word fills ADMIN, then
        // LOWADMIN, then WORD, whichever comes first empty. A river word is taken only while RIVER
        // is still empty, and any other run is left to analyzeMinorWord.
        for (Integer sequence : singleWordSequenceMap.keySet())
        {

            int currentSequence = sequence;
            String currentWord = singleWordSequenceMap.get(currentSequence);

            if (adminSource.contains(currentWord) )
            {
                if(patternValueMap.get(BodyPatternType.ADMIN) == null )
                {
                    patternSequenceMap.put(currentSequence, BodyPatternType.ADMIN);
                    patternValueMap.put(BodyPatternType.ADMIN, currentWord);
                }
                else
                {
                    if( patternValueMap.get(BodyPatternType.LOWADMIN) == null)
                    {
                        patternSequenceMap.put(currentSequence, BodyPatternType.LOWADMIN);
                        patternValueMap.put(BodyPatternType.LOWADMIN, currentWord);
                    }
                    else
                    {
                        patternSequenceMap.put(currentSequence, BodyPatternType.WORD);
                        patternValueMap.put(BodyPatternType.WORD, currentWord);
                    }
                }

            } else if (riverSource.contains(currentWord))
            {
                if (patternValueMap.get(BodyPatternType.RIVER) == null)
                {
                    patternSequenceMap.put(currentSequence, BodyPatternType.RIVER);
                    patternValueMap.put(BodyPatternType.RIVER, currentWord);
                }

            }
        }
    }

    /**
     * Analyze Minor Word forward(back) to every work.
     */
    private void analyzeMinorWord(Map<Integer, String> singleWordSequenceMap,
            Map<Integer, String> alongWordSequenceMap,
            Map<BodyPatternType, String> patternValueMap,
            Map<Integer, BodyPatternType> patternSequenceMap)
    {
        // Keys here are the first token index of a merged run. Each character of the run was one
        // token, so the index plus the run length is the index of the next token, and the index
        // minus one is the token before it.
        for (Integer sequence : singleWordSequenceMap.keySet())
        {

            int currentSequence = sequence;
            String currentWord = singleWordSequenceMap.get(currentSequence);
            int behindSequence = currentSequence + currentWord.length();
            int priorSequence = currentSequence - 1;

            if (alongWordSequenceMap.containsKey(behindSequence))
            {
                String behindWord = alongWordSequenceMap.get(behindSequence);
                String pair = currentWord + behindWord;
                // If the run plus the following word is a known river, that word's index is
                // relabelled RIVER with the joined text as value.
                if (riverSource.contains(pair))
                {
                    patternSequenceMap.put(behindSequence, BodyPatternType.RIVER);
                    patternValueMap.put(BodyPatternType.RIVER, pair);
                }else {
                    // Otherwise WORD becomes the run alone if WORD is unset, or the run joined
                    // with the following word if WORD already has a value.
                    if(null == patternValueMap.get(BodyPatternType.WORD)  )
                    {
                        patternSequenceMap.put(currentSequence, BodyPatternType.WORD);
                        patternValueMap.put(BodyPatternType.WORD, currentWord);
                    }
                    else if( patternValueMap.get(BodyPatternType.WORD) != null)
                    {
                        patternSequenceMap.put(currentSequence, BodyPatternType.WORD);
                        patternValueMap.put(BodyPatternType.WORD, pair);
                    }
                }

            }

            // Both neighbour checks run for every run, so a run between two plain words is handled
            // twice and the prior-side result overwrites the WORD or RIVER value set by the
            // following-side check.
            if (alongWordSequenceMap.containsKey(priorSequence))
            {
                String priorWord = alongWordSequenceMap.get(priorSequence);
                String pair = priorWord + currentWord;
                if (riverSource.contains(pair))
                {
                    patternSequenceMap.put(priorSequence, BodyPatternType.RIVER);
                    patternValueMap.put(BodyPatternType.RIVER, pair);
                }else {
                    if(null == patternValueMap.get(BodyPatternType.WORD)  )
                    {
                        patternSequenceMap.put(currentSequence, BodyPatternType.WORD);
                        patternValueMap.put(BodyPatternType.WORD, currentWord);
                    }
                    else if( patternValueMap.get(BodyPatternType.WORD) != null)
                    {
                        patternSequenceMap.put(priorSequence, BodyPatternType.WORD);
                        patternValueMap.put(BodyPatternType.WORD, pair);
                    }
                }
            }

        }
    }

    /**
     * Get words with IK Tokenize. judge the process result with sequence.
     */
    private List<String> analyzeWord(String name)
    {
        // Returns an empty list when the Chinese dictionary is unavailable or tokenizing throws;
        // the failure is logged only at debug level.
        List<String> result = new ArrayList<String>();
        try
        {
            if (Dictionary.isAvailable(IKLanguage.CHI))
            {

                IKAnalyzer ik = new IKAnalyzer(IKLanguage.CHI, true, false);
                StringReader reader = new StringReader(name);
                TokenStream stream = ik.createComponents("", reader)
                        .getTokenStream();

                CharTermAttribute ta = stream
                        .getAttribute(CharTermAttribute.class);
                while (stream.incrementToken())
                {
                    result.add(ta.toString());
                }
                ik.close();
                reader.close();
            }
        } catch (Exception e)
        {
            logger.debug("IK word failed");

        }

        return result;
    }

    /**
     * Merge single words to be as an word
     */
    private Map<Integer, String> mergeAlongWord(
            Map<Integer, String> singleWordSequenceMap)
    {
        // Expects keys to be visited in ascending order. Consecutive indices are collected in the
        // buffer until the last one of the run, then stored under the run's first index. {3:"a",
        // 4:"b", 5:"c", 8:"d"} becomes {3:"abc", 8:"d"}: at 5 the pair is "abc" and the key is 5 -
        // 3 + 1 = 3.
        Map<Integer, String> newSingleAlongSequenceMap = new HashMap<Integer, String>();
        StringBuffer stringBuffer = new StringBuffer();
        for (Integer sequence : singleWordSequenceMap.keySet())
        {
            int currentSequence = sequence;
            String currentWord = singleWordSequenceMap.get(currentSequence);
            int behindSequence = currentSequence + 1;
            int priorSequence = currentSequence - 1;

            if (singleWordSequenceMap.containsKey(behindSequence))
            {
                stringBuffer.append(currentWord);
            } else if (singleWordSequenceMap.containsKey(priorSequence))
            {
                stringBuffer.append(currentWord);
                String pair = stringBuffer.toString();
                newSingleAlongSequenceMap.put(currentSequence - pair.length()
                        + 1, pair);
                // clear
                stringBuffer.setLength(0);

            } else
            {
                newSingleAlongSequenceMap.put(currentSequence, currentWord);
            }
        }
        return newSingleAlongSequenceMap;
    }

    /**
     * True only when all three word lists and the pattern map loaded with at least one entry each.
     */
    private boolean isInitSource()
    {
        boolean result = true;
        if (CollectionUtils.isEmpty(adminSource)
                || CollectionUtils.isEmpty(roadTypeSource)
                || CollectionUtils.isEmpty(riverSource)
                || patternMap == null || patternMap.size() == 0)
        {
            result = false;
        }
        return result;

    }

}
