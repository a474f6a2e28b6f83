/*
 * Each constant names a map-data region and builds SQL text around a schema name the caller passes
 * in: a chain query filtered to that region's language codes, a category query and a
 * category-to-chain mapping query, plus the list of countries in the region. The enum also keeps
 * one process-wide current region in a static field. updateRegion or updateRegionFromFile sets it;
 * the latter reads the REGION key from a properties file and hands the value to updateRegion.
 * getCurrentRegion and is read it. parse accepts names in any case and with surrounding spaces,
 * while updateRegion needs the exact constant name.
 */
package com.fenvovel.address.common.datatype;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public enum Region {
	NA {
		// The chain queries take one of two forms. NA, EU, SA, ANZ, TR, IL, AF, MEA and SEA match
		// lang exactly against a list and keep chains that have at least one place_chain row,
		// using EXISTS. CN, KR and TW match lang case-insensitively with ilike, keep chains whose
		// id appears in place_chain, and sort by lang.
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ENG','SPA','FRE') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		// Each call returns a new fixed-size list from Arrays.asList, so adding or removing
		// elements throws UnsupportedOperationException.
		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.US, ACCountry.CANADA, ACCountry.MEXICO,
			                               ACCountry.PUERTORICO, ACCountry.VIRGINISLANDS);
		}


	}, EU {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in " +
					"('ENG','SPA','FRE','GER','ITA','DUT','CAT','POR','DAN','POL','GLE'," +
					"'NOR','SWE','FIN','GRE','GRX','TUR','RUS'," +
					"'RUM','RUX','CZE','MNE','MLT','ICE','BEL','BEX'," +
					//Hungarian,   Slovenia and Slovakia				Serbia    Bosnia
					"'HUN','SLO','SLK','SCR','BUL','BUX','SLV','SRB','SCX','LIT','LAV','EST','ALB','MKD','MAX'," +
					//Moldova             Ukraine                       Bosnia           Croatia       Serbia
					"'MOL','MOX','UKR','UKX','BOS','HRV','SRP','BOX','ELL','KAT') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.ALBANIA, ACCountry.ANDORRA, ACCountry.AUSTRIA, ACCountry.BELGIUM,
			                               ACCountry.BULGARIA, ACCountry.BOSNIA_HERZEGOVINA,
			                               ACCountry.BELARUS, ACCountry.SWITZERLAND, ACCountry.CZECH_REPUBLIC,
			                               ACCountry.GERMANY, ACCountry.DENMARK, ACCountry.SPAIN, ACCountry.ESTONIA,
			                               ACCountry.FINLAND, ACCountry.FRANCE, ACCountry.GB, ACCountry.GIBRALTAR,
			                               ACCountry.GREECE, ACCountry.CROATIA, ACCountry.HUNGARY, ACCountry.ISLE_OF_MAN,
			                               ACCountry.IRELAND, ACCountry.ICELAND, ACCountry.ITALY, ACCountry.LIECHTENSTEIN,
			                               ACCountry.LITHUANIA, ACCountry.LUXEMBOURG, ACCountry.LATVIA, ACCountry.MONACO,
			                               ACCountry.MOLDOVA,
			                               ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA, ACCountry.MALTA,
			                               ACCountry.MONTENEGRO,
			                               ACCountry.NETHERLANDS, ACCountry.NORWAY, ACCountry.POLAND, ACCountry.PORTUGAL,
			                               ACCountry.ROMANIA,
			                               ACCountry.RUSSIA, ACCountry.SAN_MARINO, ACCountry.SERBIA,
			                               ACCountry.SLOVAKIA,
			                               ACCountry.SLOVENIA, ACCountry.SWEDEN, ACCountry.UKRAINE,
			                               ACCountry.VATICAN);
		}

	}, CN {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain where (lang ilike 'CHI' or lang ilike 'ENG' or lang ilike 'PYN') and chain_id in (select distinct(chain_id) from " +
					schemaName + ".place_chain) order by lang";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.CHINA);
		}

		// CN overrides the shared category query to keep only rows whose language_code is CHI, ENG
		// or PYN, sorted by language_code; as in the default, the ford_gen3 branch leaves out the
		// discoverable column.
		public String getCategoryQuery(String schemaName, String brand) {
			if (brand.equalsIgnoreCase("ford_gen3")) {
				return "select category_id, hierarchy_id, category_label, aliases, parent_category_id, has_children, " +
						"language_code, visiable, display_seq from "
						+ schemaName + ".place_category_hierarchy " +
						"where language_code in ('CHI', 'ENG', 'PYN') order by language_code";
			} else {
				return "select category_id, hierarchy_id, category_label, aliases, parent_category_id, has_children, " +
						"language_code, discoverable, visiable, display_seq from "
						+ schemaName + ".place_category_hierarchy " +
						"where language_code in ('CHI', 'ENG', 'PYN') order by language_code";
			}
		}
	}, KR {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain where (lang ilike 'KOR' or lang ilike 'ENG') and chain_id in (select distinct(chain_id) from " +
					schemaName + ".place_chain) order by lang";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.SOUTH_KOREA);
		}

	}, TW {
		public String getChainQuery(String schemaName) {


			return "select * from " + schemaName + ".chain where (lang ilike 'CHT' or lang ilike 'ENG') and chain_id in (select distinct(chain_id) from " +
					schemaName + ".place_chain) order by lang";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.TAIWAN);
		}

	}, SA {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ENG','SPA','POR') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.BRAZIL, ACCountry.ARGENTINA, ACCountry.COLOMBIA,
			                               ACCountry.CHILE, ACCountry.VENEZUELA, ACCountry.URUGUAY);
		}
	}, ANZ {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ENG') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.AUSTRALIA, ACCountry.NEW_ZEALAND);
		}
	}, TR {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ENG','TUR','RUS') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.TURKEY);
		}
	}, IL {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ARA','RUS','HEB', 'ENG') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.ISRAEL);
		}
	}, AF {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ARA','ENG') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.EGYPT, ACCountry.SOUTH_AFRICA);
		}
	}, MEA {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ARA','ENG') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.BAHRAIN, ACCountry.JORDAN, ACCountry.KUWAIT, ACCountry.LEBANON,
			                               ACCountry.OMAN, ACCountry.QATAR, ACCountry.SAUDI_ARABIA,
			                               ACCountry.UNITED_ARAB_EMIRATES);
		}
	}, SEA {
		public String getChainQuery(String schemaName) {
			return "select * from " + schemaName + ".chain c where lang in ('ENG','MAY','THA','IND') " +
					"and exists (select 'x' from " + schemaName +
					".place_chain where chain_id = c.chain_id)";
		}

		public java.util.List<ACCountry> getCountryList() {
			return java.util.Arrays.asList(ACCountry.SINGAPORE, ACCountry.MALAYSIA, ACCountry.THAILAND,
			                               ACCountry.INDONESIA, ACCountry.PHILIPPINES, ACCountry.BRUNEI_DARUSSALAM);
		}
	};

	// Shared static variables

	private static Region currentRegion = null;

	/**
	 * Key that updateRegionFromFile reads from the properties file; its value must match a
	 * constant name once upper-cased.
	 */
	private static String REGION_KEY = "REGION";

	/**
	 * Same for every region: one row per category and chain pair, ordered by category_id.
	 */
	public String getCategoryChainMappingQuery(String schemaName) {
		return "select category_id, chain_id from " + schemaName + ".place_category_chain " +
				"order by category_id";
	}

	/**
	 * Default for every region except CN. brand must be non-null because equalsIgnoreCase is
	 * called on it. For "ford_gen3" in any letter case the select list has nine columns and omits
	 * discoverable; any other brand reads all ten.
	 */
	public String getCategoryQuery(String schemaName, String brand) {
		if (brand.equalsIgnoreCase("ford_gen3")) {
			return "select category_id, hierarchy_id, category_label, aliases, parent_category_id, has_children, " +
					"language_code, visiable, display_seq from "
					+ schemaName + ".place_category_hierarchy";
		} else {
			return "select category_id, hierarchy_id, category_label, aliases, parent_category_id, has_children, " +
					"language_code, discoverable, visiable, display_seq from "
					+ schemaName + ".place_category_hierarchy";
		}
	}

	/**
	 * Every constant in this enum overrides both getChainQuery and getCountryList, so these
	 * null-returning bodies are not reached through any current constant.
	 */
	public String getChainQuery(String schemaName) {
		return null;
	}

	public java.util.List<ACCountry> getCountryList() {
		return null;
	}

	/**
	 * Lower-cased constant name, e.g. ANZ gives "anz" and MEA gives "mea".
	 */
	public String getRegionName() {
		return name().toLowerCase();
	}

	/**
	 * Returns null instead of throwing for unknown input. A null argument is turned into an
	 * IllegalArgumentException so it lands in the same catch as a failed valueOf. Input is trimmed
	 * and upper-cased first, so " sea " yields SEA and "xx" yields null.
	 */
	public static Region parse(String region) {
		try {
			if (region == null) {
				throw new IllegalArgumentException();
			}

			return valueOf(region.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Unlike parse, the name is neither trimmed nor upper-cased, so "EU" succeeds but "eu" sets
	 * currentRegion to null and returns false. A failed name clears any earlier region instead of
	 * keeping it. The argument must be non-null, since valueOf then throws NullPointerException,
	 * which this catch does not handle.
	 */
	public static synchronized boolean updateRegion(String region) {
		try {
			currentRegion = valueOf(region);
			return true;
		} catch (IllegalArgumentException e) {
			currentRegion = null;
			return false;
		}
	}

	public static Region getCurrentRegion() {
		return currentRegion;
	}

	/**
	 * Identity check against the current region; is(null) is true while no region is set or after
	 * a failed update.
	 */
	public static boolean is(Region region) {
		return currentRegion == region;
	}

	/**
	 * A null or empty path, a file that fails to load, or a file without REGION returns false and
	 * leaves currentRegion as it was. Only when the key exists is its value upper-cased and passed
	 * to updateRegion, so REGION=sea sets SEA and an unknown value clears the current region. Both
	 * update methods synchronize on the Region class, so they never run at the same time.
	 */
	public static synchronized boolean updateRegionFromFile(String propertyFile) {
		if (null == propertyFile || propertyFile.isEmpty())
			return false;

		Configuration serviceConfig = new PropertiesConfiguration();

		try {
			((PropertiesConfiguration) serviceConfig).load(propertyFile);
		} catch (ConfigurationException ce) {
			return false;
		}

		if (!serviceConfig.containsKey(REGION_KEY)) {
			return false;
		} else {
			return updateRegion(serviceConfig.getString(REGION_KEY).toUpperCase());
		}
	}
}
