/*
 * Builds a small in-memory knowledge repository once for the class and generates street patterns
 * from it into the temporary folder. It then sets that folder as the search resource root, so a
 * second standardizer loads the patterns through a relative path. The street tests need
 * buildPatterns to have run first; the postal code and door number tests use only the repository.
 * The resource root is a static, JVM-wide setting, so the after-class hook clears it again.
 */
package com.fenvovel.address.common.standardization.US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.door.KnowledgeBasedDoorNumberStandardizer;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.binary.BinaryKnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

/**
 * US address standardization that geocoding matches on: street names split into direction, type
 * and body by the patterns built from street knowledge, door numbers and postal codes. The street
 * knowledge is a handful of entries; the patterns are generated into a temp folder and loaded back
 * from there as the search resource folder, as the program does.
 */
public class USStandardizationTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests and built once in buildPatterns; the postal and door standardizers read
	 * the same entries as the street one.
	 */
	private static KnowledgeRepository repository;
	private static USStreetStandardizer streets;

	/**
	 * The root is added as the container's first alias, followed by the given aliases, all with
	 * the same arguments. The root is the form that standardized parts come out as: for example,
	 * "north" becomes "n".
	 */
	private static RootAliasContainer knowledge(String root, KnowledgeType type, String... aliases) {
		List<Alias> list = new ArrayList<Alias>();
		list.add(new Alias(root, 1, false));
		for (String alias : aliases) {
			list.add(new Alias(alias, 1, false));
		}
		return new RootAliasContainer(root, list, type, false, false, true);
	}

	@BeforeClass
	public static void buildPatterns() throws Exception {
		// "st" and "ave" are listed twice, once as suffix types and once as strong types; "av" is
		// only an alias of the suffix type. "mount" is a common abbreviation, so it is shortened
		// inside the body rather than split out as a part.
		final List<RootAliasContainer> entries = Arrays.asList(knowledge("n", KnowledgeType.DIRECTION, "north"),
				knowledge("s", KnowledgeType.DIRECTION, "south"), knowledge("e", KnowledgeType.DIRECTION, "east"),
				knowledge("ne", KnowledgeType.DIRECTION, "northeast"),
				knowledge("st", KnowledgeType.STREET_SUFFIX_TYPE, "street"),
				knowledge("ave", KnowledgeType.STREET_SUFFIX_TYPE, "avenue", "av"),
				knowledge("st", KnowledgeType.STREET_STRONG_TYPE, "street"),
				knowledge("ave", KnowledgeType.STREET_STRONG_TYPE, "avenue"),
				knowledge("mt", KnowledgeType.ABBR_COMMON, "mount"));
		// The instance initializer of this anonymous subclass calls initialize during
		// construction, so the repository is ready before either standardizer is given it.
		repository = new BinaryKnowledgeRepository(entries) {
			{
				initialize();
			}
		};
		File root = tmp.getRoot();
		USStreetStandardizer builder = new USStreetStandardizer();
		// The builder gets the absolute pattern path under the temporary root and writes the
		// generated patterns there.
		builder.initialize(repository, new File(root, "misc/patterns/us").getPath());
		builder.generateStreetPatterns(new File(root, "misc/patterns/us").getPath());

		// From here on, resources resolve against the temporary root, so the relative
		// "misc/patterns/us" finds the files that were just written.
		SearchResourceLoader.setSearchResourcePath(root.getPath());
		streets = new USStreetStandardizer();
		streets.initialize(repository, "misc/patterns/us");
	}

	@AfterClass
	public static void forgetResourceFolder() {
		// Without this, later test classes in the same JVM would still resolve resources against
		// this class's temporary folder.
		SearchResourceLoader.setSearchResourcePath(null);
	}

	/**
	 * Produces prefix direction, prefix type, body, suffix type and suffix direction, joined by
	 * "|". The asserts show that absent parts print as empty strings: for example, "broadway"
	 * gives "||broadway||".
	 */
	private static String parts(String street) {
		Street s = streets.standardize(street, true);
		return s.getPrefixDirection() + "|" + s.getPrefixStreetType() + "|" + s.getBody() + "|" + s.getSuffixStreetType()
				+ "|" + s.getSuffixDirection();
	}

	@Test
	public void streetNamesSplitIntoRoots() {
		assertEquals("n||main|st|", parts("North Main Street"));
		assertEquals("||main|st|e", parts("main st e"));
		// A leading "s" becomes the prefix direction, and a trailing "north" becomes the suffix
		// direction "n".
		assertEquals("s||main|st|n", parts("s main st north"));
		assertEquals("n||mt hood|ave|", parts("n mount hood ave"));
		assertEquals("||broadway||", parts("broadway"));
		// Case is lowered and the accent is dropped from the body.
		assertEquals("||cafe||", parts("Café"));
		// Input that is only blanks gives no street at all.
		assertNull(streets.standardize("  ", true));
	}

	@Test
	public void postalCodesArePaddedAndSplit() {
		USPostalCodeStandandizer postal = new USPostalCodeStandandizer();
		postal.initialize(repository);
		// A ZIP+4 code is cut at the hyphen into a five-digit body and a four-digit sub-name.
		PostalCode zip = postal.standardize("94085-1234", false);
		assertEquals("94085", zip.getBody());
		assertEquals("1234", zip.getSubName());
		// Both halves are left-padded with zeros: "9408" becomes "09408" and "12" becomes "0012".
		zip = postal.standardize("9408 12", false);
		assertEquals("09408", zip.getBody());
		assertEquals("0012", zip.getSubName());
		assertEquals("00123", postal.standardize("123", false).getBody());
	}

	/**
	 * Produces prefix, body, conjunction, sub-name and suffix, joined by "|".
	 */
	private static String door(KnowledgeBasedDoorNumberStandardizer doors, String number) {
		Door d = (Door) doors.standardize(number, true);
		return d.getPrefixName() + "|" + d.getBody() + "|" + d.getConjunctionName() + "|" + d.getSubName() + "|"
				+ d.getSuffixName();
	}

	@Test
	public void doorNumbersSplitIntoParts() {
		// the US door standardizer; with no door pattern in the knowledge it splits by character kind
		KnowledgeBasedDoorNumberStandardizer doors = new KnowledgeBasedDoorNumberStandardizer();
		doors.initialize(repository);
		doors.setCountry(ACCountry.US);
		assertEquals("|12|||a", door(doors, "12A"));
		assertEquals("a|12|||", door(doors, "A12"));
		// In a range such as "12-14B", 12 is the body, 14 the sub-name and "b" the suffix, with no
		// conjunction name.
		assertEquals("|12||14|b", door(doors, "12-14B"));
		// Here the "w" between the two number runs is kept as the conjunction, and "n" is the
		// prefix.
		assertEquals("n|123|w|456|", door(doors, "N123W456"));
		// Only the body is replaced; the suffix keeps its original upper case.
		assertEquals("14A", doors.replaceBody("12A", "14"));
	}
}
