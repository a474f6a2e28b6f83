/*
 * Reports street prefix and suffix aliases from per-country resource files that the country's
 * knowledge repository cannot map to a root. For each supported country, getGeoKnowledgeMap fills
 * the shared static prefix and suffix lists from <country>_Street.txt, and compareKnowlege then
 * prints each unresolved row with the country and a tab in front. The lists are static and rebuilt
 * on every load, so the load must run just before the comparison for the same country.
 */
package com.fenvovel.search.knowledge.cleaning;

import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CleanKnowledge {
	List<String> countryList = Arrays.asList("");

	public static List<String> prefix;
	public static List<String> suffix;

	public static void main(String[] arg) {

		Set<String> countries = KnowledgeUtil.getInstance().getSupportedCountries();
		for (String country : countries) {
			compareKnowlege(country);
		}
	}

	public static void compareKnowlege(String country) {
		KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country);
		// A missing or unreadable resource makes the load return false, so that country is skipped
		// without output.
		if (!getGeoKnowledgeMap(country)) {
			return;
		}

		for (String line : prefix) {
			String arr[] = line.split("\t");
			if (repo.getStreetPrefixRoot(arr[1]) == null) {
				System.out.println(country + "\t" + line);
			}
		}

		for (String line : suffix) {
			String arr[] = line.split("\t");
			if (repo.getStreetSuffixRoot(arr[1]) == null) {
				System.out.println(country + "\t" + line);
			}
		}
	}

	public static boolean getGeoKnowledgeMap(String country) {
		prefix = new LinkedList<String>();
		suffix = new LinkedList<String>();
		// Rows are tab-separated, with the alias in the second column and the prefix flag in the
		// third, as written by ExtractGeoCoodingData; the first readLine drops the header.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(CleanKnowledge.class.getClassLoader().getResourceAsStream("com/fenvovel/search/knowledge/cleaning/resources/country/" + country + "_Street.txt")))) {
			br.readLine();
			String line;
			while ((line = br.readLine()) != null) {

				String arr[] = line.split("\t");
				if ("Y".equalsIgnoreCase(arr[2])) {
					// The flag is read from the raw line, but hyphens are stripped before the line
					// is stored, so the alias looked up later has no hyphens, e.g. "Rue-de"
					// becomes "Ruede".
					prefix.add(line.replaceAll("-", ""));
				} else {
					suffix.add(line.replaceAll("-", ""));
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
