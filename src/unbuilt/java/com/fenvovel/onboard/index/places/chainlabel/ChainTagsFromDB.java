/*
 * Turns the database name lists into per-chain tag sets for ChainLabelIndexer. Each name adds its
 * lowercase form and then its preprocessor variants, and repeats collapse. Because the set keeps
 * first-seen order, the first tag is always the lowercased first name, which later serves as a
 * fallback brand code.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.onboard.commons.analyzers.preprocess.AutoSuggestSpecialCharacterPreprocessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChainTagsFromDB {
  public static Map<Integer, LinkedHashSet<String>> readChainDB(String keySearchPrefix) {
    Map<Integer, LinkedHashSet<String>> chainIdsFromDB = new HashMap<>();
    Map<Integer, List<String>> chainDatas = DBAccessor.getChains(keySearchPrefix);
    for (Map.Entry<Integer, List<String>> chainData : chainDatas.entrySet()) {
      LinkedHashSet<String> currentTags = new LinkedHashSet<>();
      for (String name : chainData.getValue()) {
        currentTags.add(name.toLowerCase());
        //add searchs such as MacDo for McDonald
        Set<String> trans = new HashSet<>(
            new AutoSuggestSpecialCharacterPreprocessor().preprocess(name));
        currentTags.addAll(trans);
      }
      chainIdsFromDB.put(chainData.getKey(), currentTags);
    }

    System.out.println("Size of chainIdsFromDB= " + chainIdsFromDB.size());
    return chainIdsFromDB;
  }
}
