/*
 * Reads the region's brandtags.txt resource into brand code to tag sets, and can invert that into
 * tag to brand code. Each line not starting with '#' has the form brand:key[=x];key[=x]…, and the
 * tag set is built from the keys, their autosuggest variants and the normalized brand key.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.AutoSuggestSpecialCharacterPreprocessor;
import com.fenvovel.onboard.commons.analyzers.preprocess.SpecialCharactersPreprocessor;
import com.fenvovel.onboard.commons.utils.PropertiesLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class CoSEBrandTag {
  public static Map<String, Set<String>> readBrandTagsFromCoSEFile() throws IOException {

    Map<String, Set<String>> brandTags = new HashMap<>();
    // The resource path depends on the current region's name and is resolved through the class
    // loader.
    InputStream is = PropertiesLoader.getInputStreamFrom(ChainLabelIndexer.class.getClassLoader(),
        "search/" + Region.getCurrentRegion().name() + "/brandtags.txt");
    try {
      LineIterator lineIterator = IOUtils.lineIterator(is, "UTF-8");
      while (lineIterator.hasNext()) {
        String line = lineIterator.nextLine();
        if (!StringUtils.startsWith(line, "#")) {
          // Example: "BRAND_X:foo=1;bar" gives brand "BRAND_X" and keys {foo, bar}. Any text after
          // a second ':' is ignored. A non-comment line with no ':', including a blank line,
          // throws ArrayIndexOutOfBoundsException at lines[1].
          String[] lines = line.split(":");
          String[] keysAndValues = lines[1].split(";");
          Set<String> currentTags = new HashSet<>();

          for (String keyAndValue : keysAndValues) {
            //because after the symbol "=" can follow something, we just want the key
            currentTags.add(keyAndValue.split("=")[0]);

          }

          //also add searchs such as MacDo for McDonald
          Set<String> transformations = new HashSet<>();
          for (String keyword : currentTags) {
            transformations.addAll(
                new AutoSuggestSpecialCharacterPreprocessor().preprocess(keyword));
          }
          currentTags.addAll(transformations);

          // The normalized brand key is also added as a tag of its own brand; if the
          // preprocessor's first result is null, the lowercased raw brand is used as the key
          // instead.
          String key = new SpecialCharactersPreprocessor().preprocess(lines[0]).iterator().next();
          if (key != null) {
            currentTags.add(key);
            // A later line that yields the same key replaces the earlier tag set.
            brandTags.put(key, currentTags);
          } else {
            brandTags.put(lines[0].toLowerCase(), currentTags);
          }

        }
      }
    } catch (IOException e) {
      // The failure is logged and rethrown, and the finally block still closes the stream quietly.
      System.out.println("failed to read /brandtags.txt");
      throw e;
    } finally {
      IOUtils.closeQuietly(is);
    }
    System.out.println("Size of brandtags=" + brandTags.size());
    return brandTags;
  }

  /**
   * When several brands share a tag, the brand visited last wins; that order comes from HashMap
   * iteration, not from the file order.
   */
  public static Map<String, String> createBrandTagsInvertedMap(
      Map<String, Set<String>> bandTagsFromCoSEFile) {
    Map<String, String> individualTags = new HashMap<>();
    for (Map.Entry<String, Set<String>> entry : bandTagsFromCoSEFile.entrySet()) {
      String brandCode = entry.getKey();
      Set<String> tags = entry.getValue();
      for (String tag : tags) {
        individualTags.put(tag, brandCode);
      }
    }
    System.out.println("Size of individualTags=" + individualTags.size());
    return individualTags;
  }
}
