/*
 * Reads serialized root and alias knowledge for a country set and a language into one list of
 * RootAliasContainer. readKnowledge chooses which resource keys to load, the key-based
 * addToContainer finds the streams for a key, and the stream-based addToContainer parses the main
 * stream while keeping a side stream of extra fields in step. A root equal to one already in the
 * list is merged into it, so loading several keys yields a single entry per root.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class BinaryKnowledgeRepositoryReader {

	private static Map<String, List<RootAliasContainer>> cache = new HashMap<String, List<RootAliasContainer>>();

	public static List<RootAliasContainer> readKnowledge(TreeSet<String> countrySet, String language) throws IOException {

		List<RootAliasContainer> containerList = new ArrayList<RootAliasContainer>();

		if (!countrySet.isEmpty()) {

			for (String country : countrySet) {
				country = country.toUpperCase();
				if (KnowledgeUtil.getInstance().isCountrySupported(country)) {
					// With no language, the country key is loaded, then for each supported
					// language plus "OTH" (added to the returned set itself) both the
					// country_language key and the bare language key, in the set's order.
					if (language == null) {

						addToContainer(containerList, country);
						Set<String> langs = KnowledgeUtil.getInstance().getSupportedLanguages(country);
						langs.add("OTH");

						for (String lang : langs) {
							addToContainer(containerList, country + "_" + lang);
							addToContainer(containerList, lang);
						}
					} else {
						if (KnowledgeUtil.getInstance().isCountryLanguageSupported(country, language)) {
							addToContainer(containerList, country + "_" + language);
							addToContainer(containerList, language);
						}
					}
				}
			}
		}
		
		// With a language but no countries, only the bare language key is loaded.
		if (language != null && countrySet.isEmpty()) {
			addToContainer(containerList, language);
		}

		return containerList;

	}

	private static void addToContainer(List<RootAliasContainer> containerList, String countryLang) throws IOException {
		// A cached key contributes its stored list; otherwise only a three-character key, such as
		// a bare language code, is read from the language roots. The country-root resource for the
		// same key is read afterwards in every case.
		if (cache.containsKey(countryLang)) {
			containerList.addAll(cache.get(countryLang));
		} else {
			if (countryLang.length() == 3) {
				InputStream is = KnowledgeUtil.getInstance().loadMiscResource("LANGUAGE_BINARY_ROOT", countryLang + ".ser");
				InputStream isAdd = KnowledgeUtil.getInstance().loadMiscResource("LANGUAGE_BINARY_ADD_FIELDS_ROOT", countryLang + ".ser");
				addToContainer(containerList, is, isAdd);
			}
		}

		InputStream is = KnowledgeUtil.getInstance().loadMiscResource("COUNTRY_BINARY_ROOT", countryLang + ".ser");
		InputStream isAdd = KnowledgeUtil.getInstance().loadMiscResource("COUNTRY_BINARY_ADD_FIELDS_ROOT", countryLang + ".ser");
		addToContainer(containerList, is, isAdd);

	}

	private static void addToContainer(List<RootAliasContainer> containerList, InputStream is, InputStream isAdd)
			throws IOException {
		// A missing main resource contributes nothing; a missing side stream only makes every
		// alias non-attached, since readUTF then returns null.
		if (is == null) {
			return;
		}
		ObjectInputStream in = new ObjectInputStream(is);
		ObjectInputStream inAdd = null;
		if (isAdd != null) {
			inAdd = new ObjectInputStream(isAdd);
		}

		// The main stream holds a root count, then per root its name, a language code, the
		// KnowledgeType ordinal, the attached, prefix and suffix flags, an alias count and per
		// alias its name and weight.
		int rootNum = in.readInt();
		for (int j = 0; j < rootNum; j++) {

			String root = in.readUTF();
			// language code, skipped
			in.readUTF();
			byte typeOrder = in.readByte();
			KnowledgeType type = KnowledgeType.values()[typeOrder];
			boolean isAttached = in.readBoolean();
			boolean isPrefix = in.readBoolean();
			boolean isSuffix = in.readBoolean();

			// The side stream holds, per root, strings up to a "|" marker and, per alias, an
			// attach flag followed by strings up to the next "|"; reading it in this order keeps
			// both streams on the same root.
			readUntilPipe(inAdd);
			int aliasSize = in.readInt();
			List<Alias> aliasList = new ArrayList<Alias>(aliasSize);
			for (int k = 0; k < aliasSize; k++) {
				String aliasName = in.readUTF();

				double weight = in.readDouble();
				// Only the exact flag "1" marks the alias as attached.
				boolean isAttach = "1".equals(readUTF(inAdd));
				readUntilPipe(inAdd);

				// The placeholder "empty", in any case and with surrounding spaces, becomes a
				// single space.
				if ("empty".equalsIgnoreCase(StringUtils.trim(aliasName))) {
					aliasName = " ";
				}

				Alias alias = new Alias(aliasName, weight, isAttach);
				aliasList.add(alias);
			}

			// Adding root
			RootAliasContainer newContainer = new RootAliasContainer(root, aliasList, type,
					isAttached, isPrefix, isSuffix);
			// Equality comes from RootAliasContainer.equals; on a match only aliases not yet in
			// the old list are appended, and the new root's flags are not applied.
			if (containerList.contains(newContainer)) {
				RootAliasContainer oldContainer = containerList.get(containerList
						.indexOf(newContainer));
				List<Alias> oldAilasList = oldContainer.getAliasList();
				for (Alias newAlias : newContainer.getAliasList()) {
					if (!oldAilasList.contains(newAlias)) {
						oldAilasList.add(newAlias);
					} 
				}
				
			} else {
				containerList.add(newContainer);
			}

		}

		in.close();
		if (inAdd != null) {
			inAdd.close();
		}

	}

	private static void readUntilPipe(ObjectInputStream isAdd) throws IOException {
		if (isAdd == null) {
			return;
		}

		String str = "";
		// The marker itself is consumed, so the next read starts after it; a stream with no
		// further "|" ends in an EOFException.
		while (!"|".equals(str)) {
			str = isAdd.readUTF();
		}
	}

	private static String readUTF(ObjectInputStream isAdd) throws IOException {
		if (isAdd == null) {
			return null;
		}
		return isAdd.readUTF();
	}

}
