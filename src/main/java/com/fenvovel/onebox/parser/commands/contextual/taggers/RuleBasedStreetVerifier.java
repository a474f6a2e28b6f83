/*
 * Decides, without any remote lookup, whether a street string looks like a German hyphenated
 * street name: one or more single-word pieces, then a dash and a known street type. One shared
 * instance loads the German street-type aliases once, when it is constructed. isValidStreet
 * delegates to dashStreetInGerman, which first checks the languages of the path's partitions and
 * then the shape of the street string.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.query.knowledge.honorific.HonorificTags;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class RuleBasedStreetVerifier {
	
	/**
	 * Lowercased, trimmed aliases of the German "strasse" street-suffix root, with blank aliases
	 * skipped; filled once in the constructor and only read afterwards.
	 */
	private Set<String> streetTypesInGerman;
	
	private static RuleBasedStreetVerifier instance = new RuleBasedStreetVerifier();
	
	public static RuleBasedStreetVerifier getInstance() {
		return instance;
	}
	
	private RuleBasedStreetVerifier() {
		this.streetTypesInGerman = new HashSet<String>();
		for (Alias alias : KnowledgeRepositoryFactory.getKnowledgeRepository(ACCountry.GERMANY.getIso3Name()).getStreetSuffixRoot(STREET_IN_GERMAN).getAliasList()) {
			String streetType = StringUtils.lowerCase(alias.getAliasName()).trim();
			if (StringUtils.isNotEmpty(streetType)) {
				streetTypesInGerman.add(streetType);
			}
		}
	}
	
	public boolean isValidStreet(String street, ParsedPath path, ParserRequest request) {
		if (dashStreetInGerman(path, street)) {
			return true;
		}

		return false;
	}
	
	private static final String STREET_IN_GERMAN = "strasse";
	
	public boolean dashStreetInGerman(ParsedPath path, String street) {
		List<Partition> partitions = path.getPartitions();
		if (CollectionUtils.isEmpty(partitions)) {
			return false;
		}
		
		// The rule applies only when at least one partition of the path is tagged as German.
		boolean foundAdminInGerman = false;
		for (Partition partition : partitions) {
			if (partition.getLang() == ACLanguage.GERMAN) {
				foundAdminInGerman = true;
				break;
			}
		}
		if (!foundAdminInGerman) {
			return false;
		}
		
		// The commons split drops empty pieces, so "haupt--strasse" yields two pieces, while a
		// string with no dash yields one piece and is rejected.
		String[] splits = StringUtils.split(StringUtils.trim(street).toLowerCase(), "-");
		if (splits == null || splits.length <= 1) {
			return false;
		}
		
		String lastSplit = StringUtils.trim(splits[splits.length-1]);
		if (!this.streetTypesInGerman.contains(lastSplit)) {
			return false;
		}
		
		// Middle pieces must be single words: "konrad-adenauer-strasse" passes, but "konrad-von
		// adenauer-strasse" fails on the piece "von adenauer".
		for (int index = 1; index < splits.length - 1; index++) {
			String split = StringUtils.trim(splits[index]);
			if (StringUtils.contains(split, " ")) {
				return false;
			}
		}
		
		String firstSplit = StringUtils.trim(splits[0]);
		if (!StringUtils.contains(firstSplit, " ")) {
			return true;
		}
		
		// A first piece with spaces is accepted only if it has exactly two words and the first
		// word is a German honorific or a saint prefix; for example "st. anna-strasse" gives
		// ["st.", "anna"] and passes on the "st." check.
		String[] firstSplits = StringUtils.split(firstSplit, " ");
		if (firstSplits.length > 2) {
			return false;
		}
		
		String lastFirstSplit = StringUtils.trim(firstSplits[0]);
		if (HonorificTags.getInstance().getRootAliasContainer(lastFirstSplit, ACLanguage.GERMAN) != null) {
			return true;
		}
		
		if (StringUtils.equals(lastFirstSplit, "st.") || StringUtils.equals(lastFirstSplit, "st") || StringUtils.equals(lastFirstSplit, "sankt")) {
			return true;
		}
		
		return false;
	}
}
