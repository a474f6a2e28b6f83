/*
 * Builds admin-area index documents by writing ids, admin types, geohash terms and name variants
 * into a UnifiedInputDocument through protected helpers that subclasses call. For Chinese names it
 * derives more search forms: first-letter pinyin abbreviations, admin bodies with the suffix
 * removed using the region standardization cache, and minority-name aliases. Pinyin translations
 * are shortened by counting syllables from the end, where a syllable is any uppercase letter or
 * digit. The caller passes a savedBodies set that is shared across calls, so a body's alternative
 * store name is written only once. Store names use the form name:attributes, optionally followed
 * by >code:translations.
 */
package com.fenvovel.onboard.index.address.v2.doc;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.MinorityUtil;
import com.fenvovel.onboard.db.model.TgAdminType;
import com.fenvovel.onboard.db.model.TgName;
import com.fenvovel.onboard.db.model.TgTranslatedName;
import com.fenvovel.onboard.index.address.utils.AddressNameAttributeBuilder;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Helpers shared by DocBuilder implementations; the type parameter D is only passed through to
 * DocBuilder and is not used here.
 */
public abstract class AbstractDocBuilder<D>  implements DocBuilder<D>{
	private static final Logger logger = Logger.getLogger(AbstractDocBuilder.class);
	public static final String TNGEO_STATUS_DELETE = "TNGEO_STATUS_DELETE";

	protected void addId(UnifiedInputDocument doc, long id) {

		doc.addField(AddressSchema.STR_INDEXED_ID.getField(), id);

	}
	
	/**
	 * Maps each admin type to its schema type value; CAPITAL_AS_STATE is indexed the same as
	 * STATE, and any other unmapped type falls back to STR_INDEXED_UNKNOWN.
	 */
	protected void addType(UnifiedInputDocument doc, TgAdminType tgType){
		AddressSchema type = AddressSchema.STR_INDEXED_UNKNOWN;
		switch(tgType){
		case COUNTRY:
			type = AddressSchema.STR_TYPE_COUNTRY;
			break;
		case STATE:
			type = AddressSchema.STR_TYPE_STATE;
			break;
		case CAPITAL_AS_STATE:
			type = AddressSchema.STR_TYPE_STATE;
			break;
		case HIERARCHY_STATE:
			type = AddressSchema.STR_TYPE_HIERARCHY_STATE;
			break;
		case COUNTY:
			type = AddressSchema.STR_TYPE_COUNTY;
			break;
		case HIERARCHY_COUNTY:
			type = AddressSchema.STR_TYPE_HIERARCHY_COUNTY;
			break;
		case CITY:
			type = AddressSchema.STR_TYPE_CITY;
			break;
		case SALVAGE_CITY:
			type = AddressSchema.STR_TYPE_SALVAGE_CITY;
			break;
		case HIERARCHY_CITY:
			type = AddressSchema.STR_TYPE_HIERARCHY_CITY;
			break;
		case LOCALITY:
			type = AddressSchema.STR_TYPE_LOCALITY;
			break;
		case SALVAGE_LOCALITY:
			type = AddressSchema.STR_TYPE_SALVAGE_LOCALITY;
			break;
		case HIERARCHY_LOCALITY:
			type = AddressSchema.STR_TYPE_HIERARCHY_LOCALITY;
			break;
		case SUB_LOCALITY:
			type = AddressSchema.STR_TYPE_SUB_LOCALITY;
			break;
		case HIERARCHY_SUB_LOCALITY:
			type = AddressSchema.STR_TYPE_HIERARCHY_SUB_LOCALITY;
			break;
		case NEIGHBOURHOOD:
			type = AddressSchema.STR_TYPE_NEIGHBOURHOOD;
			break;
		case HIERARCHY_NEIGHBOURHOOD:
			type = AddressSchema.STR_TYPE_HIERARCHY_NEIGHBOURHOOD;
			break;	
		case FULL_POSTAL_CODE_LAT:
			type = AddressSchema.STR_TYPE_RICH_POSTALCODE_LAT;
			break;
		case FULL_POSTAL_CODE:
			type = AddressSchema.STR_TYPE_RICH_POSTALCODE;
			break;	
		case POSTAL_CODE:
			type = AddressSchema.STR_TYPE_POSTALCODE;
			break;
		case HAMLET:
			type = AddressSchema.STR_TYPE_HAMLET;
			break;
		default:
			// The log reads the document's id values, so call addId first if the message should
			// show which record failed.
			logger.error(Thread.currentThread().getName() + " Got unsupportted type: "+tgType.name()+", id: "+doc.getValues("id"));
			break;
		}
		// The type field is written in every case, including the unknown fallback.
		doc.addField(AddressSchema.STR_INDEXED_TYPE.getField(), type.getField());
	}

	/**
	 * Joins the set into one space-separated field value and also registers the same geohashes for
	 * the country with CountryGeoHashContainer.
	 */
	protected void addGeoHash(UnifiedInputDocument doc, Set<String> geohashlist, ACCountry country) {
		String geoHashStr = StringUtils.join(geohashlist, " ");
		doc.addField(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geoHashStr);
		CountryGeoHashContainer.addGeoHash(country, geohashlist);
	}
	
	/**
	 * Runs only for China names that have translations; getSZM returns a set, so identical
	 * abbreviations from several pinyin forms are written once.
	 */
	protected void addSZMIndexForChina(UnifiedInputDocument doc, String fieldName, TgName tgName, ACCountry country){
		if(country != ACCountry.CHINA || CollectionUtils.isEmpty(tgName.getTransNameList())) return ;
		Set<String> szmList = getSZM(tgName);
		for (String szm : szmList) {
			doc.addField(fieldName, szm);
		}
	}
	
	/**
	 * Runs only when both the country and the name's language parse to the same values as the code
	 * KOR; it adds the name's initial-sound form.
	 */
	protected void addInitSoundIndexForKorea(UnifiedInputDocument doc, String fieldName, TgName tgName, ACCountry country){
		if(country != KnowledgeUtil.getInstance().parseACCountry("KOR")
				|| ACLanguage.parse(tgName.getLanguage())  != ACLanguage.parse("KOR")){
			return ;
		}
		String initValue = LanguageConverter.convertStringToKoreanInitalSound(tgName.getName());
		doc.addField(fieldName, initValue);
	}
	
	/**
	 * For a Chinese name in China, looks up its standard admin form and, if it has a suffix and a
	 * body of at least two characters, indexes the body alone, its abbreviation and a body store
	 * name with trimmed pinyin.
	 */
	protected void removeAdminSuffixForCN(TgName tgName, UnifiedInputDocument doc, String bodyFiled, String szmFiled, 
			String aliasField, Set<String> savedBodies, ACCountry country) {
		ACLanguage language = ACLanguage.parse(tgName.getLanguage());

		if (!(country == ACCountry.CHINA && ACLanguage.CHINESE.getLanguage().equalsIgnoreCase(tgName.getLanguage())))
			return;

		RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, language);
		Admin admin = regionStdCache.getStdAdmin(tgName.getName());
		if (admin == null || StringUtils.isEmpty(admin.getSuffixName()) || admin.getBody().length() <= 1)
			return;

		doc.addField(bodyFiled, admin.getBody());
		if (CollectionUtils.isNotEmpty(tgName.getTransNameList())) {
			Set<String> szmList = getSZM(tgName);
			for (String szm : szmList) {
				// Only abbreviations with one letter per character are trimmed, so dropping
				// suffix-length letters from the end removes exactly the suffix. Example: name of
				// 3 characters, abbreviation HDQ, suffix of 1 character gives HD.
				if (szm.length() == tgName.getName().length()) {
					String bodySzm = szm.substring(0, szm.length() - admin.getSuffixName().length());
					doc.addField(szmFiled, bodySzm);
				}
			}

			Set<String> transNameStringSet = new HashSet<>();
			Set<String> transNameStringList = getTransNameSet(tgName);
			for (String transName : transNameStringList) {
				int removePyn = 0;
				// Walks the pinyin backwards and counts syllable starts until the suffix's
				// character count is reached, then keeps the text before that point. Example: "Hai
				// Dian Qu" with a 1-character suffix stops at Q (index 9), giving "Hai Dian".
				for (int m = transName.toCharArray().length - 1; m >= 0; m--) {
					String s = "" + transName.toCharArray()[m];
					if (s.matches("^[A-Z0-9]$"))
						removePyn++;
					if (removePyn == admin.getSuffixName().length()) {
						// When m is 0 the whole string would be removed, so nothing is kept.
						if (m > 0)
							transNameStringSet.add(transName.substring(0, m).trim());
						break;
					}
				}
			}
			
			// savedBodies is shared with the caller; it keeps one body from adding its alternative
			// store name twice across names or methods.
			if (!savedBodies.contains(admin.getBody())) {
				savedBodies.add(admin.getBody());
				doc.addField(aliasField, getAdminAlternativeStoreName(admin.getBody(),
						CollectionUtils.isNotEmpty(transNameStringSet) ? StringUtils.join(transNameStringSet, ",") : ""));
			}
		}
	}
	
	/**
	 * Taiwan variant of the suffix removal for CHOLON names; no pinyin work is done, so the body's
	 * store name has no translations.
	 */
	protected void removeAdminSuffixForTW(TgName tgName, UnifiedInputDocument doc,
			String bodyFiled, String aliasField, Set<String> savedBodies, ACCountry country) {
		ACLanguage language = ACLanguage.parse(tgName.getLanguage());
		if(!(country == ACCountry.TAIWAN && ACLanguage.CHOLON.getLanguage().equalsIgnoreCase(tgName.getLanguage())))
			return ;
		
		RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, language);
		Admin admin = regionStdCache.getStdAdmin(tgName.getName());
		
		if(admin == null || StringUtils.isEmpty(admin.getSuffixName())
				      || admin.getBody().length() <= 1)
			return ;
		doc.addField(bodyFiled, admin.getBody());

		if (!savedBodies.contains(admin.getBody())) {
			savedBodies.add(admin.getBody());
			doc.addField(aliasField, getAdminAlternativeStoreName(admin.getBody(), ""));
		}
	}
	
	/**
	 * For a Chinese name in China, takes the alias bodies from MinorityUtil, adds each one to
	 * aliasField, and builds abbreviations and store names for the first alias and, when there are
	 * exactly two, for the second.
	 */
	protected void addMinorityAdminAliasForCN(TgName tgName, UnifiedInputDocument doc, String aliasField,
			String szmFiled, String bodyFiled, Set<String> savedBodies, ACCountry country) {
		if (!(country == ACCountry.CHINA && ACLanguage.CHINESE.getLanguage().equalsIgnoreCase(tgName.getLanguage())))
			return;

		List<String> bodyList = MinorityUtil.getAdminAlias(tgName.getName());
		if (CollectionUtils.isEmpty(bodyList))
			return;
		
		for (String body : bodyList){
			doc.addField(aliasField, body);
		}
		
		if (CollectionUtils.isNotEmpty(tgName.getTransNameList())) {
			String firstBodyAlias = bodyList.get(0);
			Set<String> szmList = getSZM(tgName);
			for (String szm : szmList) {
				if (szm.length() == tgName.getName().length()) {
					// The first alias's abbreviation is the first letters of the full
					// abbreviation, one per alias character. Example: ABCDE with a 2-character
					// alias gives AB.
					String firstSzm = szm.substring(0, firstBodyAlias.length());
					doc.addField(szmFiled, firstSzm);
				}
			}
			String secondBodyAlias = "";
			if (bodyList.size() == 2) {
				secondBodyAlias = bodyList.get(1);
				for (String szm : szmList) {
					if (szm.length() == tgName.getName().length()) {
						// The second alias's abbreviation is the first alias's letters plus the
						// last letter of the name. Example: ABCDE gives ABE.
						String secondSzm = szm.substring(0, firstBodyAlias.length())
								+ szm.substring(szm.length() - 1);
						doc.addField(szmFiled, secondSzm);
					}
				}
			}
			
			Set<String> transNameStringSet = new HashSet<>();
			Set<String> transNameStringList = getTransNameSet(tgName);
			for (String transName : transNameStringList) {
				int removePyn = 0;
				for (int m = transName.toCharArray().length - 1; m >= 0; m--) {
					String s = "" + transName.toCharArray()[m];
					if (s.matches("^[A-Z0-9]$"))
						removePyn++;
					// Removes as many trailing syllables as the name has characters beyond the
					// first alias. Example: "Aa Bb Cc Dd Ee" with name length 5 and alias length 2
					// counts 3 and keeps "Aa Bb".
					if (removePyn == tgName.getName().length() - firstBodyAlias.length()) {
						if (m > 0)
							transNameStringSet.add(transName.substring(0, m).trim());
						break;
					}
				}
			}
			if (!savedBodies.contains(firstBodyAlias)) {
				savedBodies.add(firstBodyAlias);
				doc.addField(bodyFiled,
						getAdminAlternativeStoreName(firstBodyAlias,
								CollectionUtils.isNotEmpty(transNameStringSet)
										? StringUtils.join(transNameStringSet, ",") : ""));
			}
			if (!StringUtils.isEmpty(secondBodyAlias)) {
				Set<String> transNameStringSet2 = new HashSet<>();
				for (String transName : transNameStringList) {
					int removePyn = 0;
					String suffix = "";
					// Finds the last syllable, from the final uppercase letter or digit to the
					// end, so it can be added back after trimming.
					for (int m = transName.toCharArray().length - 1; m >= 0; m--) {
						String s = "" + transName.toCharArray()[m];
						if (s.matches("^[A-Z0-9]$")) {
							suffix = transName.substring(m).trim();
							break;
						}
					}
					// Scans from before the last syllable and removes the middle syllables (name
					// length minus 1 minus alias length). Example: "Aa Bb Cc Dd Ee" starts at
					// index 11, stops at C (index 6) and gives "Aa Bb Ee".
					for (int m = transName.toCharArray().length - suffix.length() - 1; m >= 0; m--) {
						String s = "" + transName.toCharArray()[m];
						if (s.matches("^[A-Z0-9]$"))
							removePyn++;
						if (removePyn == tgName.getName().length() - 1 - firstBodyAlias.length()) {
							if (m > 0)
								transNameStringSet2.add(transName.substring(0, m).trim() + " " + suffix.trim());
							break;
						}
					}
				}
				if (!savedBodies.contains(secondBodyAlias)) {
					savedBodies.add(secondBodyAlias);
					doc.addField(bodyFiled,
							getAdminAlternativeStoreName(secondBodyAlias,
									CollectionUtils.isNotEmpty(transNameStringSet2)
											? StringUtils.join(transNameStringSet2, ",") : ""));
				}
			}
		}

	}

	/**
	 * Example: a name with PYN translations gives name:attrs>code:Pinyin1,Pinyin2; without
	 * translations the > part is left off.
	 */
	protected String getAdminStoreName(TgName tgName, ACCountry country) {
		StringBuilder storeName = new StringBuilder(tgName.getName());
		AddressNameAttributeBuilder nameAttrBuilder = new AddressNameAttributeBuilder();
		nameAttrBuilder.append(tgName.getNameType()).append(tgName.getForm());
		storeName.append(":").append(nameAttrBuilder.value());

		String storeTransName = getTransName(tgName, country);
		if (StringUtils.isNotBlank(storeTransName)) {
			storeName.append(">").append(storeTransName);
		}

		return storeName.toString();
	}

	protected String getAdminAliasStoreName(String adminAlias) {
		StringBuilder storeName = new StringBuilder(adminAlias);
		AddressNameAttributeBuilder nameAttrBuilder = new AddressNameAttributeBuilder();
		nameAttrBuilder.append(AddressNameAttribute.Tag.ALIAS);
		storeName.append(":").append(nameAttrBuilder.value());

		return storeName.toString();
	}
	
	/**
	 * Get the translated names of the admin name. They are appended as
	 * attributes of the body to add to the admin index. It currently only
	 * exists for CHINA pyn.
	 */
	protected String getTransName(TgName tgName, ACCountry country) {
		// Stays null for other countries, for an empty translation list and when no translation is
		// PYN.
		String result = null;
		if (country == ACCountry.CHINA) {
			if (CollectionUtils.isNotEmpty(tgName.getTransNameList())) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(TGDBTransLangCode.PYN.ordinal()).append(':');

				int pynCount = 0;
				for (TgTranslatedName transName : tgName.getTransNameList()) {
					if (TGDBTransLangCode.PYN != TGDBTransLangCode.parse(transName.getLanguage())) {
						continue;
					}
					pynCount++;

					buffer.append(transName.getName()).append(',');// multiple
				}
				// Returning here keeps a bare code prefix with no names from being returned.
				if (0 == pynCount) {
					return result;
				}
				// remove last ','
				buffer.deleteCharAt(buffer.length() - 1);
				result = buffer.toString();
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty string when the cache has no standard admin for the name; otherwise it
	 * returns that admin's body.
	 */
	protected String getNormalizedCityName(String cityName, ACCountry country, ACLanguage language) {
		String normalizedName = "";
		RegionStdCache regionStdCache = StdCacheManager.getRegionCache(country, language);
		if (regionStdCache.getStdAdmin(cityName) != null) {
			normalizedName = regionStdCache.getStdAdmin(cityName).getBody();
		}
		return normalizedName;
	}
	
	/**
	 * Tags the name with name type AN and, when translations are given, adds them under the PYN
	 * code in the same form getTransName uses.
	 */
	protected String getAdminAlternativeStoreName(String name, String transNames) {
		StringBuilder storeName = new StringBuilder(name);
		AddressNameAttributeBuilder nameAttrBuilder = new AddressNameAttributeBuilder();
		nameAttrBuilder.append(TGDBNameType.AN);
		storeName.append(":").append(nameAttrBuilder.value());

		if (StringUtils.isNotBlank(transNames)) {
			storeName.append(">").append(TGDBTransLangCode.PYN.ordinal()).append(":").append(transNames);
		}

		return storeName.toString();
	}

	/**
	 * Selects PYN translations with TGDBTransLangCode.parse, while getSZM compares the language
	 * string to the enum name ignoring case; a change to either test should keep them consistent.
	 */
	protected Set<String> getTransNameSet(TgName tgName) {
		Set<String> transNames = new HashSet<>();
		for (TgTranslatedName transName : tgName.getTransNameList()) {
			if(TGDBTransLangCode.parse(transName.getLanguage()) == TGDBTransLangCode.PYN)
				transNames.add(transName.getName());
		}
		
		return transNames;
	}

	/**
	 * Unlike getAdminStoreName, adds no translations; the attributes are the name's type plus the
	 * TN tag.
	 */
	protected String getTnStoreName(TgName tgName, String tnName) {
		StringBuilder storeName = new StringBuilder(tnName);
		AddressNameAttributeBuilder nameAttrBuilder = new AddressNameAttributeBuilder();
		nameAttrBuilder.append(tgName.getNameType());
		nameAttrBuilder.append(AddressNameAttribute.Tag.TN);
		storeName.append(":").append(nameAttrBuilder.value());
		return storeName.toString();
	}

	/**
	 * Precondition: the translation list must be non-null, because it is looped over directly.
	 * Callers check that it is not empty first.
	 */
	protected Set<String> getSZM(TgName tgName) {
		Set<String> szmList = new HashSet<>();
		for (TgTranslatedName transName : tgName.getTransNameList()) {
			if (transName.getLanguage().equalsIgnoreCase(TGDBTransLangCode.PYN.name())) {
				szmList.add(PYNHelper.getSZM(transName.getName()));
			}
		}
		return szmList;
	}
	
	/**
	 * Computes geohash cells at precision 7 for the point and returns the token of the first cell
	 * in the list.
	 */
	protected String getGeoHash(GeoCode geoCode) {
		List<Cell> nodes = GeohashHelper.getPointGeohashCells(geoCode.getLatitude(), geoCode.getLongitude(),
				7);
		Cell n = nodes.get(0);
		return n.getTokenString();
	}
	
	/**
	 * Each distinct 7-character geohash becomes two space-separated terms, its first 5 characters
	 * and its last 2. For example, abcdefg gives abcde fg. Term order follows the HashSet, and an
	 * empty list gives an empty string.
	 */
	protected String getGeoHashTerms(List<GeoCode> geocodes){
		Set<String> geohashs = new HashSet<>();
		StringBuilder geohashTerms = new StringBuilder();
		for(GeoCode geoCode :geocodes){
			geohashs.add(getGeoHash(geoCode));
		}
		
		for(String geohash:geohashs){
			geohashTerms.append(geohash.substring(0, 5)).append(' ');
			geohashTerms.append(geohash.substring(5, 7)).append(' ');
		}
		return geohashTerms.toString().trim();
	}
}
