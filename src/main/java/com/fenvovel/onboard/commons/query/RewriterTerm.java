/*
 * Loads a tab-separated resource once, when the class initializes, into a static map from a
 * lowercased "term-language" key to the group of terms on the same line, so a lookup of any term
 * returns its whole group. Each line needs at least three fields: column 1 supplies the locale
 * used to build the language, and every other field is a term. The singleton and both getters read
 * the same static map, which is filled before any of them can be called.
 */
package com.fenvovel.onboard.commons.query;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class RewriterTerm {
  private static final String CONFIG_FILE_NAME = "search/Honorific_Tags.txt";

  private static final String LINE_SPLITE_CHARACTOR = "\t";

  private static RewriterTerm rewriterTerm = new RewriterTerm();

  private static Map<String, List<String>> REWRITTER_MAPPER = new HashMap<String, List<String>>();

  static {
    InputStreamReader reader = null;
    try {
      InputStream stream = SearchResourceLoader.getResourceAsStream(CONFIG_FILE_NAME);
      if (stream == null) {
        System.out.println("Please check if current region has the top city config file....");
      } else {
        reader = new InputStreamReader(stream, "utf-8");
        LineIterator lineIterator = new LineIterator(reader);
        while (lineIterator.hasNext()) {
          try {
            String line = lineIterator.nextLine();
            // StringUtils.split treats adjacent tabs as one separator, so empty columns do not
            // count toward the three-field minimum.
            String[] t = StringUtils.split(line, LINE_SPLITE_CHARACTOR);
            if (t.length < 3) {
              continue;
            }
            List<String> allTerm = new ArrayList<String>();
            for (int i = 0; i < t.length; i++) {

              // column 1 holds the locale, not a term
              if (i == 1) {
                continue;
              }

              allTerm.add(t[i]);
            }

            ACLanguage language = ACLanguage.parse(LanguageCode.getISO6392BLanguageCodeFromLocale(t[1]));
            if (language == null) {
              System.out.println("Locale language can not parsed!!! locale language = "+t[1]);
              continue;
            }

            // Every key from a line points to the same list instance, so the line "a", "en_US",
            // "b" maps the keys for a and b to one list [a, b]. A later line that produces the
            // same key replaces the earlier group.
            for (String term : allTerm) {
              REWRITTER_MAPPER.put(getKey(term, language), allTerm);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public static RewriterTerm getInstance() {
    return rewriterTerm;
  }

  private RewriterTerm() {

  }

  /**
   * Returns null when the term has no group. The language must be non-null, because building the
   * key calls getLanguage on it.
   */
  public List<String> getRewriteTermList(String term, ACLanguage language) {
    return REWRITTER_MAPPER.get(getKey(term, language));
  }

  private static String getKey(String term, ACLanguage language) {
    return (term + "-" + language.getLanguage()).toLowerCase(Locale.ROOT);
  }

  public Map<String, List<String>> getRewriteMapper() {
    return REWRITTER_MAPPER;
  }
}
