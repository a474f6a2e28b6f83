/*
 * Fills the abstract repository's maps from serialized resources. initialize first reads the
 * per-country translation table, then the product/region name list. It reads the general name list
 * only when the region list added no names, and times each load in a nested STimer section that is
 * pushed and popped in pairs.
 */
package com.fenvovel.search.knowledge.country;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BinaryCountryKnowledgeRepository extends AbstractCountryKnowledgeRepository{

  @Override
  void initialize(String product, String region) throws IOException {
    STimer.push("init countryName by display");

    initializeCtryLangTrans();

    STimer.pop();
    STimer.push("init countryName for query");
    STimer.push("init by region:" + product + "-" + region);
    initializeCountryNamesByProductRegion(product, region);
    STimer.pop();
    // The trie is empty here when the region list was skipped for a blank product or region, was
    // missing, or held no records.
    if (translatedNameISOmap.isEmpty()) {
      STimer.push("init all");
      initializeCountryNames();
      STimer.pop();
    }
    STimer.pop();
  }


  void initializeCtryLangTrans() throws IOException {
    InputStream inputStream = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "countryTranslation.ser");
    ObjectInputStream inObjectStream = new ObjectInputStream(inputStream);
    // Each record is a country code, a count, then that many (name, language code) pairs; reading
    // stops once the stream reports no more available bytes.
    while (inObjectStream.available() > 0) {
      String iso3 = inObjectStream.readUTF();
      int size = inObjectStream.readInt();
      // A country code seen again merges its pairs into the existing map instead of replacing it.
      Map<String, String> langMap = ctryLangTransMap.get(iso3);
      if (langMap == null) {
        langMap = new HashMap<String, String>();
      }
      for (int i = size; i > 0; i--) {
        String country = inObjectStream.readUTF();
        String langIso = inObjectStream.readUTF();

        langMap.put(langIso, country);
      }
      ctryLangTransMap.put(iso3, langMap);
    }
    inObjectStream.close();
  }


  void initializeCountryNames() throws IOException {
    InputStream inputStream = KnowledgeUtil.getInstance().loadMiscResource("OTHERS_ROOT", "countryNames.ser");
    ObjectInputStream inObjectStream = new ObjectInputStream(inputStream);
    while (inObjectStream.available() > 0) {
      String countryName = inObjectStream.readUTF();
      String iso3 = inObjectStream.readUTF();
      // Names are stored normalized so they match normalized queries; a later name with the same
      // normalized form overwrites the earlier code.
      translatedNameISOmap.put(CountryNameNormalizer.normalize(countryName), iso3);
    }
    inObjectStream.close();
  }

  void initializeCountryNamesByProductRegion(String product, String region) throws IOException {
    if (StringUtils.isBlank(product) || StringUtils.isBlank(region)) {
      return;
    }
    String path = KnowledgeUtil.getInstance().getCountryNamesPath(product, region);
    InputStream inputStream = KnowledgeUtil.getInstance().loadMiscResourceByPath(path, "countryNames.ser");
    if (null == inputStream) {
      return;
    }
    ObjectInputStream inObjectStream = new ObjectInputStream(inputStream);
    while (inObjectStream.available() > 0) {
      String countryName = inObjectStream.readUTF();
      String iso3 = inObjectStream.readUTF();
      translatedNameISOmap.put(CountryNameNormalizer.normalize(countryName), iso3);
    }
    inObjectStream.close();
  }
}
