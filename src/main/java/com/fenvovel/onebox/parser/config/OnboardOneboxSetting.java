/*
 * Supplies human-curated exact-query tags and regex tags from two CSV classpath resources, plus a
 * fixed timeout. Each getter loads its data on first call into a static field shared by all
 * instances, then returns that same object on later calls. The public static loaders parse any
 * stream with QUERY and TAGS columns. Exact-query keys are normalized by getKey, while regex keys
 * are only trimmed and lower-cased before compiling.
 */
package com.fenvovel.onebox.parser.config;

import com.fenvovel.address.common.util.Tuple;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Onboard configuration
 */
public class OnboardOneboxSetting implements OneboxSetting {

  public static final String KEY_QUERY = "QUERY";
  public static final String KEY_TAGS = "TAGS";
  private final static String HUMAN_TAG_CONFIG_FILE = "misc/onebox/query_tag.csv";
  private final static String HUMAN_REGEX_CONFIG_FILE = "misc/onebox/regex_tag.csv";

  /**
   * Both fields stay null until their getter first loads them. If a load throws, the field remains
   * null, so the next call tries again.
   */
  private static Map<String, String> humanTagMap = null;
  private static List<Tuple<Pattern, String>> humanRegexList = null;

  /**
   * load lazily from the query tag csv resource
   */
  @Override
  public Map<String, String> getHumanTagMap() {
    if (humanTagMap == null) {
      loadHumanTagMap();
    }
    return humanTagMap;
  }

  @Override
  public List<Tuple<Pattern, String>> getHumanRegexList() {
    if (humanRegexList == null) {
      loadHumanRegexList();
    }
    return humanRegexList;
  }

  @Override
  public Integer getTimeoutInMilliSecond() {
    return 4500;
  }

  private static void loadHumanTagMap() {
    humanTagMap = loadHumanTagMap(SearchResourceLoader.getResourceAsStream(HUMAN_TAG_CONFIG_FILE));
  }

  public static Map<String, String> loadHumanTagMap(InputStream is) {
    Map<String, String> humanTagMap = new HashMap<>();
    // try-with-resources closes the parser, which closes the reader and the stream passed in.
    try (CSVParser parser = loadCvsRecord(new InputStreamReader(is, "UTF-8"))) {
      for (CSVRecord record : parser) {
        // Rows with an empty TAGS cell are skipped. When several rows normalize to the same key,
        // the last one wins.
        if (record != null && record.get(KEY_QUERY) != null && record.get(KEY_TAGS) != null) {
          String value = record.get(KEY_TAGS);
          if (StringUtils.isEmpty(value)) {
            continue;
          }
          // Unlike the regex loader, this loader stores the tags value untrimmed.
          humanTagMap.put(getKey(record.get(KEY_QUERY)), value);
        }
      }
      return humanTagMap;
    } catch (IOException e) {
      // The IOException is printed and rethrown unchecked, so the calling getter fails.
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  private static void loadHumanRegexList() {
    humanRegexList = loadHumanRegexList(SearchResourceLoader.getResourceAsStream(HUMAN_REGEX_CONFIG_FILE));
  }

  public static List<Tuple<Pattern, String>> loadHumanRegexList(InputStream is) {
    List<Tuple<Pattern, String>> humanRegexList = new ArrayList<>();
    try (CSVParser parser = loadCvsRecord(new InputStreamReader(is, "UTF-8"))) {
      for (CSVRecord record : parser) {
        if (record != null && record.get(KEY_QUERY) != null && record.get(KEY_TAGS) != null) {
          String value = record.get(KEY_TAGS).trim();
          if (StringUtils.isEmpty(value)) {
            continue;
          }
          // An invalid pattern throws PatternSyntaxException, which nothing here catches.
          Pattern key = Pattern.compile(record.get(KEY_QUERY).trim().toLowerCase());
          humanRegexList.add(new Tuple<>(key, value));
        }
      }
      return humanRegexList;
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Declaring the column names and skipping the header record means the file's first line is never
   * read as data.
   */
  private static CSVParser loadCvsRecord(Reader reader) throws IOException {
    return CSVFormat.DEFAULT
      .withSkipHeaderRecord(true)
      .withHeader(KEY_QUERY, KEY_TAGS)
      .parse(reader);
  }

  /**
   * Lower-cases, trims, then strips all punctuation and whitespace, so " Foo-Bar, Baz " becomes
   * "foobarbaz". A null query throws at trim, because lowerCase returns null for null.
   */
  public static String getKey(String query) {
    return StringUtils.lowerCase(query).trim().replaceAll("[\\p{P}\\p{Space}]", "");
  }
}
