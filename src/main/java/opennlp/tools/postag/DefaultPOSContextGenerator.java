/*
 * Builds the list of string features that describe token i of a sentence for a tagger: the word
 * itself, its neighbours, the two previous tags, prefixes and suffixes, digit and hyphen flags,
 * geohash prefixes from the extra context, and door, direction and street-type flags. The
 * constructor loads stop-word, brand and city word sets from classpath resources. When a country
 * list is given, it also builds the door formats and street-type lookups that the address flags
 * need. getContext passes straight to getPOSContext, which can reuse results from a cache tied to
 * one words array.
 */
package opennlp.tools.postag;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.door.DoorFormats;
import com.fenvovel.onebox.parser.door.Format;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import opennlp.tools.util.Cache;
import opennlp.tools.dictionary.Dictionary;
import opennlp.tools.util.StringList;

import org.apache.commons.lang.StringUtils;

/**
 * A default feature generation for POS tagging.
 */
public class DefaultPOSContextGenerator implements POSContextGenerator {

  /**
   * Placeholder words for positions past the end (SE) or before the start (SB) of the sentence,
   * used as neighbour values.
   */
  protected final String SE = "*SE*";
  protected final String SB = "*SB*";

  /**
   * Number of prefixes and suffixes made per word; PREFIX_LENGTH also caps how many geohash
   * prefixes are made.
   */
  private static final int PREFIX_LENGTH = 4;
  private static final int SUFFIX_LENGTH = 4;

  private static Pattern hasCap = Pattern.compile("[A-Z]");
  /**
   * Used with find(), so a single digit anywhere in the word is enough.
   */
  private static Pattern hasNum = Pattern.compile("[0-9]");

  /**
   * Null unless a positive cache size was given; it holds contexts only for the array referenced
   * by wordsKey.
   */
  private Cache contextsCache;
  private Object wordsKey;
  private opennlp.tools.dictionary.Dictionary dict;
  private String[] dictGram;

  /**
   * Lowercase words from the brand and city resources, with stop words removed.
   */
  private Set<String> topBrands;
  private Set<String> topCity;

  /**
   * These stay null without a country list, and then the door, direction and street-type features
   * are never added.
   */
  private List<ACCountry> countryList;
  private List<Format> doorFormatList;
  private StreetTypeAndDirections streetTypeAndDirections;

  public DefaultPOSContextGenerator(opennlp.tools.dictionary.Dictionary dict) {
    this(0, dict);
  }

  /**
   * A cache size of 0 or less means no cache, so every call recomputes its features.
   */
  public DefaultPOSContextGenerator(int cacheSizeInBytes, opennlp.tools.dictionary.Dictionary dict) {
    this(cacheSizeInBytes, dict, null);
  }

    public DefaultPOSContextGenerator(int cacheSizeInBytes, Dictionary dict, List<ACCountry> countryList) {
        this.dict = dict;

        // Dictionary lookups use a single gram
        dictGram = new String[1];

        if (cacheSizeInBytes > 0) {
            contextsCache = new Cache(cacheSizeInBytes);
        }

        // Resources load before the country lookups are set up.
        initDict();

        // init countries
        this.countryList = countryList;
        if (countryList != null) {
            doorFormatList  = DoorFormats.getInstance().getFormats(countryList);
            streetTypeAndDirections = new StreetTypeAndDirections(countryList);
        }
    }

    /**
     * Stop words must load first because the brand and city sets are filtered against them. An
     * IOException is printed and ends loading, so sets not yet reached stay null.
     */
    protected void initDict() {
        String fileName = null;
        try {
            fileName = "stopWords.csv";
            ClassLoader loader = DefaultPOSContextGenerator.class.getClassLoader();
            InputStream brandTagStream = loader.getResourceAsStream(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(brandTagStream));
            String strLine;
            Set<String> stopWordsSet = new HashSet<>();
            while ((strLine = bufferedReader.readLine()) != null) {
                // Lines starting with # are skipped; the rest are trimmed and lowercased.
                if (!strLine.startsWith("#")) {
                    stopWordsSet.add(strLine.trim().toLowerCase(Locale.ROOT));
                }

            }
            brandTagStream.close();
            bufferedReader.close();

            fileName = "brandtags.txt";
            loader = DefaultPOSContextGenerator.class.getClassLoader();
            brandTagStream = loader.getResourceAsStream(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(brandTagStream));
            topBrands = new HashSet<>();
            while ((strLine = bufferedReader.readLine()) != null) {
                // Each line splits on ';' into tags, then on spaces into words, e.g. "Foo Bar;Baz"
                // gives foo, bar, baz.
                String[] strTags = strLine.split(";");
                for (String tag: strTags) {
                    String[] tagWords = tag.split(" ");
                    for (String tagWord: tagWords) {
                        tagWord = tagWord.trim().toLowerCase(Locale.ROOT);
                        if (!stopWordsSet.contains(tagWord)) {
                            topBrands.add(tagWord);
                        }
                    }
                }
            }
            brandTagStream.close();
            bufferedReader.close();

            fileName = "cities.txt";
            loader = DefaultPOSContextGenerator.class.getClassLoader();
            brandTagStream = loader.getResourceAsStream(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(brandTagStream));
            topCity= new HashSet<>();

            while ((strLine = bufferedReader.readLine()) != null) {
                // City lines split on spaces only, so each word of a multi-word city is stored on
                // its own.
                String[] strWords = strLine.split(" ");
                for (String word: strWords) {
                    word = word.trim().toLowerCase(Locale.ROOT);
                    if (!stopWordsSet.contains(word)) {
                        topCity.add(word);
                    }
                }
            }
            brandTagStream.close();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

  /**
   * Lengths are capped at the word length, so short words repeat, e.g. "cat" gives c, ca, cat,
   * cat.
   */
  protected static String[] getPrefixes(String lex) {
    String[] prefs = new String[PREFIX_LENGTH];
    for (int li = 0; li < prefs.length; li++) {
      prefs[li] = lex.substring(0, Math.min(li + 1, lex.length()));
    }
    return prefs;
  }

  /**
   * Mirror of getPrefixes from the end, e.g. "cat" gives t, at, cat, cat.
   */
  protected static String[] getSuffixes(String lex) {
    String[] suffs = new String[SUFFIX_LENGTH];
    for (int li = 0; li < suffs.length; li++) {
      suffs[li] = lex.substring(Math.max(lex.length() - li - 1, 0));
    }
    return suffs;
  }

  @Override
  public String[] getContext(int i, String[] sequence, String[] priorDecisions, Object[] addictionalContext) {
    return getPOSContext(i, sequence, priorDecisions, addictionalContext);
  }

  /**
   * tags must already hold the decisions for positions before i, since prevTag and tagprevprev are
   * read from it.
   */
  public String[] getPOSContext(int i, Object[] words, String[] tags, Object[] addictionalContext) {
    String next, nextnext, prev, prevprev;
    next = nextnext = prev = prevprev = null;
    String prevTag = null;
    String tagprevprev = null;

    final String word = words[i].toString();

    // Next Tokens
    if (words.length > i + 1) {
        next = words[i+1].toString();
        if (words.length > i + 2) {
            nextnext = words[i + 2].toString();
        }
        else {
            nextnext = SE;
        }
    } else {
        next = SE;
    }

    // Prev Tokens
    if (i - 1 >= 0) {
        prev = words[i-1].toString();
        prevTag = tags[i-1];
        if (i - 2 >= 0) {
            prevprev = words[i-2].toString();
            tagprevprev = tags[i-2];
        } else {
            prevprev = SB;
        }
    } else {
        prev = SB;
    }

    // The key leaves out the words because the cache is tied to one words array. E.g. i=2 with
    // tags DT, NN gives "2NNDT".
    String cacheKey = i + prevTag + tagprevprev;
    if (contextsCache != null) {
      // Compares references, so a new array clears the cache even when its contents match.
      if (wordsKey == words) {
        String[] cachedContexts = (String[]) contextsCache.get(cacheKey);
        if (cachedContexts != null) {
          return cachedContexts;
        }
      }
      else {
        contextsCache.clear();
        wordsKey = words;
      }
    }

    List<String> raw_features = new ArrayList<>();

    // Added for every token, so no token ever gets an empty context.
    raw_features.add("default");
    if (matchesDoorFormat(word)) {
        raw_features.add("door");
    }
    if (streetTypeAndDirections != null && streetTypeAndDirections.containsDirection(word)) {
        raw_features.add("direction");
    }
    // A strong street type takes precedence, and "wstype" is added only when the word is not a
    // strong type.
    if (streetTypeAndDirections != null && streetTypeAndDirections.containsStrongStreetType(word)) {
        raw_features.add("sstype");
    }
    else if (streetTypeAndDirections != null && (streetTypeAndDirections.containsStreetPrefix(word) || streetTypeAndDirections.containsStreetSuffix(word))) {
        raw_features.add("wstype");
    }

    String wf = "w=" + word;
    raw_features.add(wf);

    // combine the word feature with each geohash prefix
    List<String> geohashContext = getGeohashContext(addictionalContext);
    for (String geohashTag : geohashContext) {
        // Each geohash prefix is joined with the word feature, e.g. "g1=u-w=main".
        raw_features.add(geohashTag + "-" + wf);
    }

    /* Dictionary Features */
    dictGram[0] = word;

    // Affix, hyphen and digit features are made only for words missing from the dictionary, or for
    // every word when there is no dictionary.
    if (dict == null || !dict.contains(new StringList(dictGram))) {

      // add the word and its suffix as binary features
      String[] suffs = getSuffixes(word);
      for (int li = 0; li < suffs.length; li++) {
        raw_features.add("suf=" + suffs[li]);
      }

      // add the word and its prefix as binary features
      String[] prefs = getPrefixes(word);
      for (int li = 0; li < prefs.length; li++) {
        raw_features.add("pre=" + prefs[li]);
      }

      if (word.indexOf('-') != -1) {
        raw_features.add("h");
      }

      // see if the word has any numbers in it
      if (hasNum.matcher(word).find()) {
        raw_features.add("d");
      }

    }

    if (prev != null) {
      // add the last word as a feature
      raw_features.add("p=" + prev);

      // "t=" appears from i=1 on, and "t2=" only from i=2, when both previous tags exist.
      if (prevTag != null) {
        // add the last tag as a feature
        raw_features.add("t=" + prevTag);
      }

      if (prevprev != null){
        // add the word two words before as feature
        raw_features.add("pp=" + prevprev);

        if (tagprevprev != null) {
          // add the two previous tags as a feature
          raw_features.add("t2=" + tagprevprev + "," + prevTag);
        }
      }
    }

    if (next != null) {
      // add the next word as a feature
      raw_features.add("n=" + next);
      // nextnext is null only at the last token, so "nn=" is left out there.
      if (nextnext != null){
        // add the word two words after as a feature
        raw_features.add("nn="+nextnext);
      }
    }

    String[] contexts = raw_features.toArray(new String[raw_features.size()]);
    if (contextsCache != null){
      // The stored array is the same one returned, and later hits return it again.
      contextsCache.put(cacheKey, contexts);
    }
    return (contexts);
  }

    /**
     * Each element must be a String[] pair of type and value; other lengths and nulls are skipped,
     * and a non-String[] element throws ClassCastException. A GEOHASH value "u4pr" gives g1=u,
     * g2=u4, g3=u4p, g4=u4pr. A shorter value gives fewer prefixes, and an empty one gives none.
     */
    private List<String> getGeohashContext(Object[] addictionalContext) {

        if (addictionalContext == null || addictionalContext.length == 0) {
            return Collections.emptyList();
        }

        List<String> contextList = new ArrayList<>();

        for (Object o : addictionalContext) {

            String[] context = (String[]) o;
            if (context == null || context.length != 2) {
                continue;
            }

            String type = context[0];
            String value = context[1];
            if ("GEOHASH".equals(type) && value != null) {
                int len = Math.min(PREFIX_LENGTH, value.length());
                for (Integer i = 1; i <= len; i++) {
                    String name = "g" + i.toString();
                    String textValue = value.substring(0, i);
                    String geoHashValue =  name + "=" + textValue;
                    contextList.add(geoHashValue);
                }
            }
        }

        return contextList;
    }

    private boolean matchesDoorFormat(String word){
        if (StringUtils.isEmpty(word)) {
            return false;
        }
        if (doorFormatList == null || doorFormatList.isEmpty()) {
            return false;
        }
        // Uppercased with the root locale before any format is tried; the first match returns
        // true.
        word = word.toUpperCase(Locale.ROOT);
        for (Format format : doorFormatList) {
            if (format.matched(word)) {
                return true;
            }
        }
        return false;
    }

}
