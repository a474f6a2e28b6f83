package com.fenvovel.search.knowledge.country;

import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**+
 * Implementation of {@link CountryKnowledgeRepository} that loads the country data from binary resources.
 * 
 * The binary data contains the name of the country in multiple languages. 
 *
 */
public class BinaryCountryKnowledgeRepository extends
		AbstractCountryKnowledgeRepository {

	/**
	 * @see com.fenvovel.search.knowledge.country.AbstractCountryKnowledgeRepository#initialize()
	 */
	@Override
	void initialize() throws IOException {
		initializeCtryLangTrans();
		initializeCountryNames();
	}

	/**+
	 * Initializes the country - language mapping.  
	 * 
	 * @throws IOException
	 */
	void initializeCtryLangTrans() throws IOException {
		InputStream is = KnowledgeUtil.getInstance().loadMiscResource(
				"OTHERS_ROOT", "countryTranslation.ser");

		ObjectInputStream in = new ObjectInputStream(is);
		Map<String,String> transMap;
		String country;
		while (in.available() > 0) {
			// Record layout must match the writer: a UTF country code, an int entry count, then
			// that many pairs of UTF strings.
			country = in.readUTF();
			String trans;
			int count = in.readInt();
			// A country seen again merges its entries into the existing map instead of replacing
			// it.
			transMap = ctryLangTransMap.get(country);
			if (transMap == null) {
				transMap = new HashMap<String, String>();
			}
			// each entry is a translation followed by its language code
			while(count > 0) {
				trans = in.readUTF();
				// A later entry with the same language code overwrites an earlier one.
				transMap.put(in.readUTF(), trans);
				count--;
			}
			ctryLangTransMap.put(country, transMap);
		}
		in.close();
	}

	/**+
	 * Initializes the map of translated name to country ISO. 
	 * 
	 * @throws IOException
	 */
	void initializeCountryNames() throws IOException {
		InputStream is = KnowledgeUtil.getInstance().loadMiscResource(
				"OTHERS_ROOT", "countryNames.ser");

		ObjectInputStream in = new ObjectInputStream(is);
		String countryName, countryISO;
		while (in.available() > 0) {
			countryName = in.readUTF();
			countryISO = in.readUTF();
			// Two names that normalize to the same key keep the ISO code read last.
			translatedNameISOmap.put(CountryNameNormalizer.normalize(countryName), countryISO);
		}
		in.close();

	}
}
